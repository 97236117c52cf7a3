/*
 * Each click sends key code 33 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode33Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode33Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(33, (byte) 1);
		ralmedor.sendKey(33, (byte) 0);
	}
}
