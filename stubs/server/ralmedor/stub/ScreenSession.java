// One viewer session on the remote computer: the screen header, one full first frame, the cursor frame,
// then one update a second that cycles through the update kinds, until stop(). The client's input (pointer,
// clicks, keys) changes the screen and goes back as 124 updates; so do the session menu's quality (119 and
// the whole picture again), remote cursor (123 around the pointer) and description (the title bar). The
// update thread and the client's reader thread both draw: whatever draws, encodes and sends holds this
// session's lock.
package ralmedor.stub;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ralmedor.stub.ScreenEncoder.Area;

class ScreenSession implements Runnable {
	static final long UPDATE_MS = 1000;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	static final int SHIFT = 1, ALT = 2, CTRL = 4;
	/** Key 112's modifier code 0-7 as bits: none, shift, alt, ctrl, ctrl+shift, ctrl+alt, shift+alt, all. */
	private static final int[] MODIFIERS = { 0, SHIFT, ALT, CTRL, CTRL | SHIFT, CTRL | ALT, SHIFT | ALT, 7 };

	final StubServer.Client client;
	final String remoteId;
	private int mode; // changed by the quality setting (157)
	private boolean cursorShown; // 169: a cursor frame follows the pointer
	final boolean tilesFirst;
	final RemoteScreen screen;
	private volatile boolean running = true;
	private final Thread thread;
	private int updates;
	private int held; // the modifier keys 16, 17, 18 down without up, as bits
	private String typed = "";

	/** mode: 0 palette, 1 RGB565; tilesFirst: the first frame as -2 tiles instead of 36. */
	ScreenSession(StubServer.Client client, String remoteId, int mode, boolean tilesFirst) {
		this.client = client;
		this.remoteId = remoteId;
		this.mode = mode;
		this.tilesFirst = tilesFirst;
		screen = new RemoteScreen(remoteId);
		thread = new Thread(this, "stub-screen-" + client.number);
		thread.setDaemon(true);
	}

	/** Sends the header and the first frame, then starts the updates. */
	synchronized void start() {
		int w = RemoteScreen.WIDTH, h = RemoteScreen.HEIGHT;
		send(ScreenEncoder.HEADER, ScreenEncoder.header(mode, RemoteScreen.BACKGROUND, w, h),
				"header " + w + "x" + h + " mode " + mode);
		screen.drawClock(0, now());
		if (tilesFirst) {
			List<Area> tiles = ScreenEncoder.grid(w, h, 4, 4);
			send(ScreenEncoder.TILES, ScreenEncoder.tiles(screen.pixels(), w, mode, tiles),
					"frame -2 tiles " + tiles.size());
		} else
			send(ScreenEncoder.FULL, ScreenEncoder.fullFrame(screen.pixels(), w, h, mode), "frame 36 full");
		client.send(ScreenEncoder.cursorFrame(remoteId, RemoteScreen.POINTER), "123 cursor frame " + RemoteScreen.POINTER);
		thread.start();
	}

	void stop() {
		running = false;
		thread.interrupt();
	}

	@Override
	public void run() {
		try {
			while (running) {
				Thread.sleep(UPDATE_MS);
				if (running)
					update(++updates);
			}
		} catch (InterruptedException e) {
		}
	}

	/** Update n: 1 region, 2 plain rows, 3 scroll copy plus regions, 4 run-length rows, and again. */
	synchronized void update(int n) {
		String time = now();
		Area clock = screen.drawClock(n, time);
		int[] p = screen.pixels();
		int w = RemoteScreen.WIDTH, h = RemoteScreen.HEIGHT;
		Area bar = RemoteScreen.STATUS_BAR;
		switch ((n - 1) % 4) {
			case 0 -> sendRegions("clock", List.of(clock));
			case 1, 3 -> {
				boolean rle = (n - 1) % 4 == 3;
				send(ScreenEncoder.ROWS, ScreenEncoder.rows(p, w, h, mode, bar.y(), bar.h(), rle),
						"update 114 rows " + bar.y() + "+" + bar.h() + (rle ? " run-length" : " plain"));
			}
			default -> {
				Area log = RemoteScreen.LOG;
				Area freed = screen.scrollLog(time + " update " + n);
				int line = RemoteScreen.LINE;
				client.send(ScreenEncoder.scrollCopy(remoteId, log.x(), log.y(), log.x() + log.w(),
						log.y() + log.h() - line, log.x(), log.y() + line),
						"126 scroll copy " + log.x() + "," + (log.y() + line) + " " + log.w() + "x" + (log.h() - line)
								+ " to " + log.x() + "," + log.y());
				List<Area> areas = new ArrayList<>(List.of(freed, clock));
				Area pointer = screen.pointerScrolled(); // the client's copy moved the arrow too
				if (pointer != null)
					areas.add(pointer);
				sendRegions("log", areas);
				cursorFrame(); // the client hides the cursor frame on 126
			}
		}
	}

	// ---- input (from the client's reader thread) ----------------------------------------------

	/** 140: the pointer's tip moves to x,y. */
	synchronized void move(int x, int y) {
		List<Area> changed = screen.movePointer(x, y);
		if (!changed.isEmpty()) {
			sendRegions("pointer", changed);
			cursorFrame();
		}
	}

	/** 157: the colour mode (0 palette, 1 RGB565); 119 says so, then the whole picture goes again in it. */
	synchronized void setMode(int newMode) {
		mode = newMode;
		client.send(new StubServer.Writer(119).u8(mode).str0(remoteId).u16(0).bytes(), "119 colour mode " + mode);
		// blocks under 350 px a side, so 124 uses its plain form
		sendRegions("quality", ScreenEncoder.grid(RemoteScreen.WIDTH, RemoteScreen.HEIGHT, 2, 2));
		cursorFrame(); // the client hides the cursor frame on 119
	}

	/** 169: while on, a 123 cursor frame around the pointer, now and after each move. */
	synchronized void showCursor(boolean on) {
		cursorShown = on;
		cursorFrame();
	}

	/** 67: the description in the title bar. */
	synchronized void describe(String text) {
		sendRegions("description", List.of(screen.drawTitle(text)));
	}

	private void cursorFrame() {
		if (cursorShown)
			client.send(ScreenEncoder.cursorFrame(remoteId, screen.pointer()), "123 cursor frame " + screen.pointer());
	}

	/** 113 button down: a mark at x,y (button 0 left, 1 middle, 2 right; none for the wheel). */
	synchronized void click(int button, int x, int y) {
		Area mark = screen.mark(button, x, y);
		if (mark != null)
			sendRegions("click", List.of(mark));
	}

	/**
	 * 112: keeps which of shift/ctrl/alt (16, 17, 18) are held; a key down of a letter, digit or space
	 * types into the typed line (capital with shift, nothing with ctrl or alt), 8 deletes, 13 clears,
	 * ctrl+V (86) pastes the clipboard.
	 */
	synchronized void key(int code, boolean down, int modifiers, String clipboard) {
		int bit = code == 16 ? SHIFT : code == 17 ? CTRL : code == 18 ? ALT : 0;
		held = down ? held | bit : held & ~bit;
		if (!down || bit != 0)
			return;
		int mods = held | MODIFIERS[modifiers & 7];
		String before = typed;
		if (code == 86 && (mods & CTRL) != 0)
			typed += clipboard;
		else if (code == 8)
			typed = typed.substring(0, Math.max(0, typed.length() - 1));
		else if (code == 13)
			typed = "";
		else if ((mods & (CTRL | ALT)) == 0 && (code >= 65 && code <= 90 || code >= 48 && code <= 57 || code == 32))
			typed += (char) (code >= 65 && (mods & SHIFT) == 0 ? code + 32 : code);
		if (!typed.equals(before))
			sendRegions("typed", List.of(screen.drawTyped(typed)));
	}

	/** Sends areas of the picture as one 124 update: "update 124 region(s) <areas> (<what>)". */
	private void sendRegions(String what, List<Area> areas) {
		send(ScreenEncoder.REGIONS, ScreenEncoder.regions(screen.pixels(), RemoteScreen.WIDTH, mode, what, areas),
				"update 124 region" + (areas.size() > 1 ? "s " : " ")
						+ areas.stream().map(Area::toString).collect(Collectors.joining("; ")) + " (" + what + ")");
	}

	/** Sends a payload in 122 packets and prints one line. */
	private void send(int kind, byte[] payload, String description) {
		List<byte[]> packets = ScreenEncoder.packets(remoteId, kind, payload, client.chunk());
		for (byte[] packet : packets)
			if (!client.send(packet)) {
				stop();
				return;
			}
		client.say(client.via(packets.get(0)) + "send 122 " + description + (packets.size() > 1 ? " (" + packets.size() + " chunks)" : ""));
	}

	private static String now() {
		return LocalTime.now().format(TIME);
	}
}
