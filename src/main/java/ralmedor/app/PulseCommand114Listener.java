package ralmedor.app;

import android.view.View;

class PulseCommand114Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand114Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(114, (byte) 1);
        ralmedor.sendKey(114, (byte) 0);
    }
}
