package ralmedor.app;

import android.view.View;

class PulseCommand120Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand120Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(120, (byte) 1);
        ralmedor.sendKey(120, (byte) 0);
    }
}
