package de.quaribex.iknix;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.BusDevice;
import stubs.WebStandIn;

/**
 * The app's start command (see README): launches IKnixActivity in its host, follows what it
 * opens, then writes the screen shown to target/start-screen.txt and a picture of it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		WebStandIn.start();
		BusDevice.start();
		Activity shown = new AppHost().launch(IKnixActivity.class);
		String screen = AppHost.screen(shown);
		Files.write(new File("target/start-screen.txt").toPath(), screen.getBytes(StandardCharsets.UTF_8));
		AppHost.screenshot(shown, new File("target/start.png"));
	}
}
