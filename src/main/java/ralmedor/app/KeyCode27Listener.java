/*
 * Each click sends key code 27 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode27Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode27Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(27, (byte) 1);
		ralmedor.sendKey(27, (byte) 0);
	}
}
