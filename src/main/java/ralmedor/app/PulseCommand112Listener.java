package ralmedor.app;

import android.view.View;

class PulseCommand112Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand112Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(112, (byte) 1);
        ralmedor.sendKey(112, (byte) 0);
    }
}
