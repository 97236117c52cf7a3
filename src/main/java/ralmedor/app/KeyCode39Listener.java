/*
 * Each click sends key code 39 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode39Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode39Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(39, (byte) 1);
		ralmedor.sendKey(39, (byte) 0);
	}
}
