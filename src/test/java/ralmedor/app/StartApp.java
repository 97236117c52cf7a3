package ralmedor.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in server and the app, then what the screen shows, printed and
 * written to target/screen.png. -Dstub=off starts the app with no server listening; -Ddo="steps"
 * then does what a user does (AppDriver.perform), e.g. -Ddo="type editText_id 555444333;
 * type editText_parola 1234; click button_baglan; wait 3000".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppDriver driver = new AppDriver();
		Ralmedor app = driver.start(!"off".equals(System.getProperty("stub")));
		driver.runUntil(() -> app.remoteNames != null || AppDriver.alert() != null, 15000);
		driver.runUntil(() -> false, 500);
		if (app.remoteNames != null)
			System.out.println("own ID from the server (not on the screen): " + app.remoteNames[0]);
		if (System.getProperty("do") != null)
			driver.perform(System.getProperty("do"));
		System.out.println(driver.describe());
		driver.writePng("target/screen.png");
		System.out.println("picture: target/screen.png");
		driver.stop();
	}
}
