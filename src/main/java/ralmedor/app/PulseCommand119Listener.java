package ralmedor.app;

import android.view.View;

class PulseCommand119Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand119Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(119, (byte) 1);
        ralmedor.sendKey(119, (byte) 0);
    }
}
