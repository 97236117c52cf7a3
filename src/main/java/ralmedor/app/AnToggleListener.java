package ralmedor.app;

import android.view.View;

class AnToggleListener implements View.OnClickListener {
    final Ralmedor ralmedor;

    AnToggleListener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    public void onClick(View view) {
        if (!ralmedor.cursorMoved) {
            ralmedor.cursorMoved = true;
            ralmedor.altDown = 1;
            ralmedor.sendKey(18, (byte) 1);
            return;
        }
        ralmedor.cursorMoved = false;
        ralmedor.altDown = 0;
        ralmedor.sendKey(18, (byte) 0);
    }
}
