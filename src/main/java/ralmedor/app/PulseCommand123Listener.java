package ralmedor.app;

import android.view.View;

class PulseCommand123Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand123Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(123, (byte) 1);
        ralmedor.sendKey(123, (byte) 0);
    }
}
