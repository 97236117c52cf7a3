/*
 * A latching toggle for key 18: the first tap presses the key and leaves it held, and the next tap
 * releases it.
 */
package ralmedor.app;

import android.view.View;

class AltToggleListener implements View.OnClickListener {
    final Ralmedor ralmedor;

    AltToggleListener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    /**
     * altLatched picks the direction, and altDown keeps the same state as 1 or 0 beside it.
     */
    public void onClick(View view) {
        if (!ralmedor.altLatched) {
            ralmedor.altLatched = true;
            ralmedor.altDown = 1;
            ralmedor.sendKey(18, (byte) 1);
            return;
        }
        ralmedor.altLatched = false;
        ralmedor.altDown = 0;
        ralmedor.sendKey(18, (byte) 0);
    }
}
