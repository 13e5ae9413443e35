package de.quaribex.iknixlib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.quaribex.iknixlib.IKnixOptions;

import org.junit.After;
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

	@After
	public void startStandIn() {
		WebStandIn.start();
	}

	private static LoaderActivity delegate() {
		return Robolectric.buildActivity(LoaderActivity.class).setup().get();
	}

	private static void assertError(String expected, LoaderActivity a) throws InterruptedException {
		assertTrue(LoaderActivity.await(a::ended));
		assertEquals(expected, a.error);
		assertFalse(a.complete);
		assertTrue(a.profiles.isEmpty() && a.projects.isEmpty());
	}

	@Test
	public void unknownKey() throws Exception {
		WebStandIn.start();
		LoaderActivity list = delegate();
		new ProfileListLoader(list, "en").download("NOSUCHKEY");
		assertError("Unknown key", list);
		LoaderActivity profile = delegate();
		new ProfileLoader(profile, "en").download(101, "NOSUCHKEY");
		assertError("Unknown key", profile);
	}

	@Test
	public void successZeroWithErrorInfo() throws Exception {
		WebStandIn.start();
		LoaderActivity profile = delegate();
		new ProfileLoader(profile, "en").download(999, "MEIER2026");
		assertError("Unknown profile", profile);
		LoaderActivity projects = delegate();
		IKnixOptions.setUserName("meier", projects);
		IKnixOptions.setPassword("wrong", projects);
		new ProjectListLoader(projects, "en").download();
		assertError("Wrong user name or password", projects);
	}

	@Test
	public void unknownForecastLocation() throws Exception {
		WebStandIn.start();
		LoaderActivity forecast = delegate();
		new ForecastLoader(forecast, "en").download("1");
		assertError("city not found", forecast);
		LoaderActivity weather = delegate();
		new WeatherLoader(weather, "en").download("XXXX0000");
		assertError("Invalid location provided", weather);
	}

	@Test
	public void serverNotReachable() throws Exception {
		WebStandIn.stop();
		LoaderActivity list = delegate();
		new ProfileListLoader(list, "en").download("MEIER2026");
		assertTrue(LoaderActivity.await(list::ended));
		assertNotNull(list.error);
		assertFalse(list.complete);
		LoaderActivity forecast = delegate();
		new ForecastLoader(forecast, "en").download("2950159");
		assertTrue(LoaderActivity.await(forecast::ended));
		assertNotNull(forecast.error);
		assertFalse(forecast.complete);
	}
}
