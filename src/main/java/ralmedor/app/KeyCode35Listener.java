/*
 * Each click sends key code 35 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode35Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode35Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(35, (byte) 1);
		ralmedor.sendKey(35, (byte) 0);
	}
}
