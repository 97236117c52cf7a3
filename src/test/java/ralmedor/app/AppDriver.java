package ralmedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralmedor.stub.StubServer;

/**
 * Runs the app under Robolectric the way the start command and the tests do: the settings point
 * at a stand-in server on loopback (or at a closed port), the user grants the phone-state
 * permission, and the main looper runs in step with real time. -Dstub.mode (0 8-bit, 1 16-bit
 * colour), -Dstub.limit (free-use seconds) and -Dstub.path (main, direct, relay) go to the stand-in.
 */
class AppDriver {
	StubServer server;
	int stubLimit = Integer.getInteger("stub.limit", 3600);
	/** The path of the stand-in's session packets: main, direct (UDP) or relay (-Dstub.path). */
	String stubPath = System.getProperty("stub.path", "main");
	ActivityController<Ralmedor> controller;
	Ralmedor app;

	/** Starts the stand-in server (unless withServer is false) and the app. */
	Ralmedor start(boolean withServer) throws Exception {
		int port = freePort();
		if (withServer) {
			server = new StubServer(port, "555444333", "1234", stubLimit, Integer.getInteger("stub.mode", 1), stubPath);
			server.start();
		}
		System.setProperty("ralmedor.server", "127.0.0.1:" + port);
		System.setProperty("ralmedor.serverKey", StubServer.PUBLIC_KEY);
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		controller = Robolectric.buildActivity(Ralmedor.class).setup();
		app = controller.get();
		return app;
	}

	/** Stops the stand-in and closes the app's connections, so that nothing of it runs on. */
	void stop() {
		if (server != null)
			server.stop();
		if (app != null && app.connector != null && app.connector.connectThread != null)
			app.connector.connectThread.disconnect();
		if (app != null && app.remoteClient != null)
			app.remoteClient.shutdown();
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Runs until the connect screen shows, with the app's own ID from the server. */
	boolean atConnectScreen() throws InterruptedException {
		return runUntil(() -> app.remoteNames != null && app.tabHost.getVisibility() == View.VISIBLE, 15000);
	}

	/** Connects from the connect screen to the stand-in's remote computer, until the session opens. */
	boolean connect() throws Exception {
		perform("type editText_id 555444333; type editText_parola 1234; click button_baglan");
		return runUntil(() -> app.stateCode == 10, 10000);
	}

	/** Runs the main looper, advancing its clock with real time, until done says so or ms pass. */
	boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** What the screen shows: the visible texts of the activity, then the dialog and toast on top. */
	String describe() {
		StringBuilder out = new StringBuilder("screen: tab " + app.tabHost.getCurrentTab() + "\n");
		describe(app.getWindow().getDecorView(), out);
		Dialog dialog = shownDialog();
		if (dialog != null) {
			out.append("dialog:\n");
			describe(dialog.getWindow().getDecorView(), out);
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (!view.isShown() || view.getHeight() == 0)
			return;
		if (view instanceof TextView) {
			String kind = view instanceof Button ? "button" : view instanceof android.widget.EditText ? "field" : "text";
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text.length() > 0 || hint != null)
				out.append("  ").append(kind).append(": ").append(text.length() > 0 ? text : "(" + hint + ")").append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), out);
	}

	/** Draws the activity and a shown dialog into one PNG. */
	void writePng(String path) throws Exception {
		View decor = app.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = shownDialog();
		if (dialog != null) {
			View dialogView = dialog.getWindow().getDecorView();
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		try (FileOutputStream file = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
	}

	/**
	 * Does what a user does, step by step (steps separated by ';'): "type VIEW TEXT", "click VIEW"
	 * (VIEW is a layout id such as button_baglan), "dialog positive|negative|neutral", "back",
	 * "wait MS", "item LIST N" (row N of a list), "choose N" (entry N of the dialog's list), "type
	 * dialog TEXT" (the dialog's text field), "operator LINE" (a request from the remote side), and on the remote screen "tap X Y", "drag X1 Y1 X2 Y2" (view pixels), "keys TEXT"
	 * (typed on a hardware keyboard), "key CODE" (one Android key pressed and released),
	 * "text TEXT" (text that arrives at once); after each step the main looper runs for a while.
	 */
	void perform(String script) throws Exception {
		for (String step : script.split(";")) {
			String[] words = step.trim().split(" ", 3);
			switch (words[0]) {
			case "type":
				((TextView) (words[1].equals("dialog") ? find(shownDialog().getWindow().getDecorView(), EditText.class) : view(words[1])))
						.setText(words.length > 2 ? words[2] : "");
				break;
			case "item":
				ListView list = (ListView) view(words[1]);
				int position = Integer.parseInt(words[2]);
				list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
				break;
			case "operator":
				server.operator(step.trim().substring(9));
				break;
			case "choose":
				alert().getListView().performItemClick(null, Integer.parseInt(words[1]), 0);
				break;
			case "click":
				view(words[1]).performClick();
				break;
			case "dialog":
				alert().getButton(words[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE
						: words[1].equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
				break;
			case "back":
				app.onBackPressed();
				break;
			case "wait":
				runUntil(() -> false, Long.parseLong(words[1]));
				break;
			case "tap":
			case "drag":
				String[] at = step.trim().substring(5).split(" ");
				float x = Float.parseFloat(at[0]), y = Float.parseFloat(at[1]);
				touch(MotionEvent.ACTION_DOWN, x, y);
				if (words[0].equals("drag"))
					for (int i = 1; i <= 10; i++)
						touch(MotionEvent.ACTION_MOVE, x + (Float.parseFloat(at[2]) - x) * i / 10, y + (Float.parseFloat(at[3]) - y) * i / 10);
				touch(MotionEvent.ACTION_UP, 0, 0);
				break;
			case "keys":
				// as a hardware keyboard types them: a shifted character comes inside a Shift press
				for (char c : step.trim().substring(5).toCharArray()) {
					KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] { c });
					boolean shifted = events[0].isShiftPressed();
					if (shifted)
						app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
					for (KeyEvent event : events)
						app.dispatchKeyEvent(event);
					if (shifted)
						app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
				}
				break;
			case "key":
				int code = Integer.parseInt(words[1]);
				app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "text":
				app.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), step.trim().substring(5), 0, 0));
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			runUntil(() -> false, 300);
		}
	}

	private MotionEvent last;

	/** One touch event on the remote screen; an up ends at the last position. */
	void touch(int action, float x, float y) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_UP) {
			x = last.getX();
			y = last.getY();
		}
		last = MotionEvent.obtain(now, now, action, x, y, 0);
		app.remoteScreen.dispatchTouchEvent(last);
		runUntil(() -> false, 20);
	}

	static View find(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	View view(String name) {
		return app.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	/** The shown dialog when it asks something (not a wait). */
	static AlertDialog alert() {
		Dialog dialog = shownDialog();
		return dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog) ? (AlertDialog) dialog : null;
	}
}
