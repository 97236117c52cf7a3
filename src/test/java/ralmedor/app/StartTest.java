/*
 * Starts the app through AppDriver once with the server listening and once with none. With the
 * server, the handshake must give the app its own ID and leave it on the connect screen with the
 * hint text built from M5 and M6. Without it, an alert must offer M195 and M196 with message M371.
 * Pressing positive must bring up a different alert with connectMode at 1, and the negative answer
 * must finish the activity.
 */
package ralmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p.alpemixtest8.R;

/** The start, with and without the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final AppDriver driver = new AppDriver();

	@After
	public void stop() {
		driver.stop();
	}

	@Test
	public void handshakeGivesOwnIdAndShowsConnectScreen() throws Exception {
		Ralmedor app = driver.start(true);
		assertTrue(driver.atConnectScreen());
		// The timeout is 0 because these lines are already logged once atConnectScreen returns.
		// The 100 reply must carry the same ID the app stores in remoteNames[0].
		assertTrue(driver.server.waitFor("handshake ok", 0));
		assertTrue(driver.server.waitFor("recv 120 client info", 0));
		assertTrue(driver.server.waitFor("send 100 id=" + app.remoteNames[0], 0));
		assertEquals(0, app.tabHost.getCurrentTab());
		assertTrue(app.connectButton.isShown());
		assertEquals(app.getString(R.string.M5) + " " + app.getString(R.string.M6), app.hintView.getText().toString());
	}

	@Test
	public void noServerShowsCouldNotConnectRetryCyclesModeExitEnds() throws Exception {
		Ralmedor app = driver.start(false);
		assertTrue(driver.runUntil(() -> AppDriver.alert() != null, 15000));
		AlertDialog dialog = AppDriver.alert();
		assertEquals(app.getString(R.string.M195), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(app.getString(R.string.M196), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(app.getString(R.string.M371), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Compared by identity: the retry must bring up a new alert, not leave the old one.
		assertTrue(driver.runUntil(() -> AppDriver.alert() != null && AppDriver.alert() != dialog, 15000));
		assertEquals(1, app.connectMode);
		driver.perform("dialog negative");
		assertTrue(app.isFinishing());
	}
}
