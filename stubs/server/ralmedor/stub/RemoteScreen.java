// The remote computer's screen: a picture the stub draws itself (textured desktop, title bar, shapes, an event
// log that scrolls, a typed-line window, click marks, a status bar with a counter and clock) and a pointer
// arrow on top that moves. Colours are kept as ARGB; ScreenEncoder converts them per colour mode. Not
// thread-safe: ScreenSession draws and encodes it under its own lock.
package ralmedor.stub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import ralmedor.stub.ScreenEncoder.Area;

public class RemoteScreen {
	public static final int WIDTH = 640, HEIGHT = 400;
	public static final int BACKGROUND = 0xff008284; // teal desktop
	static final int SPECKLE = 0xff009a9c; // its texture, so a full frame spans several 122 chunks
	static final int LINE = 16; // log line height
	/** The log's text area, which scrolls up one line per new entry. */
	public static final Area LOG = new Area(372, 76, 240, 240);
	/** The title bar (full width). */
	public static final Area TITLE = new Area(0, 0, WIDTH, 26);
	/** The status bar (full width), and the counter and clock inside it. */
	public static final Area STATUS_BAR = new Area(0, 368, WIDTH, 32);
	public static final Area CLOCK = new Area(420, 372, 212, 24);
	/** Where the remote pointer is drawn first (the cursor frame); the arrow's tip is its top-left corner. */
	public static final Area POINTER = new Area(250, 190, 16, 16);
	/** The typed line: the text field of a window that shows "typed: " and the keys typed into it. */
	public static final Area TYPED = new Area(12, 338, 340, 24);
	/** Click marks: a MARK x MARK square centred on the click, one colour per button (left, middle, right). */
	public static final int MARK = 7, LEFT_MARK = 0xffff0000, MIDDLE_MARK = 0xff00ff00, RIGHT_MARK = 0xff0000ff;
	static final Area SCREEN = new Area(0, 0, WIDTH, HEIGHT);

	final String remoteId;
	private final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
	private final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	private final Graphics2D g = image.createGraphics();
	private int pointerX = POINTER.x(), pointerY = POINTER.y();
	private boolean pointerShown;
	private final int[] underPointer = new int[POINTER.w() * POINTER.h()];

	public RemoteScreen(String remoteId) {
		this.remoteId = remoteId;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		drawDesktop();
		pointer(true);
	}

	/** The picture, row by row, WIDTH pixels a row (RGB; the top byte is not used). */
	public int[] pixels() {
		return pixels;
	}

	public BufferedImage image() {
		return image;
	}

	private void drawDesktop() {
		fill(new Area(0, 0, WIDTH, HEIGHT), BACKGROUND);
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++)
			if (random.nextInt(4) == 0)
				pixels[i] = SPECKLE;
		drawTitle("stand-in remote computer");
		// shapes
		g.setColor(new Color(0xce0000));
		g.fillOval(40, 60, 110, 110);
		g.setColor(new Color(0xffff00));
		g.fillRect(170, 70, 150, 90);
		g.setColor(new Color(0x00ce00));
		g.fillPolygon(new int[] { 60, 160, 10 }, new int[] { 200, 330, 330 }, 3);
		g.setColor(new Color(0xffffff));
		g.setStroke(new BasicStroke(3));
		g.drawRect(190, 200, 130, 110);
		g.setColor(new Color(0xd60094));
		g.fillRect(205, 215, 100, 80);
		// the typed-line window
		fill(new Area(TYPED.x() - 4, TYPED.y() - 4, TYPED.w() + 8, TYPED.h() + 8), 0xffc6c3c6);
		drawTyped("");
		// the log window
		fill(new Area(LOG.x() - 8, LOG.y() - 28, LOG.w() + 16, LOG.h() + 36), 0xffc6c3c6);
		fill(new Area(LOG.x() - 6, LOG.y() - 26, LOG.w() + 12, 18), 0xff000084);
		text("events", LOG.x(), LOG.y() - 12, 0xffffffff, 12, true);
		fill(LOG, 0xffffffff);
		// the status bar
		fill(STATUS_BAR, 0xffc6c3c6);
		fill(new Area(4, STATUS_BAR.y() + 4, 64, 24), 0xff008200);
		text("start", 14, STATUS_BAR.y() + 21, 0xffffffff, 13, true);
		drawClock(0, "00:00:00");
	}

	/** Redraws the title bar: the ID and a description; returns TITLE. */
	public Area drawTitle(String description) {
		return underPointer(() -> {
			fill(TITLE, 0xff000084);
			text(remoteId + " - " + description, 8, 18, 0xffffffff, 14, true);
			return TITLE;
		});
	}

	/** Redraws the counter and clock; returns their area. */
	public Area drawClock(int counter, String time) {
		return underPointer(() -> {
			fill(CLOCK, 0xff000000);
			text("update " + counter, CLOCK.x() + 8, CLOCK.y() + 17, 0xff31ff00, 13, true);
			text(time, CLOCK.x() + 130, CLOCK.y() + 17, 0xffffff00, 13, true);
			return CLOCK;
		});
	}

	/** Redraws the typed line (its tail when long); returns TYPED. */
	public Area drawTyped(String typed) {
		String shown = typed.substring(Math.max(0, typed.length() - 34));
		return underPointer(() -> {
			fill(TYPED, 0xffffffff);
			text("typed: " + shown, TYPED.x() + 4, TYPED.y() + 17, 0xff000000, 12, false);
			return TYPED;
		});
	}

	/** A click mark centred on x,y for button 0 (left), 1 (middle) or 2 (right); returns its area, null for others. */
	public Area mark(int button, int x, int y) {
		Area a = clip(new Area(x - MARK / 2, y - MARK / 2, MARK, MARK), SCREEN);
		if (button < 0 || button > 2 || a == null)
			return null;
		return underPointer(() -> {
			fill(a, new int[] { LEFT_MARK, MIDDLE_MARK, RIGHT_MARK }[button]);
			return a;
		});
	}

	/** The pointer's area now (clipped to the screen). */
	public Area pointer() {
		return clip(new Area(pointerX, pointerY, POINTER.w(), POINTER.h()), SCREEN);
	}

	/** Moves the pointer's tip to x,y (kept on the screen); returns its old and new areas, none when it stays. */
	public List<Area> movePointer(int x, int y) {
		x = Math.max(0, Math.min(WIDTH - 1, x));
		y = Math.max(0, Math.min(HEIGHT - 1, y));
		if (x == pointerX && y == pointerY)
			return List.of();
		Area old = pointer();
		pointer(false);
		pointerX = x;
		pointerY = y;
		pointer(true);
		return List.of(old, pointer());
	}

	/** After scrollLog: the area where the client's copy of the log moved or covered the pointer, else null. */
	public Area pointerScrolled() {
		Area p = pointer();
		return clip(new Area(p.x(), p.y() - LINE, p.w(), p.h() + LINE), LOG);
	}

	/** The part of a inside bounds, null when they don't overlap. */
	static Area clip(Area a, Area bounds) {
		Rectangle r = new Rectangle(a.x(), a.y(), a.w(), a.h())
				.intersection(new Rectangle(bounds.x(), bounds.y(), bounds.w(), bounds.h()));
		return r.isEmpty() ? null : new Area(r.x, r.y, r.width, r.height);
	}

	/** Runs a drawing with the pointer lifted off the picture, then puts it back on top if it was there. */
	private <T> T underPointer(Supplier<T> draw) {
		boolean shown = pointerShown;
		pointer(false);
		T result = draw.get();
		pointer(shown);
		return result;
	}

	/** Shows the arrow (saving the pixels under it) or hides it (restoring them). */
	private void pointer(boolean show) {
		if (show == pointerShown)
			return;
		pointerShown = show;
		Area a = pointer();
		for (int row = 0; row < a.h(); row++) {
			int at = (a.y() + row) * WIDTH + a.x(), under = row * POINTER.w();
			if (show)
				System.arraycopy(pixels, at, underPointer, under, a.w());
			else
				System.arraycopy(underPointer, under, pixels, at, a.w());
		}
		if (show) {
			g.setColor(Color.white);
			g.fillPolygon(new int[] { pointerX, pointerX + 11, pointerX + 5, pointerX },
					new int[] { pointerY, pointerY + 11, pointerY + 11, pointerY + 15 }, 4);
		}
	}

	/**
	 * Scrolls the log up one line the way the client's 126 copy does (the rows below the first line
	 * move up LINE pixels), then writes the line in the freed bottom strip, which it returns.
	 */
	public Area scrollLog(String line) {
		return underPointer(() -> {
			for (int row = LOG.y(); row < LOG.y() + LOG.h() - LINE; row++)
				System.arraycopy(pixels, (row + LINE) * WIDTH + LOG.x(), pixels, row * WIDTH + LOG.x(), LOG.w());
			Area freed = new Area(LOG.x(), LOG.y() + LOG.h() - LINE, LOG.w(), LINE);
			fill(freed, 0xffffffff);
			text(line, freed.x() + 4, freed.y() + 12, 0xff000084, 12, false);
			return freed;
		});
	}

	private void fill(Area a, int argb) {
		g.setColor(new Color(argb));
		g.fillRect(a.x(), a.y(), a.w(), a.h());
	}

	private void text(String s, int x, int y, int argb, int size, boolean bold) {
		g.setColor(new Color(argb));
		g.setFont(new Font(Font.MONOSPACED, bold ? Font.BOLD : Font.PLAIN, size));
		try {
			g.drawString(s, x, y);
		} catch (Error e) { // no fonts on this machine: the picture goes without text
		}
	}
}
