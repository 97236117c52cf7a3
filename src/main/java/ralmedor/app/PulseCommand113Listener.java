package ralmedor.app;

import android.view.View;

class PulseCommand113Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand113Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(113, (byte) 1);
        ralmedor.sendKey(113, (byte) 0);
    }
}
