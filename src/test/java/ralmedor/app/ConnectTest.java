/*
 * Drives the app through the connect screen against the stub server: a login that opens a session
 * and shows the remote picture, logins that the app or the server refuses, and a handshake that
 * leaves no session. Each test starts the app through AppDriver and then checks the app's fields
 * together with the server's log lines.
 */
package ralmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import p.alpemixtest8.R;
import ralmedor.stub.RemoteScreen;
import ralmedor.stub.ScreenEncoder;

/** Connect by ID and password and see the remote screen, and the refused logins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectTest {
	private final AppDriver driver = new AppDriver();
	private Ralmedor app;

	@After
	public void stop() {
		driver.stop();
	}

	private void startAtConnectScreen() throws Exception {
		app = driver.start(true);
		assertTrue(driver.atConnectScreen());
	}

	@Test
	public void connectShowsTheRemotePicture() throws Exception {
		startAtConnectScreen();
		assertTrue(driver.connect());
		assertTrue(driver.server.waitFor("login id=555444333 ok", 0));
		// During a session the app shows tab 3.
		assertEquals(3, app.tabHost.getCurrentTab());
		assertEquals("555444333", app.remoteId);
		int[] picture = new RemoteScreen("555444333").pixels();
		for (int[] point : new int[][] { { 95, 115 }, { 250, 150 }, { 60, 320 }, { 10, 10 } }) {
			int argb = picture[point[1] * RemoteScreen.WIDTH + point[0]];
			assertEquals(ServerConnection.rgb565Table[ScreenEncoder.rgb565(argb)], app.remoteBitmap.getPixel(point[0], point[1]));
		}

		// rotation resets zoom and scroll to the top-left for the new view size
		app.remoteScreen.scrollTo(100, 50);
		// Changing the qualifiers and then calling configurationChange rotates the activity in
		// place. The view width must then follow the new display width, scroll and pointer must
		// return to 0, and zoomX must be scaledWidth / screenWidth.
		RuntimeEnvironment.setQualifiers("+land");
		driver.controller.configurationChange();
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, app.viewWidth);
		assertEquals(0, app.remoteScreen.getScrollX());
		assertEquals(0, app.remoteX);
		assertEquals(app.scaledWidth / app.screenWidth, app.zoomX, 1e-9);
	}

	private void refused(String id, String password, String toast) throws Exception {
		// The 700 ms wait gives time for the server's answer and the toast.
		driver.perform("type editText_id " + id + "; type editText_parola " + password + "; click button_baglan; wait 700");
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// A refusal keeps tab 0 and leaves the connect button clickable for another try.
		assertEquals(0, app.tabHost.getCurrentTab());
		assertTrue(app.connectButton.isClickable());
	}

	@Test
	public void refusedLoginsShowTheirToastOnTheConnectScreen() throws Exception {
		startAtConnectScreen();
		// An empty password or an empty ID gets M374, and no server log line is checked for it.
		refused("555444333", "", app.getString(R.string.M374));
		refused("", "1234", app.getString(R.string.M374));
		// Connecting to the app's own ID gets M312.
		refused(app.remoteNames[0], "1234", app.getString(R.string.M312));
		refused("555444333", "9999", app.getString(R.string.M313) + "!");
		assertTrue(driver.server.waitFor("login id=555444333 wrong password", 0));
		refused("111222333", "1234", app.getString(R.string.M311) + "!");
		assertTrue(driver.server.waitFor("login id=111222333 unknown", 0));
	}

	@Test
	public void handshakeWithoutTheAppsStatusEndsItsConnection() throws Exception {
		// Set before start, so the app sees it from launch. The test expects the reconnect offer
		// M371 and exactly one "connected from" line, meaning no second attempt.
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = "missing.apk";
		app = driver.start(true);
		// the reconnect offer, after one connection only
		assertTrue(driver.runUntil(() -> AppDriver.alert() != null
				&& app.getString(R.string.M371).equals(((TextView) AppDriver.alert().findViewById(android.R.id.message)).getText().toString()), 15000));
		assertNull(app.session);
		assertEquals(1, driver.server.lines().stream().filter(line -> line.contains("connected from")).count());
	}
}
