package ralmedor.app;

import android.view.View;

class PanelVisibilityListener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PanelVisibilityListener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        if (!ralmedor.funcKeyboardsShown) {
            ralmedor.funcKeyboards.setVisibility(View.VISIBLE);
            ralmedor.funcKeyboardsShown = true;
            return;
        }
        ralmedor.funcKeyboards.setVisibility(View.INVISIBLE);
        ralmedor.funcKeyboardsShown = false;
    }
}
