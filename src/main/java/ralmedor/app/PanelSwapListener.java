package ralmedor.app;

import android.view.View;

class PanelSwapListener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PanelSwapListener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        if (!ralmedor.otherFuncKeysShown) {
            ralmedor.funcScroll.setVisibility(View.INVISIBLE);
            ralmedor.otherFuncScroll.setVisibility(View.VISIBLE);
            ralmedor.otherFuncKeysShown = true;
            return;
        }
        ralmedor.otherFuncScroll.setVisibility(View.INVISIBLE);
        ralmedor.funcScroll.setVisibility(View.VISIBLE);
        ralmedor.otherFuncKeysShown = false;
    }
}
