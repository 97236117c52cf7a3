/*
 * Each click sends key code 34 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode34Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode34Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(34, (byte) 1);
		ralmedor.sendKey(34, (byte) 0);
	}
}
