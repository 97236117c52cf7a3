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
                ralmedor.topMenuFrame.setVisibility(View.VISIBLE);
                ralmedor.funcMenuOpen = true;
                return;
            }
            ralmedor.topMenuFrame.setVisibility(View.INVISIBLE);
            ralmedor.funcKeyboards.setVisibility(View.INVISIBLE);
            ralmedor.funcKeyboardsShown = false;
            ralmedor.funcMenuOpen = false;
            ralmedor.resetFuncKeys();
        }
    }
}
