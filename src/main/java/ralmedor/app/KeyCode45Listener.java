/*
 * Each click sends key code 45 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode45Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode45Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(45, (byte) 1);
		ralmedor.sendKey(45, (byte) 0);
	}
}
