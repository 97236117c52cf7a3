/*
 * Each click sends key code 9 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode9Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode9Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(9, (byte) 1);
		ralmedor.sendKey(9, (byte) 0);
	}
}
