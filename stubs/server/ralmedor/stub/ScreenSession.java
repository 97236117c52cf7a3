// One viewer session on the remote computer: the screen header, one full first frame, the cursor frame,
// then one update a second that cycles through the update kinds, until stop().
package ralmedor.stub;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import ralmedor.stub.ScreenEncoder.Area;

class ScreenSession implements Runnable {
	static final long UPDATE_MS = 1000;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	final StubServer.Client client;
	final String remoteId;
	final int mode;
	final boolean tilesFirst;
	final RemoteScreen screen;
	private volatile boolean running = true;
	private final Thread thread;
	private int updates;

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
	void start() {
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
	void update(int n) {
		String time = now();
		Area clock = screen.drawClock(n, time);
		int[] p = screen.pixels();
		int w = RemoteScreen.WIDTH, h = RemoteScreen.HEIGHT;
		Area bar = RemoteScreen.STATUS_BAR;
		switch ((n - 1) % 4) {
			case 0 -> send(ScreenEncoder.REGIONS, ScreenEncoder.regions(p, w, mode, "clock", List.of(clock)),
					"update 124 region " + clock);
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
				send(ScreenEncoder.REGIONS, ScreenEncoder.regions(p, w, mode, "log", List.of(freed, clock)),
						"update 124 regions " + freed + "; " + clock);
			}
		}
	}

	/** Sends a payload in 122 packets and prints one line. */
	private void send(int kind, byte[] payload, String description) {
		List<byte[]> packets = ScreenEncoder.packets(remoteId, kind, payload);
		for (byte[] packet : packets)
			if (!client.send(packet)) {
				stop();
				return;
			}
		client.print("send 122 " + description + (packets.size() > 1 ? " (" + packets.size() + " chunks)" : ""));
	}

	private static String now() {
		return LocalTime.now().format(TIME);
	}
}
