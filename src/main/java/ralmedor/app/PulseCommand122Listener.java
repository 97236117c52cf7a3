package ralmedor.app;

import android.view.View;

class PulseCommand122Listener implements View.OnClickListener {
    final Ralmedor ralmedor;

    PulseCommand122Listener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        ralmedor.sendKey(122, (byte) 1);
        ralmedor.sendKey(122, (byte) 0);
    }
}
