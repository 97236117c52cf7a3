package ralmedor.app;

import android.view.View;

class PanelSwapListener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PanelSwapListener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        if (!ralmedor.otherFuncKeysShown) {
            ralmedor.funcScroll.setVisibility(4);
            ralmedor.otherFuncScroll.setVisibility(0);
            ralmedor.otherFuncKeysShown = true;
            return;
        }
        ralmedor.otherFuncScroll.setVisibility(4);
        ralmedor.funcScroll.setVisibility(0);
        ralmedor.otherFuncKeysShown = false;
    }
}
