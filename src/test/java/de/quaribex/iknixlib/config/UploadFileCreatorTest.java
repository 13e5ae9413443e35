/*
 * Fills the two templates through UploadFileCreator and checks the written cache files for lines
 * carrying the given values. The sonos list supplies both addresses and the five player ids, the
 * radio list the five stream addresses. Each file is read back as UTF-8 and searched for
 * substrings, so the rest of each template is not checked line by line.
 */
package de.quaribex.iknixlib.config;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 6, job 3: UploadFileCreator fills the asset templates 5zones.rules and openhab.cfg and
 * writes them to the cache directory.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFileCreatorTest {

	@Test
	public void writesTheRulesAndTheConfigurationWithTheirValues() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// bus device, this server, then the players of zones 1 to 5
		ArrayList<String> sonos = new ArrayList<>(List.of("192.168.1.20", "192.168.1.30",
				"RINCON_A1", "RINCON_B2", "RINCON_C3", "RINCON_D4", "RINCON_E5"));
		ArrayList<String> radio = new ArrayList<>(List.of("http://one.example/s", "http://two.example/s",
				"http://three.example/s", "http://four.example/s", "http://five.example/s"));
		UploadFileCreator creator = new UploadFileCreator(a);
		// Both writers report success as true; the files are then read from the activity's cache
		// directory.
		assertTrue(creator.writeRulesFile(sonos, radio));
		assertTrue(creator.writeConfigFile(sonos));

		String rules = read(new File(a.getCacheDir(), "5zones.rules"));
		// Players come from sonos indices 2 to 6, so player1 is the third entry and player5 the
		// seventh.
		assertContains(rules, "val String player1 = \"RINCON_A1\"");
		assertContains(rules, "val String player5 = \"RINCON_E5\"");
		// The five stations appear in list order inside one newArrayList call.
		assertContains(rules, "newArrayList(\"http://one.example/s\", \"http://two.example/s\", "
				+ "\"http://three.example/s\", \"http://four.example/s\", \"http://five.example/s\")");
		String config = read(new File(a.getCacheDir(), "openhab.cfg"));
		// The surrounding newlines make this match a whole line, with the pattern's percent signs
		// kept as written.
		assertContains(config, "\nlogging:pattern=%date{ISO8601} - %-25logger: %msg%n\n");
		// sonos index 0 fills knx:ip and index 1 knx:localIp.
		assertContains(config, "\nknx:ip=192.168.1.20\n");
		assertContains(config, "\nknx:localIp=192.168.1.30\n");
		assertContains(config, "\nsonos:zone1.udn=RINCON_A1\n");
		assertContains(config, "\nsonos:zone5.udn=RINCON_E5\n");
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void assertContains(String text, String part) {
		// The failure message carries the whole file, so a mismatch shows what was actually
		// written.
		assertTrue(part + " in\n" + text, text.contains(part));
	}
}
