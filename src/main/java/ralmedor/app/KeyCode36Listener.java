/*
 * Each click sends key code 36 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode36Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode36Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(36, (byte) 1);
		ralmedor.sendKey(36, (byte) 0);
	}
}
