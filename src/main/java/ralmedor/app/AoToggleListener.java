package ralmedor.app;

import android.view.View;

class AoToggleListener implements View.OnClickListener {
    final Ralmedor ralmedor;

    AoToggleListener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        if (!ralmedor.scrollLocked) {
            ralmedor.scrollLocked = true;
            ralmedor.ctrlDown = 1;
            ralmedor.sendKey(17, (byte) 1);
            return;
        }
        ralmedor.scrollLocked = false;
        ralmedor.ctrlDown = 0;
        ralmedor.sendKey(17, (byte) 0);
    }
}
