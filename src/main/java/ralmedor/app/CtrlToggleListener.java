/*
 * A latching toggle for key 17: the first tap presses the key and leaves it held, and the next tap
 * releases it.
 */
package ralmedor.app;

import android.view.View;

class CtrlToggleListener implements View.OnClickListener {
    final Ralmedor ralmedor;

    CtrlToggleListener(Ralmedor ralmedor) {
        this.ralmedor = ralmedor;
    }

    /**
     * ctrlLatched picks the direction, and ctrlDown keeps the same state as 1 or 0 beside it.
     */
    public void onClick(View view) {
        if (!ralmedor.ctrlLatched) {
            ralmedor.ctrlLatched = true;
            ralmedor.ctrlDown = 1;
            ralmedor.sendKey(17, (byte) 1);
            return;
        }
        ralmedor.ctrlLatched = false;
        ralmedor.ctrlDown = 0;
        ralmedor.sendKey(17, (byte) 0);
    }
}
