package ralmedor.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in server and the app, then what the screen shows, printed and
 * written to target/screen.png. -Dstub=off starts the app with no server listening.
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
		System.out.println(driver.describe());
		driver.writePng("target/screen.png");
		System.out.println("picture: target/screen.png");
		driver.stop();
	}
}
