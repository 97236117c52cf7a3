/*
 * Checks the free-use limit, the recent-use history, crash reporting and the links. Limit tests
 * set driver.stubLimit, or drive refreshCount and message 244 directly. idleFor then advances the
 * main looper's clock to run countdowns without real waiting. Crash and usage reports are read
 * back from the "Analytics" log tag, where the analytics calls are logged.
 */
package ralmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The free-use limit, crash reports and usage events, the links. */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {
	private final AppDriver driver = new AppDriver();
	private Ralmedor app;

	@After
	public void stop() {
		driver.stop();
		// The default locale is process-wide and the link test changes it, so it is reset after
		// every test.
		Locale.setDefault(Locale.US);
	}

	private void idleFor(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void pastTheLimitTheCountdownEndsTheSession() throws Exception {
		// With a limit of 5, two sessions of about 3 s each bring sumRecent to 6 or more, past the
		// limit, while neither session alone triggers the countdown.
		driver.stubLimit = 5;
		app = driver.start(true);
		assertTrue(driver.atConnectScreen());
		assertTrue(driver.connect());
		assertEquals(0, app.pendingRemoteMode);
		driver.runUntil(() -> false, 3000); // session lengths are real time
		// Going back and confirming ends the session before the next connect.
		driver.perform("back; dialog positive");
		assertTrue(driver.connect());
		assertEquals(0, app.pendingRemoteMode);
		assertEquals("", app.countdownView.getText().toString());
		driver.runUntil(() -> false, 3000);
		driver.perform("back; dialog positive");
		assertTrue(app.cipher.sumRecent(app) >= 6);

		// the history outlives the app, and the next session counts down 80 s, then ends
		app = Robolectric.buildActivity(Ralmedor.class).setup().get();
		// Points the driver at the new activity, so connect and perform act on it.
		driver.app = app;
		assertTrue(driver.atConnectScreen());
		assertTrue(driver.connect());
		assertEquals(1, app.pendingRemoteMode);
		assertEquals(View.VISIBLE, app.countdownView.getVisibility());
		idleFor(40);
		int left = Integer.parseInt(app.countdownView.getText().toString());
		// After 40 of the 80 s the display must show between 31 and 40, which leaves room for a
		// tick boundary.
		assertTrue(left > 30 && left <= 40);
		// locked by the remote side the countdown stops, and goes on when unlocked
		driver.perform("operator lock 1");
		left = Integer.parseInt(app.countdownView.getText().toString());
		idleFor(20);
		assertEquals(left, Integer.parseInt(app.countdownView.getText().toString()));
		driver.perform("operator lock 0");
		assertEquals(10, app.stateCode);
		// One second past what was left runs the countdown out: state 1, tab 0 and a 110 on the
		// server.
		idleFor(left + 1);
		assertEquals(1, app.stateCode);
		assertEquals(0, app.tabHost.getCurrentTab());
		assertTrue(driver.server.waitFor("recv 110", 3000));
	}

	@Test
	public void halfAnHourOfUnlockedUseOrTheServersDurationEndTheSession() throws Exception {
		app = driver.start(true);
		assertTrue(driver.atConnectScreen());
		assertTrue(driver.connect());
		// At 1799 the periodic task only sends the usage report (245) with no countdown; at 1800
		// pendingRemoteMode turns 1, and 81 s of idling then runs the 80-s countdown out.
		app.refreshCount = 1799;
		new PeriodicSendTask(app).run();
		assertTrue(driver.server.waitFor("recv 245 usage report id=555444333", 3000));
		assertEquals(0, app.pendingRemoteMode);
		app.refreshCount = 1800;
		new PeriodicSendTask(app).run();
		assertEquals(1, app.pendingRemoteMode);
		idleFor(81);
		assertEquals(1, app.stateCode);

		assertTrue(driver.connect());
		// Message 244 with "sure" 30 ends the session on its own: still 10 after 29 s, 1 after 31
		// s.
		android.os.Message duration = app.uiHandler.obtainMessage(244);
		duration.getData().putInt("sure", 30);
		duration.sendToTarget();
		idleFor(29);
		assertEquals(10, app.stateCode);
		idleFor(2);
		assertEquals(1, app.stateCode);
	}

	@Test
	public void recentUseCountsTheLastDay() throws Exception {
		app = driver.start(false);
		Time clock = new Time();
		clock.setToNow();
		long now = clock.toMillis(true);
		// The first record is 1 s beyond RECENT_MILLIS and is not counted; the second is 60 s
		// inside the window, so 30 + 12 = 42. Idling 120 s moves the clock that sumRecent reads
		// past the second record, which leaves 12.
		app.cipher.saveHistory(new TimeRange(100, now - Util.RECENT_MILLIS - 1000), app);
		app.cipher.saveHistory(new TimeRange(30, now - Util.RECENT_MILLIS + 60000), app);
		app.cipher.saveHistory(new TimeRange(12, now), app);
		assertEquals(42, app.cipher.sumRecent(app));
		idleFor(120);
		assertEquals(12, app.cipher.sumRecent(app));
	}

	@Test
	public void crashesAreReportedAndHandedOn() throws Exception {
		RalmedorApp application = (RalmedorApp) RuntimeEnvironment.getApplication();
		AtomicReference<Throwable> handedOn = new AtomicReference<>();
		// The application hands uncaught exceptions on to defaultHandler after reporting them; a
		// recorder replaces it here.
		application.defaultHandler = (thread, e) -> handedOn.set(e);
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		worker.start();
		worker.join();
		assertEquals("boom", handedOn.get().getMessage());
		// The report must carry the label HATA, code 1501 with the exception text, and the
		// version.
		assertTrue(analytics().contains("HATA") && analytics().contains("1501:java.lang.IllegalStateException: boom")
				&& analytics().contains(" - version:"));

		// a failing message is reported with its number, and the app restarts
		app = driver.start(false);
		// With remoteClient null, handling message 352 fails. The report then names the message
		// number, an alarm is scheduled and the activity finishes.
		app.remoteClient = null;
		app.uiHandler.sendEmptyMessage(352);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(analytics().contains("MESAJNO:352"));
		assertTrue(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm() != null);
		assertTrue(app.isFinishing());
	}

	/**
	 * Every message logged under "Analytics" so far, one per line.
	 */
	private static String analytics() {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			all.append(item.msg).append('\n');
		return all.toString();
	}

	@Test
	public void linksOpenTheSiteAndTheAuthorityPageByLocale() throws Exception {
		app = driver.start(false);
		driver.perform("click babalogo");
		assertEquals("http://www.vendor.example/", started().getDataString());
		app.openAuthorityPage();
		assertTrue(started().getDataString().endsWith("authorityENG.htm"));
		// The authority page is chosen by the default locale: the ENG page under US, the TR page
		// under tr_TR.
		Locale.setDefault(new Locale("tr", "TR"));
		app.openAuthorityPage();
		assertTrue(started().getDataString().endsWith("authorityTR.htm"));
	}

	/**
	 * The next activity started by the app, which must be an ACTION_VIEW intent.
	 */
	private Intent started() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent;
	}
}
