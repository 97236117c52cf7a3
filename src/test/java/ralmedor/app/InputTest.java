/*
 * Checks how touches and key presses in a session reach the stub server, and how the app maps
 * Android key codes and modifier flags. The session tests connect through AppDriver, act with its
 * scripted steps and compare the server's input lines logged after a mark. The mapping test calls
 * the app's methods directly, with no server.
 */
package ralmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralmedor.stub.RemoteScreen;
import ralmedor.stub.ScreenEncoder;

/** Touch control and typing in a session, and the key mapping rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputTest {
	private final AppDriver driver = new AppDriver();
	private Ralmedor app;

	@After
	public void stop() {
		driver.stop();
	}

	private void startSession() throws Exception {
		app = driver.start(true);
		assertTrue(driver.atConnectScreen());
		assertTrue(driver.connect());
	}

	/** The stand-in's input lines from line mark on, once they stop coming. */
	private List<String> inputLines(int mark) throws Exception {
		// Running 800 ms first lets input lines stop arriving before they are read.
		driver.runUntil(() -> false, 800);
		List<String> lines = new ArrayList<>();
		for (String line : driver.server.lines().subList(mark, driver.server.lineCount()))
			if (line.matches("c\\d+ (key|text|click|move) .*"))
				lines.add(line.substring(line.indexOf(' ') + 1));
		return lines;
	}

	@Test
	public void tapClicksAtThePointerAndDragMovesAndPans() throws Exception {
		startSession();
		// A tap clicks where the remote pointer is, still 0,0, not at the touched point.
		driver.perform("tap 100 100");
		assertTrue(driver.server.waitFor("click left down at 0,0", 2000));
		assertTrue(driver.server.waitFor("click left up at 0,0", 2000));
		assertTrue(driver.runUntil(() -> app.remoteBitmap.getPixel(1, 1) == ServerConnection.rgb565Table[ScreenEncoder.rgb565(RemoteScreen.LEFT_MARK)], 3000));

		int mark = driver.server.lineCount();
		// The drag moves by (100, 70), so the pointer goes from 0,0 to 100,70 and the right click
		// lands there.
		driver.perform("drag 50 50 150 120");
		assertEquals(100, app.remoteX);
		assertEquals(70, app.remoteY);
		assertTrue(driver.server.waitFor("move 100,70", mark, 2000));
		driver.perform("click right_click");
		assertTrue(driver.server.waitFor("click right down at 100,70", mark, 2000));

		// past the middle band the picture scrolls (it is wider than the view)
		driver.perform("drag 10 200 300 200");
		// The drag from x 10 to 300 goes past the middle band, so the picture scrolls, and the
		// pointer becomes offsetX plus the scroll.
		assertTrue(app.remoteScreen.getScrollX() > 0);
		assertEquals((app.offsetX + app.remoteScreen.getScrollX()), app.remoteX);
	}

	@Test
	public void typingSendsKeysWithTheirModifiers() throws Exception {
		startSession();
		int mark = driver.server.lineCount();
		// An 'A' is wrapped in a 16 down/up pair. The '@' comes Shift-pressed, so it opens with
		// its own 16 down/up pair, then 18 and 17 are held around 81, and another 16 up closes it.
		driver.perform("keys Ab1@");
		assertEquals(List.of("key 16 down mods 0", "key 65 down mods 0", "key 65 up mods 0", "key 16 up mods 0",
				"key 66 down mods 0", "key 66 up mods 0", "key 49 down mods 0", "key 49 up mods 0",
				"key 16 down mods 0", "key 16 up mods 0", "key 18 down mods 0", "key 17 down mods 0", "key 81 down mods 0",
				"key 81 up mods 0", "key 17 up mods 0", "key 18 up mods 0", "key 16 up mods 0"), inputLines(mark));

		mark = driver.server.lineCount();
		// The text step logs one text line followed by a 17 and 86 pair; button_f5 gives 116 and
		// button_up gives 38. After f_shift, 'b' and the 16 down carry mods 1, and no 16 up
		// follows in the window.
		driver.perform("text hello world; click button_f5; click button_up; click f_shift; keys b");
		assertEquals(List.of("text 'hello world'", "key 17 down mods 0", "key 86 down mods 0", "key 86 up mods 0", "key 17 up mods 0",
				"key 116 down mods 0", "key 116 up mods 0", "key 38 down mods 0", "key 38 up mods 0",
				"key 16 down mods 1", "key 66 down mods 1", "key 66 up mods 1"), inputLines(mark));
	}

	@Test
	public void keyMappingAndModifierRules() throws Exception {
		app = driver.start(false);
		// Codes with no mapping, such as 131, return 500.
		assertEquals(48, app.mapKeyCode(7));
		assertEquals(65, app.mapKeyCode(29));
		assertEquals(222, app.mapKeyCode(37));
		assertEquals(13, app.mapKeyCode(66));
		assertEquals(500, app.mapKeyCode(131));
		// while Shift (59) is held digits do not map; its release maps to 16 and ends that
		app.shiftKeyHeld = 1;
		assertEquals(500, app.mapKeyCode(8));
		assertEquals(16, app.mapKeyCode(59));
		assertEquals(49, app.mapKeyCode(8));
		app.shiftDown = 1;
		assertEquals(500, app.mapKeyCode(59));

		// Each row is shift, alt, ctrl and the expected mask. The mask is not a bit sum: shift
		// alone is 1 and alt alone is 2, but ctrl alone is 3 and shift with alt is 6.
		byte[][] flags = { { 0, 0, 0, 0 }, { 1, 0, 0, 1 }, { 0, 1, 0, 2 }, { 0, 0, 1, 3 }, { 1, 0, 1, 4 }, { 0, 1, 1, 5 }, { 1, 1, 0, 6 }, { 1, 1, 1, 7 } };
		for (byte[] f : flags) {
			app.shiftDown = f[0];
			app.altDown = f[1];
			app.ctrlDown = f[2];
			assertEquals(f[3], app.computeModifierMask());
		}
		// outside a session a tab release is not sent
		assertTrue(app.onKeyUp(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB)));
	}
}
