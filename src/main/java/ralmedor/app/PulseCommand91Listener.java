package ralmedor.app;

import android.view.View;

class PulseCommand91Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand91Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(91, (byte) 1);
        ralmedor.sendKey(91, (byte) 0);
    }
}
