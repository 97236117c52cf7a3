/*
 * Each click sends key code 37 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode37Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode37Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(37, (byte) 1);
		ralmedor.sendKey(37, (byte) 0);
	}
}
