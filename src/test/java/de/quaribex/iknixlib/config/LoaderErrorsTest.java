package de.quaribex.iknixlib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.quaribex.iknixlib.IKnixOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.WebStandIn;

/**
 * Issue 3: the loaders' error paths, each ending in loadError with the server's text.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderErrorsTest {

	@Before
	public void startStandIn() {
		WebStandIn.start();
	}

	private static LoaderActivity delegate() {
		return Robolectric.buildActivity(LoaderActivity.class).setup().get();
	}

	private static void assertError(String expected, LoaderActivity a) throws InterruptedException {
		// Fails if neither an error nor completion arrives within await's 10 s.
		assertTrue(LoaderActivity.await(a::ended));
		assertEquals(expected, a.error);
		assertFalse(a.complete);
		// An error must come without any item having been delivered first.
		assertTrue(a.profiles.isEmpty() && a.projects.isEmpty());
	}

	@Test
	public void unknownKey() throws Exception {
		LoaderActivity profile = delegate();
		new ProfileLoader(profile, "en").download(101, "NOSUCHKEY");
		assertError("Unknown key", profile);
	}

	@Test
	public void successZeroWithErrorInfo() throws Exception {
		LoaderActivity projects = delegate();
		IKnixOptions.setUserName("meier");
		IKnixOptions.setPassword("wrong");
		new ProjectListLoader(projects, "en").download();
		assertError("Wrong user name or password", projects);
		LoaderActivity weather = delegate();
		new WeatherLoader(weather, "en").download("XXXX0000");
		assertError("Invalid location provided", weather);
	}

	@Test
	public void serverNotReachable() throws Exception {
		// Stopped so that the downloads cannot reach it; the finally block restarts it even when
		// an assertion fails.
		WebStandIn.stop();
		try {
			LoaderActivity list = delegate();
			new ProfileListLoader(list, "en").download("MEIER2026");
			assertTrue(LoaderActivity.await(list::ended));
			// Only non-null: the text here comes from the failed connection, not from the server.
			assertNotNull(list.error);
			assertFalse(list.complete);
			LoaderActivity forecast = delegate();
			new ForecastLoader(forecast, "en").download("2950159");
			assertTrue(LoaderActivity.await(forecast::ended));
			assertNotNull(forecast.error);
			assertFalse(forecast.complete);
		} finally {
			WebStandIn.start();
		}
	}
}
