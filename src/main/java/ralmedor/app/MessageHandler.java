/*
 * Runs UI work for messages posted with numeric codes in msg.what, and each case reads or changes
 * fields of the shared Ralmedor activity. Payloads come from the message Bundle under keys such as
 * "", "bar", "barbar", "id" and "parola", and a missing key yields the Bundle default of null or
 * 0. The cases drive dialogs and toasts, connection and login state, progress bars, the frame
 * overlay over the remote screen, the quality check boxes and the list of other connections. Any
 * Throwable from a case is caught once at the end and passed to reportError, tagged with the code,
 * for example "MESAJNO:214".
 */
package ralmedor.app;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import app.net.ConnectionManager;
import p.alpemixtest8.R;

class MessageHandler extends Handler {
	final Ralmedor ralmedor;

	MessageHandler(Ralmedor ralmedor) {
		this.ralmedor = ralmedor;
	}

	@Override
	public void handleMessage(final Message msg) {
		try {
			switch (msg.what) {
			case 255: {
				ralmedor.showMessageDialog(msg.getData().getString(""));
			}
				break;
			case 500: {
				// The zoom ratios are refreshed first because the padding and size below are
				// computed from them.
				ralmedor.updateZoomRatio();
				ralmedor.frameImage.setVisibility(View.VISIBLE);
				// The overlay is placed at the frame's remote coordinates, scaled by zoom and
				// shifted by the current scroll; for example frameX 100, zoomX 1.5 and scrollX 30
				// give a left padding of 120.
				ralmedor.frameImage.setPadding((int) (ralmedor.frameX * ralmedor.zoomX - ralmedor.remoteScreen.getScrollX()),
						(int) (ralmedor.frameY * ralmedor.zoomY - ralmedor.remoteScreen.getScrollY()), 0, 0);
				// Size is scaled the same way, and the scroll offset is also subtracted; for
				// example frameHeight 200, zoomY 2 and scrollY 50 give 350.
				ralmedor.frameImage.getLayoutParams().height = (int) (ralmedor.frameHeight * ralmedor.zoomY - ralmedor.remoteScreen
						.getScrollY());
				ralmedor.frameImage.getLayoutParams().width = (int) (ralmedor.frameWidth * ralmedor.zoomX - ralmedor.remoteScreen
						.getScrollX());
				ralmedor.frameImage.setImageBitmap(ralmedor.rectBitmap);
				ralmedor.countdownView.setVisibility(View.VISIBLE);
			}
				break;
			case 233: {
				{
					// The two bar heights are restored only while lockFlag is 0.
					if (ralmedor.lockFlag == 0) {
						ralmedor.blackScreenBar.getLayoutParams().height = ralmedor.blackBarHeight;
						ralmedor.addDescBar.getLayoutParams().height = ralmedor.addDescHeight;
					}
				}
			}
				break;
			case 560: {
				ralmedor.countdownView.setVisibility(View.VISIBLE);
			}
				break;
			case 380: {
				ralmedor.blackScreenTimer.cancel();
				ralmedor.largeScreen = false;
				ralmedor.pendingRemoteMode = 0;
				ralmedor.countdownView.setVisibility(View.INVISIBLE);
			}
				break;
			case 381: {
				ralmedor.waitDialog.dismiss();
				ralmedor.setConnectButtonsEnabled(true);
				// Appends the int from the empty key plus "sn" to the M359 text, so 30 shows as
				// the M359 text followed by "30sn".
				ralmedor.showToast(ralmedor.getResourceString(R.string.M359) + msg.getData().getInt("") + "sn",
						Toast.LENGTH_LONG);
			}
				break;
			case 139: {
				ralmedor.showToast(ralmedor.getResourceString(R.string.M308), Toast.LENGTH_SHORT);
			}
				break;
			case 36: {
				ralmedor.refreshImage();
			}
				break;
			case 100: {
				String receivedString = msg.getData().getString("");
				// A null or empty payload keeps the previous remoteNames; otherwise the payload is
				// split on single spaces, so "a b" gives two names. The UI reset runs in either
				// case.
				if (!(receivedString == null || receivedString.equals(""))) {
					ralmedor.remoteNames = receivedString.split(" ");
				}
				ralmedor.resetConnectionUi();
			}
				break;
			case 101: {
				// connectionInfo is refreshed only when a connector exists. A non-null slot 1
				// marks the link as connected; otherwise the UI is restored and both button groups
				// are disabled.
				if (ralmedor.connector != null) {
					ralmedor.connectionInfo = ralmedor.connector.getConnectionInfo();
				}
				if (ralmedor.connectionInfo[1] != null) {
					ralmedor.connected = true;
				} else {
					ralmedor.tabHost.setVisibility(View.VISIBLE);
					ralmedor.waitDialog.dismiss();
					ralmedor.handleDisconnect(false);
					ralmedor.setConnectButtonsEnabled(false);
					ralmedor.setLoginButtonsEnabled(false);
				}
			}
				break;
			case 501: {
				ralmedor.frameImage.setVisibility(View.INVISIBLE);
				byte quality = (byte) msg.getData().getInt("renkkalite");
				// The check boxes are rewritten only when the quality byte changes. Mode 0 checks
				// the low box and any other value checks the high box, and the checked box is made
				// unclickable so it can't be unchecked.
				if (ralmedor.qualityMode != quality) {
					ralmedor.qualityMode = quality;
					if (ralmedor.qualityMode == 0) {
						ralmedor.lowQualityCheck.setChecked(true);
						ralmedor.highQualityCheck.setChecked(false);
						ralmedor.lowQualityCheck.setClickable(false);
						ralmedor.highQualityCheck.setClickable(true);
					} else {
						ralmedor.lowQualityCheck.setChecked(false);
						ralmedor.highQualityCheck.setChecked(true);
						ralmedor.highQualityCheck.setClickable(false);
						if (ralmedor.lockFlag == 1) {
							ralmedor.lowQualityCheck.setClickable(false);
						} else {
							ralmedor.lowQualityCheck.setClickable(true);
						}
					}
				}
				// A lockFlag of 1 then disables both boxes, whether or not the mode changed.
				if (ralmedor.lockFlag == 1) {
					ralmedor.lowQualityCheck.setClickable(false);
					ralmedor.highQualityCheck.setClickable(false);
				}
			}
				break;

			case 502: {
				ralmedor.frameImage.setVisibility(View.INVISIBLE);
			}
				break;
			case 518: {
				ralmedor.showToast(ralmedor.getResourceString(R.string.M453), Toast.LENGTH_LONG);
			}
				break;
			case 350: {
				// When stateCode equals stateOpen, the total is stored in hundredths while the
				// dialog counts to 100, so 2500 gives a divisor of 25. Integer division makes any
				// total below 100 give 0. In any other state the progress bar takes the total
				// directly.
				if (ralmedor.stateCode == ralmedor.stateOpen) {
					ralmedor.progressDivisor = msg.getData().getInt("bar") / 100;
					ralmedor.waitDialog.setMax(100);
				} else {
					ralmedor.progressBar.setMax(msg.getData().getInt("bar"));
				}
			}
				break;
			case 351: {
				// Cases 351, 352 and 353 pass the "barbar" value to onLoadProgress for session,
				// the remote link's session and prevSession respectively.
				ralmedor.onLoadProgress(ralmedor.session,msg.getData().getInt("barbar"));
			}
				break;
			case 352: {
				ralmedor.onLoadProgress(ralmedor.remoteClient.link.session,msg.getData().getInt("barbar"));
			}
				
				break;
			case 353: {
				ralmedor.onLoadProgress(ralmedor.prevSession,msg.getData().getInt("barbar"));
			}
				
				break;
			case 355: {
				// Cancelling first makes the timer count again from its full length.
				ralmedor.connectTimer.cancel();
				ralmedor.connectTimer.start();
			}
				break;
			case 356: {
				ralmedor.disconnect();
				ralmedor.switchTab();
			}
				break;
			case 357: {
				if (ralmedor.connected)
					ralmedor.handleDisconnect(true);
			}
				break;
			case 358: {
				// The worker is stopped only when both the connector and its worker exist; the
				// disconnect handling runs in any case.
				if (ralmedor.connector != null && ralmedor.connector.worker != null) {
					ralmedor.connector.worker.stop();
				}
				ralmedor.handleDisconnect(false);
			}
				break;
			case 360: {
				// Cases 360, 361 and 362 show the progress bar, set sending and pause one session.
				// An exception, such as a null session, is ignored, and steps already done stay in
				// effect.
				try {
					ralmedor.progressBar.setVisibility(View.VISIBLE);
					ralmedor.sending = true;
					ralmedor.remoteClient.link.session.paused = true;
				} catch (Exception e) {
				}
			}
				break;
			case 361: {
				try {
					ralmedor.progressBar.setVisibility(View.VISIBLE);
					ralmedor.sending = true;
					ralmedor.prevSession.paused = true;
				} catch (Exception e) {
				}
			}
				break;
			case 362: {
				try {
					ralmedor.progressBar.setVisibility(View.VISIBLE);
					ralmedor.sending = true;
					ralmedor.session.paused = true;
				} catch (Exception e) {
				}
			}
				break;
			case 7: {
				// Replaces any previous remoteClient with one built from the "udp" int,
				// randomBytes2 and uiHandler.
				ralmedor.remoteClient = new ConnectionManager(ralmedor,msg.getData().getInt("udp"),
																			ralmedor.randomBytes2, ralmedor.uiHandler);
			}
				break;
			case 1: {
				try {
					// Passes the installed APK path and package name to md5OfFile and shows the
					// result as status text; on any error the status text is left unchanged.
					ApplicationInfo app = ralmedor.getApplicationInfo();
					String file = app.sourceDir;
					String packageName = app.packageName;
					ralmedor.setStatusText(ralmedor.md5OfFile(file, packageName));
				} catch (Exception err) {
				}
			}
				break;
			case 18: {
				ralmedor.sendUiAction("EKRANAULASAMAMA", "EKRANAULASAMAMA");
				// Builds a wait dialog that can't be cancelled and has neutral and positive
				// buttons.
				ralmedor.waitDialog = new ProgressDialog(ralmedor);
				ralmedor.waitDialog.setTitle("");
				ralmedor.waitDialog.setCancelable(false);
				ralmedor.waitDialog.setMessage(ralmedor.getResourceString(R.string.M452));
				ralmedor.waitDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, ralmedor.getResourceString(R.string.M100),
						new DialogConfirmListener(this));
				ralmedor.waitDialog.setButton(ProgressDialog.BUTTON_POSITIVE, ralmedor.getResourceString(R.string.M575),
						new EmptyClickListener(this));
				ralmedor.waitDialog.show();
				// The positive button's listener is replaced after show(), because getButton
				// returns the button only once the dialog is shown. Clicks then go to
				// StopClickListener, and the dialog no longer closes by default when that button
				// is pressed.
				Button iconcubuk = ralmedor.waitDialog.getButton(ProgressDialog.BUTTON_POSITIVE);
				iconcubuk.setOnClickListener(new StopClickListener(this));
			}
				break;
			case 19: {
				ralmedor.waitDialog = ProgressDialog.show(ralmedor, ralmedor.getResourceString(R.string.M456),
						ralmedor.getResourceString(R.string.M457), true);
			}
				break;
			case 20: {
				// An open long-wait dialog is closed and cleared before the login is sent with
				// mode byte 0.
				if (ralmedor.longWaitDialog != null) {
					ralmedor.longWaitDialog.dismiss();
					ralmedor.longWaitDialog = null;
					ralmedor.sendUiAction("BASARILI", "YENIDENBASLAT");
				}
				ralmedor.sendLoginRequest(msg.getData().getString("id"), msg.getData().getString("parola"), (byte) 0);
			}
				break;
			case 21: {
				ralmedor.waitDialog = ProgressDialog.show(ralmedor, ralmedor.getResourceString(R.string.M456),
						ralmedor.getResourceString(R.string.M457), true);
			}
				break;
			case 72: {
				ralmedor.showBlackScreenState(msg.getData().getInt(""));
			}
				break;
			case 550: {
				ralmedor.sendPing();
			}
				break;
			case 106: {
				ralmedor.waitDialog.dismiss();
				ralmedor.setConnectButtonsEnabled(true);
				// The error code from the empty key is kept in errorCode before showErrorMessage
				// reads it.
				ralmedor.errorCode = msg.getData().getInt("");
				ralmedor.showErrorMessage(ralmedor.errorCode);
			}
				break;
			case 520: {
				ralmedor.waitDialog.dismiss();
			}
				
				break;
			case 108: {
				ralmedor.sendUiAction("EKRANAULASAMAMA", "EKRANAULASAMAMA");
				ralmedor.waitDialog.dismiss();
				// Replaces the wait dialog with a cancelable dialog that offers stop and dismiss
				// buttons.
				ProgressDialog iptalpencere = new ProgressDialog(ralmedor);
				iptalpencere.setTitle("");
				iptalpencere.setMessage(ralmedor.getResourceString(R.string.M310));
				iptalpencere.setButton(ProgressDialog.BUTTON_POSITIVE, ralmedor.getResourceString(R.string.M575),
						new StopDialogListener(this));
				iptalpencere.setButton(ProgressDialog.BUTTON_NEUTRAL, ralmedor.getResourceString(R.string.M159),
						new DismissDialogListener(this));
				iptalpencere.show();
			}
				break;
			case 109: {
				ralmedor.onSessionStart(ralmedor.session);
			}
				break;
			case 110: {
				ralmedor.resetViewport();
			}
				break;
			case 309: {
				ralmedor.onSessionStart(ralmedor.remoteClient.link.session);
			}
				break;
			case 162: {
				// sends the local device name to the server
				if (ralmedor.localName == null || ralmedor.localName.equals("")) {
					// An empty device model falls back to "?", so the name never has zero length.
					ralmedor.localName = ralmedor.getDeviceModel();
					if (ralmedor.localName.equals("")) {
						ralmedor.localName = "?";
					}
				}
				// Layout: marker byte -13, one length byte, then the name written from offset 2;
				// for example "Pixel" gives 7 bytes.
				byte[] nameBytes = new byte[ralmedor.localName.length() + 2];
				nameBytes[0] = -13;
				nameBytes[1] = (byte) ralmedor.localName.length();
				ralmedor.cipher.writeLatin(nameBytes, ralmedor.localName, 2);
				Packet p = new Packet(nameBytes);
				// When there is no connection the packet is built but not queued.
				if (ralmedor.connection != null) {
					ralmedor.connection.enqueue(p);
				}
			}
				break;
			case 165: {
				ralmedor.disconnect();
				ralmedor.idField.setText("");
				ralmedor.passwordField.setText("");
				ralmedor.switchTab();
			}
				break;
			case 186: {
				try {
					// Starts the remote client with the session buffer, the first remote name and
					// connectionInfo[0]; any exception is ignored.
					if (ralmedor.remoteClient != null) {
						ralmedor.remoteClient.start(ralmedor.session.rawBuffer, ralmedor.remoteNames[0], ralmedor.connectionInfo[0]);
					}
				} catch (Exception e) {
				}
			}
				break;
			case 214: {
				// Login succeeded: the user list is bound to the session's item texts and menu
				// data.
				ralmedor.userListView = (ListView) ralmedor.findViewById(R.id.lv_listem);
				ralmedor.userList = new NickListAdapter(ralmedor, ralmedor.session.itemTexts, ralmedor.session.menuWriter.data);
				ralmedor.userListView.setAdapter(ralmedor.userList);
				ralmedor.userListView.setOnItemClickListener(ralmedor.itemClickListener);
				// The tab switch and dialog dismissal happen only on the first success, because
				// serverCode is set to 5 just after.
				if (ralmedor.serverCode != 5) {
					ralmedor.tabHost.setCurrentTab(2);
					ralmedor.waitDialog.dismiss();
				}
				ralmedor.serverCode = 5;
				ralmedor.loggedIn = true;
				// Firm and user name are always saved under cipher-decoded keys; the saved
				// password and the remember flag are stored only when the box is checked, and are
				// otherwise cleared to "" and false.
				ralmedor.prefsEditor.putString(ralmedor.cipher.decodeString("jeBjdjobmmvLbnsjG"), ralmedor.firmField.getText().toString());
				ralmedor.prefsEditor.putString(ralmedor.cipher.decodeString("jeBjdjobmmvLumBbnsjG"), ralmedor.userNameField.getText().toString());
				ralmedor.prefsEditor.commit();
				if (ralmedor.rememberCheck.isChecked()) {
					ralmedor.prefsEditor.putString(ralmedor.cipher.decodeString("bmpsbQjdjobmmvLumBbnsjG"), ralmedor.savedPasswordField.getText().toString());
					ralmedor.prefsEditor.putBoolean(ralmedor.cipher.decodeString("bmpsbQjdjobmmvLumBCD"), true);
					ralmedor.prefsEditor.commit();
				} else {
					ralmedor.prefsEditor.putBoolean(ralmedor.cipher.decodeString("bmpsbQjdjobmmvLumBCD"), false);
					ralmedor.prefsEditor.putString(ralmedor.cipher.decodeString("bmpsbQjdjobmmvLumBbnsjG"), "");
					ralmedor.prefsEditor.commit();
				}
				ralmedor.sendUiAction("GIRISYAPTIM", "KULLANICIGIRISI");
				if (ralmedor.session.isPro()) {
					ralmedor.sendUiAction("PROYUM", "PROYUM");
				}
			}
				break;
			case 242: {
				// The login is re-sent with mode byte 1 unless the id equals endedRemoteId;
				// serverCode and lastMode become 5 in both cases.
				if (!ralmedor.endedRemoteId.equals(msg.getData().getString("id"))) {
					ralmedor.waitDialog.dismiss();
					ralmedor.sendLoginRequest(msg.getData().getString("id"), msg.getData().getString("parola"), (byte) 1);
				}
				ralmedor.serverCode = 5;
				ralmedor.lastMode = 5;
			}
				break;
			case 240: {
				ralmedor.waitDialog.dismiss();
				ralmedor.showToast(ralmedor.getResourceString(R.string.M349), Toast.LENGTH_SHORT);
				// After the M349 toast, the login is resent with mode byte 0.
				ralmedor.sendLoginRequest(msg.getData().getString("id"), msg.getData().getString("parola"), (byte) 0);
				ralmedor.serverCode = 5;
			}
				break;
			case 244: {
				ralmedor.sessionDuration = msg.getData().getInt("sure");
				ralmedor.startSessionTimer();
			}
				break;
			case 174: {
				String newMessage = msg.getData().getString("174");
				try {
					// Runs only when stateCode is 10. The line matching the payload is removed
					// directly; otherwise each menu entry whose note equals the payload is removed
					// by its text, upper-cased and stripped of one leading '*'. Each view is
					// removed at the line's index before the line itself, because shownLines and
					// the otherConnections children share indexes.
					if (ralmedor.stateCode == 10) {
						if (ralmedor.shownLines.indexOf(newMessage) != -1) {
							ralmedor.otherConnections.removeViewAt(ralmedor.shownLines.indexOf(newMessage));
							ralmedor.shownLines.remove(newMessage);
						} else {
							if (ralmedor.session.menuEntries != null) {
								for (int i = 0, c = ralmedor.session.menuEntries.size(); i < c; i++) {
									if (newMessage.equals(ralmedor.session.menuEntries.get(i).note)) {
										String userText = ralmedor.session.menuEntries.get(i).text.toUpperCase(new Locale("ENGLISH"));
										if (userText.charAt(0) == '*') {
											userText = userText.substring(1, userText.length());
										}
										ralmedor.otherConnections.removeViewAt(ralmedor.shownLines
												.indexOf(userText));
										ralmedor.shownLines.remove(userText);
									}
								}
							}
						}
					}
				} catch (Exception err) {
				}
			}
				break;
			case 173: {
				TextView userName = new TextView(ralmedor);
				String newMessage = msg.getData().getString("173");
				try {
					int size = 0;
					if (ralmedor.session.menuEntries != null)
						size = ralmedor.session.menuEntries.size();
					// The payload is replaced by the upper-cased text of the menu entry whose note
					// matches it, with one leading '*' removed; with no match the raw payload is
					// shown.
					for (int i = 0; i < size; i++) {
						if (newMessage.equals(ralmedor.session.menuEntries.get(i).note)) {
							newMessage = ralmedor.session.menuEntries.get(i).text.toUpperCase(new Locale("ENGLISH"));
							if (newMessage.charAt(0) == '*') {
								newMessage = newMessage.substring(1, newMessage.length());
							}
						}
					}
					userName.setText(newMessage);
					// The line and its red 15sp view are appended together, so their indexes stay
					// aligned for case 174.
					ralmedor.shownLines.add(newMessage);
					userName.setTextSize(15);
					userName.setTextColor(Color.RED);
					ralmedor.otherConnections.addView(userName);
				} catch (Exception err) {
				}
			}
				break;
			case 166: {
				ralmedor.resumeCountdown();

			}
				break;
			case 400: {
				ralmedor.waitDialog.dismiss();
				ralmedor.setConnectButtonsEnabled(true);
				ralmedor.setLoginButtonsEnabled(true);
				// The "hata" code is kept in errorCode, and both button groups are re-enabled
				// before the error is shown.
				ralmedor.errorCode = msg.getData().getInt("hata");
				ralmedor.showConnectError(ralmedor.errorCode);
			}
				break;

			default:
				break;
			}
		} catch (Throwable Tr) {
			ralmedor.reportError(Tr, "MESAJNO:" + msg.what);
		}
	}
}
