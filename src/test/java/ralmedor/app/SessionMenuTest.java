/*
 * Drives whole sessions through AppDriver and checks both ends: each action in the session menu
 * must appear as a line in the driver's server log, and each operator request from the server must
 * change the app's state or screen. Every test starts the app with the server and connects, then
 * records the server's line count as a mark so that later checks only match lines logged after it.
 * Results arrive asynchronously, so checks are polled with driver.runUntil up to a timeout instead
 * of asserted at once.
 */
package ralmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import p.alpemixtest8.R;
import ralmedor.stub.RemoteScreen;
import ralmedor.stub.ScreenEncoder;

/** The session menu, ending a session, and the remote side's requests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionMenuTest {
	private final AppDriver driver = new AppDriver();
	/**
	 * Set by startSession; tests that never call it leave it null.
	 */
	private Ralmedor app;

	@After
	public void stop() {
		driver.stop();
	}

	/**
	 * Needs start(true) so a server is listening; the connect screen must be up before connect is
	 * tried.
	 */
	private void startSession() throws Exception {
		app = driver.start(true);
		assertTrue(driver.atConnectScreen());
		connect();
	}

	private void connect() throws Exception {
		assertTrue(driver.connect());
		// The inner waitFor gets a zero timeout, so it checks only once; runUntil repeats that
		// check for up to 3 s while the app runs.
		assertTrue(driver.runUntil(() -> driver.server.waitFor("recv 60", 0), 3000));
	}

	/**
	 * True once the text shows up among server lines logged after the mark, polled for up to 5 s.
	 */
	private boolean line(String text, int mark) throws Exception {
		return driver.runUntil(() -> driver.server.waitFor(text, mark, 0), 5000);
	}

	/**
	 * Joins the text of every TextView in the shown dialog, each followed by '|', so title,
	 * message and buttons can be searched together; it is empty when no dialog is shown.
	 */
	private static String dialogText() {
		Dialog dialog = AppDriver.shownDialog();
		StringBuilder text = new StringBuilder();
		if (dialog != null)
			collect(dialog.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view instanceof TextView)
			text.append(((TextView) view).getText()).append('|');
		// Depth-first walk; for a view that is not a ViewGroup the loop condition fails at once,
		// so the walk stops there.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collect(((ViewGroup) view).getChildAt(i), text);
	}

	@Test
	public void menuControls() throws Exception {
		startSession();
		// Row-major index y * WIDTH + x, which gives the remote screen's colour at x 95, y 115.
		int red = new RemoteScreen("555444333").pixels()[115 * RemoteScreen.WIDTH + 95];
		int mark = driver.server.lineCount();
		driver.perform("click menu_selector; click cb_dusuk_kalite");
		assertTrue(line("quality low", mark));
		assertTrue(driver.runUntil(() -> app.qualityMode == 0 && app.lowQualityCheck.isChecked() && !app.highQualityCheck.isChecked(), 5000));
		// The expected low-quality pixel is the colour mapped through ScreenEncoder's palette and
		// then stored in an RGB_565 bitmap. It is read back the same way before it is compared
		// with remoteBitmap.
		Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		probe.eraseColor(ScreenEncoder.palette()[ScreenEncoder.paletteIndex(red)]);
		assertTrue(driver.runUntil(() -> app.remoteBitmap.getPixel(95, 115) == probe.getPixel(0, 0), 5000));
		// Only the app side is checked here; no server line is awaited.
		driver.perform("click cb_yuksek_kalite");
		assertTrue(driver.runUntil(() -> app.qualityMode == 1 && app.highQualityCheck.isChecked(), 5000));

		driver.perform("click cb_mouse_imlec_goster");
		assertTrue(line("show cursor on", mark));
		assertTrue(driver.runUntil(() -> app.frameImage.getVisibility() == View.VISIBLE, 3000));

		driver.perform("click tv_cad");
		assertTrue(line("ctrl+alt+del", mark));
		// black screen, restart and description are in bars only a licensed session shows
		driver.perform("click tv_siyah_ekran");
		assertTrue(line("black screen on", mark));
		assertTrue(driver.runUntil(() -> app.blackScreenView.getText().toString().equals(app.getString(R.string.M460)), 3000));
		// This dialog is dismissed before the next step, because dialogText reads whichever dialog
		// is currently shown.
		assertTrue(dialogText().contains(app.getString(R.string.M568)));
		AppDriver.shownDialog().dismiss();
		// perform takes steps separated by ';': open the description dialog, type into it, then
		// confirm.
		driver.perform("click tv_aciklama_ekle; type dialog front desk; dialog positive");
		assertTrue(line("description 'front desk'", mark));
	}

	@Test
	public void restartEndsInANewSessionWithoutThePassword() throws Exception {
		startSession();
		int mark = driver.server.lineCount();
		driver.perform("click tv_yeniden_baslat; dialog positive");
		// the wait for the remote computer closes after two minutes
		ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
		assertFalse(app.longWaitDialog.isShowing());
		assertTrue(line("restart requested", mark));
		// Expected order on the server: the session ends with 101, the remote computer restarts,
		// the app logs in again with the ID only (no password field in the line), and a new 60
		// follows.
		assertTrue(line("101 session ended", mark));
		assertTrue(line("remote computer restarted", mark));
		assertTrue(line("recv 59 login id=555444333", mark));
		assertTrue(line("recv 60", mark));
		assertTrue(driver.runUntil(() -> app.stateCode == 10, 10000));
	}

	@Test
	public void endingAndRemoteRequests() throws Exception {
		startSession();
		int mark = driver.server.lineCount();
		driver.perform("click image_btn_cikis");
		// The exit button first asks for confirmation; only the positive answer sends 110.
		assertTrue(dialogText().contains(app.getString(R.string.M35)));
		driver.perform("dialog positive");
		assertTrue(line("recv 110 close session", mark));
		assertEquals(0, app.tabHost.getCurrentTab());
		assertEquals(1, app.stateCode);
		// Reconnects so the operator requests below reach a live session.
		connect();

		// Each request is paired with its effect: message shows a dialog with the text, notice
		// shows toast M308, lock 1/0 sets lockState, and unreachable shows a dialog with M310.
		driver.server.operator("message hello there");
		assertTrue(driver.runUntil(() -> dialogText().contains("hello there"), 3000));
		AppDriver.shownDialog().dismiss();
		driver.server.operator("notice");
		assertTrue(driver.runUntil(() -> app.getString(R.string.M308).equals(ShadowToast.getTextOfLatestToast()), 3000));
		driver.server.operator("lock 1");
		assertTrue(driver.runUntil(() -> app.lockState == 1, 3000));
		driver.server.operator("lock 0");
		assertTrue(driver.runUntil(() -> app.lockState == 0, 3000));
		driver.server.operator("unreachable");
		assertTrue(driver.runUntil(() -> dialogText().contains(app.getString(R.string.M310)), 3000));
		AppDriver.shownDialog().dismiss();

		// A fresh mark keeps the 110 from the earlier exit from satisfying the check below.
		mark = driver.server.lineCount();
		driver.server.operator("end");
		// Both end and close must leave the session and return to tab 0; a 110 line is checked
		// only after end.
		assertTrue(driver.runUntil(() -> app.stateCode != 10 && app.tabHost.getCurrentTab() == 0, 5000));
		assertTrue(line("recv 110", mark));
		connect();
		driver.server.operator("close");
		assertTrue(driver.runUntil(() -> app.stateCode != 10 && app.tabHost.getCurrentTab() == 0, 5000));
	}

	@Test
	public void otherViewersAppearAndLeave() throws Exception {
		startSession();
		String first = app.remoteNames[0];
		// A second activity in the same process connects to the same remote computer, so each
		// viewer should list the other.
		Ralmedor second = Robolectric.buildActivity(Ralmedor.class).setup().get();
		assertTrue(driver.runUntil(() -> second.remoteNames != null && second.tabHost.getVisibility() == View.VISIBLE, 15000));
		String secondId = second.remoteNames[0];
		second.idField.setText("555444333");
		second.passwordField.setText("1234");
		second.connectButton.performClick();
		assertTrue(driver.runUntil(() -> second.stateCode == 10, 10000));
		// Each activity's shownLines must hold the other's own ID (remoteNames[0]).
		assertTrue(driver.runUntil(() -> app.shownLines.contains(secondId) && second.shownLines.contains(first), 3000));
		// The child count before leaving, so the check below can require exactly one view fewer.
		int views = app.otherConnections.getChildCount();
		second.disconnect();
		assertTrue(driver.runUntil(() -> !app.shownLines.contains(secondId) && app.otherConnections.getChildCount() == views - 1, 3000));
		assertFalse(app.shownLines.contains(secondId));
		// The second activity's connection thread is also closed directly, after its disconnect
		// above.
		second.connector.connectThread.disconnect();
	}
}
