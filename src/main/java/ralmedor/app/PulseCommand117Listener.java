package ralmedor.app;

import android.view.View;

class PulseCommand117Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand117Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(117, (byte) 1);
        ralmedor.sendKey(117, (byte) 0);
    }
}
