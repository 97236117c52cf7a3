/*
 * Each click sends key code 46 through Ralmedor as a press (1), then a release (0).
 */
package ralmedor.app;

import android.view.View;

class KeyCode46Listener implements View.OnClickListener {
	final Ralmedor ralmedor;

	KeyCode46Listener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.sendKey(46, (byte) 1);
		ralmedor.sendKey(46, (byte) 0);
	}
}
