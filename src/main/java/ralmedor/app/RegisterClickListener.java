/*
 * Checks the firm, user name and password fields in that order, stops at the first failure, and
 * otherwise sends an upper-cased packet over Ralmedor's connection. A failed check shows its
 * message, moves focus to the field and clears two stored preference entries. When the user name
 * equals the firm name ignoring case, a 212 packet carries the firm and password; otherwise a 221
 * packet carries the firm, user name and password. When connection is null, nothing is sent and no
 * dialog is shown.
 */
package ralmedor.app;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

import p.alpemixtest8.R;

class RegisterClickListener implements View.OnClickListener {
	final Ralmedor ralmedor;

	RegisterClickListener(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void onClick(View v) {
		String errorText = "";
		// For each field the normalize check comes before the empty check, so a field that fails
		// both gets M64.
		if (((ralmedor.cipher.normalize(ralmedor.firmField.getText().toString()) == "") & (ralmedor.firmField.getText()
				.toString() != null)) == true) {
			errorText += ralmedor.getResourceString(R.string.M64);
			ralmedor.firmField.requestFocus();
		} else if (ralmedor.firmField.length() == 0) {
			errorText += ralmedor.getResourceString(R.string.M60);
			ralmedor.firmField.requestFocus();
		} else if (((ralmedor.cipher.normalize(ralmedor.userNameField.getText().toString()) == "") & (ralmedor.userNameField
				.getText().toString() != null)) == true) {
			errorText += ralmedor.getResourceString(R.string.M64);
			ralmedor.userNameField.requestFocus();
		} else if (ralmedor.userNameField.length() == 0) {
			errorText += ralmedor.getResourceString(R.string.M61);
			ralmedor.userNameField.requestFocus();
		} else if (((ralmedor.cipher.normalize(ralmedor.savedPasswordField.getText().toString()) == "") & (ralmedor.savedPasswordField
				.getText().toString() != null)) == true) {
			errorText += ralmedor.getResourceString(R.string.M64);
			ralmedor.savedPasswordField.requestFocus();
		} else if (ralmedor.savedPasswordField.length() == 0) {
			errorText += ralmedor.getResourceString(R.string.M62);
			ralmedor.savedPasswordField.requestFocus();
		} else if (ralmedor.savedPasswordField.length() < 6) {
			errorText += ralmedor.getResourceString(R.string.M63);
			ralmedor.savedPasswordField.requestFocus();
		}
		if (errorText != "") {
			ralmedor.showToast(errorText, Toast.LENGTH_SHORT);
			// These are the same two decoded keys that MessageHandler's login-success case fills
			// with the firm and user name.
			ralmedor.prefsEditor.putString(ralmedor.cipher.decodeString("jeBjdjobmmvLbnsjG"), "");
			ralmedor.prefsEditor.putString(ralmedor.cipher.decodeString("jeBjdjobmmvLumBbnsjG"), "");
			ralmedor.prefsEditor.commit();
		} else {
			if (ralmedor.connection != null) {
				// The login buttons are disabled before sending; MessageHandler's case 400 turns
				// them back on after a connect error.
				ralmedor.setLoginButtonsEnabled(false);
				if (ralmedor.userNameField.getText().toString()
						.equalsIgnoreCase(ralmedor.firmField.getText().toString())) {
					// Same-name branch: a 212 packet with only the firm and password.
					ralmedor.loginPacket = new PacketBuffer(0);
					ralmedor.loginPacket.writeSmallInt(212);
					ralmedor.loginPacket.writeString(ralmedor.firmField.getText().toString()
							.toUpperCase(new Locale("ENGLISH")), 0);
					ralmedor.loginPacket.writeString(ralmedor.savedPasswordField.getText().toString()
							.toUpperCase(new Locale("ENGLISH")), 0);
					ralmedor.connection.enqueue(new Packet(ralmedor.loginPacket.data));
					// loginPacket is cleared once its bytes are wrapped in a Packet and queued.
					ralmedor.loginPacket = null;
					ralmedor.waitDialog = ProgressDialog.show(ralmedor, "",
							ralmedor.getResourceString(R.string.M67), true);
				} else {
					ralmedor.loginPacket = new PacketBuffer(0);
					ralmedor.loginPacket.writeSmallInt(221);
					ralmedor.loginPacket.writeString(ralmedor.firmField.getText().toString()
							.toUpperCase(new Locale("ENGLISH")), 0);
					ralmedor.loginPacket.writeString(ralmedor.userNameField.getText().toString()
							.toUpperCase(new Locale("ENGLISH")), 0);
					ralmedor.loginPacket.writeString(ralmedor.savedPasswordField.getText().toString()
							.toUpperCase(new Locale("ENGLISH")), 0);
					ralmedor.connection.enqueue(new Packet(ralmedor.loginPacket.data));
					ralmedor.loginPacket = null;
					// Only the 221 branch hides the keyboard before showing its wait dialog.
					ralmedor.hideKeyboard();
					ralmedor.waitDialog = ProgressDialog.show(ralmedor, "",
							ralmedor.getResourceString(R.string.M65), true);
				}
			}
		}
	}
}
