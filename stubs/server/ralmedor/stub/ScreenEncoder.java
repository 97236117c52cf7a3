// The screen packets the client decodes in ServerConnection.handlePacket, built as packet plaintexts
// (command byte first). Pictures are ARGB int arrays, row by row, `stride` pixels a row; colour mode
// 0 sends palette indexes (nearest of ralmedor.app.ColorPalette), mode 1 RGB565 values.
package ralmedor.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

import ralmedor.app.ColorPalette;

public final class ScreenEncoder {
	/** Payload kinds (stateB of 122). */
	public static final int HEADER = -3, TILES = -2, FULL = 36, REGIONS = 124, ROWS = 114;
	/** Largest chunk of one 122 packet, so a frame stays well under 64 KB. */
	public static final int CHUNK = 16000;

	private static final Map<Integer, Integer> NEAREST = new ConcurrentHashMap<>();

	/** The client's 256 colours, loaded on first use (mode 1 needs no app class). */
	private static final class Palette {
		static final int[] ARGB = new int[256];

		static {
			new ColorPalette(ARGB);
		}
	}

	private ScreenEncoder() {
	}

	/** A rectangle of the screen. */
	public record Area(int x, int y, int w, int h) {
		@Override
		public String toString() {
			return x + "," + y + " " + w + "x" + h;
		}
	}

	// ---- colours ------------------------------------------------------------------------------

	public static int rgb565(int argb) {
		return (argb >> 8 & 0xf800) | (argb >> 5 & 0x07e0) | (argb >> 3 & 0x001f);
	}

	/** Index of the nearest palette colour (squared RGB distance, lowest index on ties). */
	public static int paletteIndex(int argb) {
		return NEAREST.computeIfAbsent(argb & 0xffffff, rgb -> {
			int[] palette = Palette.ARGB;
			int best = 0;
			long bestDistance = Long.MAX_VALUE;
			for (int i = 0; i < 256; i++) {
				int dr = (rgb >> 16 & 0xff) - (palette[i] >> 16 & 0xff);
				int dg = (rgb >> 8 & 0xff) - (palette[i] >> 8 & 0xff);
				int db = (rgb & 0xff) - (palette[i] & 0xff);
				long d = (long) dr * dr + dg * dg + db * db;
				if (d < bestDistance) {
					bestDistance = d;
					best = i;
				}
			}
			return best;
		});
	}

	/** The value sent for one pixel: palette index (mode 0) or RGB565 (mode 1). */
	public static int pixel(int argb, int mode) {
		return mode == 0 ? paletteIndex(argb) : rgb565(argb);
	}

	/** The client's palette (ARGB), a copy. */
	public static int[] palette() {
		return Palette.ARGB.clone();
	}

	// ---- pixel data ---------------------------------------------------------------------------

	/** drawPixels' block: a leading 0, then the rows bottom-up, 1 (mode 0) or 2 bytes (mode 1) a pixel. */
	public static byte[] pixelBlock(int[] argb, int stride, Area a, int mode) {
		int size = mode == 0 ? 1 : 2;
		byte[] out = new byte[1 + a.w * a.h * size];
		int k = 1;
		for (int row = a.y + a.h - 1; row >= a.y; row--)
			for (int col = a.x; col < a.x + a.w; col++) {
				int v = pixel(argb[row * stride + col], mode);
				if (size == 2)
					out[k++] = (byte) (v >> 8);
				out[k++] = (byte) v;
			}
		return out;
	}

	/** decodeRows' form of full-width rows: [1][colourCount][colours] then the pixels top row first, runs after listed colours. */
	public static byte[] runLength(int[] argb, int stride, int startRow, int rows, int mode) {
		int n = stride * rows;
		int[] v = new int[n];
		for (int i = 0; i < n; i++)
			v[i] = pixel(argb[startRow * stride + i], mode);
		// list the colours whose runs average at least 2 pixels, most pixels first, at most 255
		Map<Integer, int[]> stats = new HashMap<>(); // colour -> {pixels, runs}
		for (int i = 0; i < n; i++) {
			int[] s = stats.computeIfAbsent(v[i], c -> new int[2]);
			s[0]++;
			if (i == 0 || v[i - 1] != v[i])
				s[1]++;
		}
		List<Integer> listed = new ArrayList<>();
		stats.entrySet().stream().filter(e -> e.getValue()[0] >= 2 * e.getValue()[1])
				.sorted((p, q) -> q.getValue()[0] - p.getValue()[0]).limit(255).forEach(e -> listed.add(e.getKey()));
		StubServer.Writer w = new StubServer.Writer().u8(1).u8(listed.size());
		for (int c : listed)
			value(w, c, mode);
		Set<Integer> runs = new HashSet<>(listed);
		for (int i = 0; i < n;) {
			value(w, v[i], mode);
			if (runs.contains(v[i])) {
				int run = 1;
				while (run < 255 && i + run < n && v[i + run] == v[i])
					run++;
				w.u8(run);
				i += run;
			} else
				i++;
		}
		return w.bytes();
	}

	private static void value(StubServer.Writer w, int v, int mode) {
		if (mode == 0)
			w.u8(v);
		else
			w.u16(v);
	}

	/** zlib-compressed: [int compressedLength + 4][int raw length][compressed bytes]. */
	public static byte[] compress(byte[] raw) {
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buffer = new byte[raw.length / 2 + 64];
		int length = 0;
		while (!deflater.finished()) {
			if (length == buffer.length)
				buffer = Arrays.copyOf(buffer, buffer.length * 2);
			length += deflater.deflate(buffer, length, buffer.length - length);
		}
		deflater.end();
		return new StubServer.Writer().i32(length + 4).i32(raw.length).raw(Arrays.copyOf(buffer, length)).bytes();
	}

	// ---- payloads (the bytes a 122 packet sequence carries) -----------------------------------

	/** -3: [mode][short background][short w][short h][holdFlag 1][lockMode 0][0 x5][userCount 0]. */
	public static byte[] header(int mode, int backgroundArgb, int width, int height) {
		return new StubServer.Writer().u8(mode).u16(pixel(backgroundArgb, mode)).u16(width).u16(height)
				.u8(1).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).bytes();
	}

	/** 36: [frameType 0][compressed pixel block of the whole screen]. */
	public static byte[] fullFrame(int[] argb, int width, int height, int mode) {
		return new StubServer.Writer().u8(0).raw(compress(pixelBlock(argb, width, new Area(0, 0, width, height), mode)))
				.bytes();
	}

	/** -2: compressed [int count] then per tile [short x][short y][short w][short h][type 0][compressed block]. */
	public static byte[] tiles(int[] argb, int stride, int mode, List<Area> tiles) {
		StubServer.Writer inner = new StubServer.Writer().i32(tiles.size());
		for (Area a : tiles)
			inner.u16(a.x).u16(a.y).u16(a.w).u16(a.h).u8(0).raw(compress(pixelBlock(argb, stride, a, mode)));
		return compress(inner.bytes());
	}

	/** The screen cut into cols x rows tiles (the last ones take the remainder). */
	public static List<Area> grid(int width, int height, int cols, int rows) {
		List<Area> out = new ArrayList<>();
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				int x = width * c / cols, y = height * r / rows;
				out.add(new Area(x, y, width * (c + 1) / cols - x, height * (r + 1) / rows - y));
			}
		return out;
	}

	/** 124: [short count] per region [short x][short y][short w][short h][str0 text][0]([0] if both sides >= 350)[type 0][compressed block]. */
	public static byte[] regions(int[] argb, int stride, int mode, String text, List<Area> areas) {
		StubServer.Writer w = new StubServer.Writer().u16(areas.size());
		for (Area a : areas) {
			w.u16(a.x).u16(a.y).u16(a.w).u16(a.h).str0(text).u8(0);
			if (a.w >= 350 && a.h >= 350)
				w.u8(0); // the plain form, not the nested one
			w.u8(0).raw(compress(pixelBlock(argb, stride, a, mode)));
		}
		return w.bytes();
	}

	/** 114: [short width][short height][short rows][short startRow][compressed: flag 0 pixel block, or flag 1 run-length]. */
	public static byte[] rows(int[] argb, int width, int height, int mode, int startRow, int rows, boolean runLength) {
		byte[] body = runLength ? runLength(argb, width, startRow, rows, mode)
				: pixelBlock(argb, width, new Area(0, startRow, width, rows), mode);
		return new StubServer.Writer().u16(width).u16(height).u16(rows).u16(startRow).raw(compress(body)).bytes();
	}

	// ---- packets ------------------------------------------------------------------------------

	/**
	 * 122 packets carrying one payload: [122][str0 id][stateA][stateB=kind][short length][int total if
	 * stateA 2][chunk]. One chunk: stateA 1; more: 2 (first, with the total), 0 (middle), 1 (last).
	 */
	public static List<byte[]> packets(String remoteId, int kind, byte[] payload) {
		return packets(remoteId, kind, payload, CHUNK);
	}

	/** As packets(remoteId, kind, payload), chunk bytes a packet at most. */
	public static List<byte[]> packets(String remoteId, int kind, byte[] payload, int chunk) {
		List<byte[]> out = new ArrayList<>();
		int offset = 0;
		do {
			int n = Math.min(chunk, payload.length - offset);
			int stateA = offset + n == payload.length ? 1 : offset == 0 ? 2 : 0;
			StubServer.Writer w = new StubServer.Writer(122).str0(remoteId).u8(stateA).u8(kind).u16(n);
			if (stateA == 2)
				w.i32(payload.length);
			out.add(w.raw(Arrays.copyOfRange(payload, offset, offset + n)).bytes());
			offset += n;
		} while (offset < payload.length);
		return out;
	}

	/** 126: the client copies the pixels at (fromX, fromY) to the rectangle (toX, toY)-(toRight, toBottom). */
	public static byte[] scrollCopy(String remoteId, int toX, int toY, int toRight, int toBottom, int fromX, int fromY) {
		return new StubServer.Writer(126).str0(remoteId).i32(toX).i32(toY).i32(toRight).i32(toBottom).i32(fromX)
				.i32(fromY).bytes();
	}

	/** 123: the cursor frame rectangle. */
	public static byte[] cursorFrame(String remoteId, Area a) {
		return new StubServer.Writer(123).str0(remoteId).i32(a.x).i32(a.y).i32(a.w).i32(a.h).bytes();
	}

	/** 158: login accepted. */
	public static byte[] loginOk(String remoteId, String sessionTag, int colorMode, String pendingText, String userName) {
		return new StubServer.Writer(158).i32(0).str0(remoteId).str0(sessionTag).u8(colorMode).u8(0).str0(pendingText)
				.str0(userName).bytes();
	}

	/** 106: login refused; type 1 = ID not found, 3 = wrong password. */
	public static byte[] loginError(int type, String remoteId) {
		return new StubServer.Writer(106).u8(type).str0(remoteId).bytes();
	}

	/** 250: the free-use limit in seconds. */
	public static byte[] usageLimit(int seconds) {
		return new StubServer.Writer(250).i32(seconds).bytes();
	}
}
