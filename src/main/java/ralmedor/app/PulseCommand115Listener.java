package ralmedor.app;

import android.view.View;

class PulseCommand115Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand115Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(115, (byte) 1);
        ralmedor.sendKey(115, (byte) 0);
    }
}
