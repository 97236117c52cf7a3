package ralmedor.app;

import android.view.View;

class PulseCommand121Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand121Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(121, (byte) 1);
        ralmedor.sendKey(121, (byte) 0);
    }
}
