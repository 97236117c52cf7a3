/*
 * Each click sends key code 44 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode44Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode44Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(44, (byte) 1);
		ralmedor.sendKey(44, (byte) 0);
	}
}
