/*
 * Feeds encoded frames from ScreenEncoder straight into a ServerConnection, with no server, and
 * compares every pixel of the app's remote bitmap with the expected picture after each step. setUp
 * starts the app, builds its colour tables and installs the reader as the app's session. feed then
 * wraps each packet in a PacketBuffer and dispatches it on its first byte. Both colour modes run
 * the same sequence of header, full frame, region, row, scroll, tile and cursor frames, and a
 * seeded random picture exercises long runs and large regions.
 */
package ralmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralmedor.stub.RemoteScreen;
import ralmedor.stub.ScreenEncoder;
import ralmedor.stub.ScreenEncoder.Area;

/** The frame decoders of ServerConnection: each frame kind, both colour modes, chunked payloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameDecodeTest {
	private static final String ID = "555444333";
	private final AppDriver driver = new AppDriver();
	/**
	 * Collects what the reader queues to send back, which is checked after the full frame.
	 */
	private final MessageQueueThread sent = new MessageQueueThread();
	/**
	 * A 1x1 RGB_565 bitmap that rounds palette colours the way the app's bitmap does.
	 */
	private final Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
	private Ralmedor app;
	private ServerConnection reader;

	@After
	public void stop() {
		driver.stop();
	}

	private void setUp() throws Exception {
		app = driver.start(false);
		// Run on this thread, so rgb565Table is filled before any frame is decoded.
		new ColorTableBuilder(app).run();
		reader = new ServerConnection(app, true, new Handler(Looper.getMainLooper()), sent);
		app.session = reader;
	}

	private void feed(List<byte[]> packets) {
		for (byte[] packet : packets) {
			// Each packet gets its own buffer; its first unsigned byte is the command, and the
			// mode is always 0.
			reader.packetReader = new PacketBuffer(packet);
			reader.handlePacket(reader.packetReader.readUnsignedByte(), (byte) 0);
		}
	}

	private int expected(int argb, int mode) {
		if (mode == 1)
			return ServerConnection.rgb565Table[ScreenEncoder.rgb565(argb)];
		// The palette colour is forced opaque, drawn into the probe and read back, so the expected
		// value carries the same 565 rounding as the bitmap.
		probe.eraseColor(ScreenEncoder.palette()[ScreenEncoder.paletteIndex(argb)] | 0xff000000);
		return probe.getPixel(0, 0);
	}

	private void assertPicture(int[] argb, int w, int h, int mode) {
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				assertEquals(x + "," + y, expected(argb[y * w + x], mode), app.remoteBitmap.getPixel(x, y));
	}

	/** Header and chunked full frame, then each update kind, checking every pixel after each. */
	private void everyFrameKind(int mode) throws Exception {
		setUp();
		RemoteScreen screen = new RemoteScreen(ID);
		int[] p = screen.pixels();
		int w = RemoteScreen.WIDTH, h = RemoteScreen.HEIGHT;
		feed(ScreenEncoder.packets(ID, ScreenEncoder.HEADER, ScreenEncoder.header(mode, RemoteScreen.BACKGROUND, w, h)));
		assertEquals(w, app.screenWidth);
		assertEquals(mode, reader.colorMode);
		List<byte[]> full = ScreenEncoder.packets(ID, ScreenEncoder.FULL, ScreenEncoder.fullFrame(p, w, h, mode));
		// The full frame must span more than one packet so that reassembly of chunks is exercised.
		assertTrue(full.size() > 1);
		feed(full);
		// After the last chunk the reader is finished and has queued a packet starting with 60.
		assertTrue(reader.finished);
		assertEquals(60, ((Packet) sent.queue.getFirst()).data[0]);
		assertPicture(p, w, h, mode);

		Area clock = screen.drawClock(1, "12:00:01");
		feed(ScreenEncoder.packets(ID, ScreenEncoder.REGIONS, ScreenEncoder.regions(p, w, mode, "clock", List.of(clock))));
		assertPicture(p, w, h, mode);
		// Rows are sent once without and once with run-length coding, each after a different clock
		// text, so each frame carries a change.
		for (boolean runLength : new boolean[] { false, true }) {
			screen.drawClock(2, runLength ? "12:00:03" : "12:00:02");
			feed(ScreenEncoder.packets(ID, ScreenEncoder.ROWS, ScreenEncoder.rows(p, w, h, mode, 368, 32, runLength)));
			assertPicture(p, w, h, mode);
		}
		Area log = RemoteScreen.LOG;
		Area freed = screen.scrollLog("12:00:04 update");
		// The copy takes the log area minus its bottom 16 rows and moves it 16 rows lower, so only
		// the freed strip must then come as a region.
		feed(List.of(ScreenEncoder.scrollCopy(ID, log.x(), log.y(), log.x() + log.w(), log.y() + log.h() - 16, log.x(), log.y() + 16)));
		feed(ScreenEncoder.packets(ID, ScreenEncoder.REGIONS, ScreenEncoder.regions(p, w, mode, "log", List.of(freed))));
		assertPicture(p, w, h, mode);
		screen.drawClock(5, "12:00:05");
		// Tiles from a 4 by 4 grid over the whole screen.
		feed(ScreenEncoder.packets(ID, ScreenEncoder.TILES, ScreenEncoder.tiles(p, w, mode, ScreenEncoder.grid(w, h, 4, 4))));
		assertPicture(p, w, h, mode);

		// The cursor frame only moves the pointer box, whose position and height are checked
		// instead of pixels.
		feed(List.of(ScreenEncoder.cursorFrame(ID, RemoteScreen.POINTER)));
		assertEquals(RemoteScreen.POINTER.x(), app.frameX);
		assertEquals(RemoteScreen.POINTER.y(), app.frameY);
		assertEquals(RemoteScreen.POINTER.h(), app.frameHeight);
	}

	@Test
	public void paletteMode() throws Exception {
		everyFrameKind(0);
	}

	@Test
	public void rgb565Mode() throws Exception {
		everyFrameKind(1);
	}

	/** Runs longer than 255 and across rows, single pixels, and a region of 350 or more (its extra byte). */
	@Test
	public void runLengthAcrossRowsAndLargeRegions() throws Exception {
		setUp();
		// Seed 7 makes the picture the same on every run.
		Random random = new Random(7);
		int w = 500, h = 420, mode = 1;
		int[] p = new int[w * h];
		for (int i = 0; i < p.length;) {
			// About a quarter of the runs are up to 899 pixels, longer than 255 and able to cross
			// the 500-pixel rows; the rest are 1–3 pixels, and a run of 0 adds nothing.
			int run = random.nextInt(4) == 0 ? random.nextInt(900) : 1 + random.nextInt(3);
			// The mask 0xf8fcf8 keeps only the bits that RGB565 stores, leaving 5 red, 6 green and
			// 5 blue.
			int colour = 0xff000000 | random.nextInt(0x1000000) & 0xf8fcf8 | (random.nextInt(3) == 0 ? 0 : 0x400000);
			for (int k = 0; k < run && i < p.length; k++)
				p[i++] = colour;
		}
		feed(ScreenEncoder.packets(ID, ScreenEncoder.HEADER, ScreenEncoder.header(mode, 0xff123456, w, h)));
		feed(ScreenEncoder.packets(ID, ScreenEncoder.FULL, ScreenEncoder.fullFrame(p, w, h, mode)));
		for (int i = 0; i < p.length; i++)
			if (random.nextInt(3) == 0)
				p[i] = 0xff000000 | (i / 700) * 0x050301;
		// The two row frames take 1, 219 and 220, 200; these meet at 220 and end at 420, the
		// height.
		feed(ScreenEncoder.packets(ID, ScreenEncoder.ROWS, ScreenEncoder.rows(p, w, h, mode, 1, 219, true)));
		feed(ScreenEncoder.packets(ID, ScreenEncoder.ROWS, ScreenEncoder.rows(p, w, h, mode, 220, 200, false)));
		// The one-row region is followed by a 400x360 region of 144000 pixels.
		feed(ScreenEncoder.packets(ID, ScreenEncoder.REGIONS, ScreenEncoder.regions(p, w, mode, "r", List.of(new Area(0, 0, w, 1), new Area(10, 20, 400, 360)))));
		// One pixel in row 0 changes and that row is sent again, giving the single-pixel case.
		p[5] = 0xff00ff00;
		feed(ScreenEncoder.packets(ID, ScreenEncoder.REGIONS, ScreenEncoder.regions(p, w, mode, "r", List.of(new Area(0, 0, w, 1)))));
		assertPicture(p, w, h, mode);
	}
}
