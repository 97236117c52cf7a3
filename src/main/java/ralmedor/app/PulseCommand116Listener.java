package ralmedor.app;

import android.view.View;

class PulseCommand116Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand116Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(116, (byte) 1);
        ralmedor.sendKey(116, (byte) 0);
    }
}
