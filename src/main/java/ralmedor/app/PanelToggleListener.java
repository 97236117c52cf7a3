package ralmedor.app;

import android.view.View;

class PanelToggleListener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PanelToggleListener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        if (ralmedor.lockState == 0) {
            if (!ralmedor.funcMenuOpen) {
                ralmedor.topMenuFrame.setVisibility(0);
                ralmedor.funcMenuOpen = true;
                return;
            }
            ralmedor.topMenuFrame.setVisibility(4);
            ralmedor.funcKeyboards.setVisibility(4);
            ralmedor.funcKeyboardsShown = false;
            ralmedor.funcMenuOpen = false;
            ralmedor.resetFuncKeys();
        }
    }
}
