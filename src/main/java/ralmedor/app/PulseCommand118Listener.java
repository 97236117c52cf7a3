package ralmedor.app;

import android.view.View;

class PulseCommand118Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand118Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(118, (byte) 1);
        ralmedor.sendKey(118, (byte) 0);
    }
}
