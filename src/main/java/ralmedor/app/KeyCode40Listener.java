/*
 * Each click sends key code 40 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode40Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode40Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(40, (byte) 1);
		ralmedor.sendKey(40, (byte) 0);
	}
}
