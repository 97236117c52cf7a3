package ralmedor.app;

import android.view.View;

class ProxyClickListener implements View.OnClickListener {
    final Ralmedor ralmedor;

    ProxyClickListener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.funcKeyboardToggle.performClick();
    }
}
