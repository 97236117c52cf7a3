/*
 * Validates the login form and, if it passes, asks Ralmedor to send a login request. The typed id
 * and password are first run through cipher.normalizeCredentials into credentials. A field that is
 * empty as typed, or empty after normalizing, shows the M374 toast and takes focus, with the id
 * checked before the password. A normalized id equal to remoteNames[0] is refused with the M312
 * toast.
 */
package ralmedor.app;

import android.view.View;
import android.widget.Toast;

import p.alpemixtest8.R;

class LoginClickListener implements android.view.View.OnClickListener {
	final Ralmedor ralmedor;

	LoginClickListener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		ralmedor.credentials = new String[2];
		ralmedor.credentials = ralmedor.cipher.normalizeCredentials(ralmedor.idField.getText().toString(), ralmedor.passwordField
				.getText().toString());
		String error = "";
		if (ralmedor.idField.length() == 0) {
			error += ralmedor.getResourceString(R.string.M374);
			ralmedor.idField.requestFocus();
		} else if (ralmedor.credentials[0].equals("")) {
			error += ralmedor.getResourceString(R.string.M374);
			ralmedor.idField.requestFocus();
		} else if (ralmedor.passwordField.length() == 0) {
			error += ralmedor.getResourceString(R.string.M374);
			ralmedor.passwordField.requestFocus();
		} else if (ralmedor.credentials[1].equals("")) {
			error += ralmedor.getResourceString(R.string.M374);
			ralmedor.passwordField.requestFocus();
		}
		if (!error.equals(""))
			ralmedor.showToast(error, Toast.LENGTH_SHORT);
		else {
			if (ralmedor.remoteNames[0].equals(ralmedor.credentials[0])) {
				ralmedor.showToast(ralmedor.getResourceString(R.string.M312), Toast.LENGTH_SHORT);
			} else {
				ralmedor.hideKeyboard();
				// Mode byte 0 is used here; MessageHandler sends 1 only when re-sending after a
				// remote session ends.
				ralmedor.sendLoginRequest(ralmedor.credentials[0], ralmedor.credentials[1], (byte) 0);
			}
		}
	}
}
