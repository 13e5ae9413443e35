package de.quaribex.iknixlib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.models.WeatherForecastActor;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import stubs.WebStandIn;

/**
 * Issue 3, job 5: the library calls no screen makes, against the web stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	@BeforeClass
	public static void startStandIn() {
		// Started once for all tests of the class.
		WebStandIn.start();
	}

	@Test
	public void weatherLoaderDeliversTheDaysAndStoresTheLocalDate() throws Exception {
		LoaderActivity a = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		new WeatherLoader(a, "en").download("GMXX0007");
		// The wait is on the stored forecast list, since that is what the loader's result is read
		// from below.
		assertTrue(LoaderActivity.await(() -> !IKnixOptions.getForecastList(a).isEmpty()));
		assertTrue(a.complete);
		assertNull(a.error);

		ArrayList<WeatherForecastActor> days = IKnixOptions.getForecastList(a);
		assertEquals(5, days.size());
		WeatherForecastActor today = days.get(0);
		assertTrue(today.name, today.name.startsWith("Berlin "));
		assertEquals(22, today.high);
		assertEquals(17, today.low);
		assertEquals(32, today.dayIcon);
		assertEquals(9, today.wind);
		assertEquals(45, today.humid);
		// The expected date and weekday are taken at a fixed UTC+1 offset; getValue numbers Monday
		// 1 to Sunday 7.
		LocalDate berlin = LocalDate.now(ZoneOffset.ofHours(1));
		assertEquals(berlin.format(DateTimeFormatter.ofPattern("dd:MM")), IKnixOptions.getLocalDate(a));
		assertEquals(String.valueOf(berlin.getDayOfWeek().getValue()), IKnixOptions.getLocalWeekday(a));
		// The time depends on the clock, so only its form, two digits, a colon and two digits, is
		// checked.
		assertTrue(IKnixOptions.getLocalTime(a).matches("\\d\\d:\\d\\d"));

		// the feed gives N/A for a current temperature it does not know
		LoaderActivity b = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		// No network here: the handler reads this document directly, and completion shows the N/A
		// value did not stop it.
		parse(new WeatherLoader(b, "en"), "<weather><head/><cc><tmp>N/A</tmp></cc></weather>");
		assertTrue(b.complete);
	}

	@Test
	public void projectListLoaderDeliversTheProjectsOfTheStoredUser() throws Exception {
		LoaderActivity a = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		// The credentials are static options read by the loader, so they must be set before
		// download.
		IKnixOptions.setUserName("meier");
		IKnixOptions.setPassword("garden");
		new ProjectListLoader(a, "en").download();
		// ended is true on completion or on an error, so the wait also returns on failure; the
		// null check then tells the two apart.
		assertTrue(LoaderActivity.await(a::ended));
		assertNull(a.error);
		assertEquals(2, a.projects.size());
		assertEquals(11, a.projects.get(0).pid);
		assertEquals("Meier house", a.projects.get(0).name);
		assertEquals("Meier cottage", a.projects.get(1).name);

		LoaderActivity b = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		IKnixOptions.setUserName("huber");
		// This password contains an ampersand; the expected first project differs from the other
		// user's list.
		IKnixOptions.setPassword("salt&pepper");
		new ProjectListLoader(b, "en").download();
		assertTrue(LoaderActivity.await(b::ended));
		assertNull(b.error);
		assertEquals("Meier cottage", b.projects.get(0).name);
	}

	/** Documents written with line breaks and indentation, as a server may send them. */
	@Test
	public void loadersReadIndentedDocuments() throws Exception {
		LoaderActivity a = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		// Shared opening of each document, with the line breaks and indentation that become
		// whitespace text between elements.
		String ok = "<Response>\n  <Success>1</Success>\n  ";
		parse(new ProfileListLoader(a, "en"), ok + "<Profile>\n    <ID>7</ID>\n  </Profile>\n</Response>");
		parse(new ProjectListLoader(a, "en"), ok + "<Project>\n    <ID>11</ID>\n  </Project>\n</Response>");
		// All three loaders report to the same activity, so the profile list gets the list
		// loader's entry at index 0 and this loader's at index 1.
		parse(new ProfileLoader(a, "en"), ok + "<Profile>\n    <Zone>\n      <Name>Hall</Name>\n      <Auxe>\n"
				+ "        <DPRES>34</DPRES>\n        <DPSND>33</DPSND>\n      </Auxe>\n    </Zone>\n  </Profile>\n</Response>");
		assertEquals(7, a.profiles.get(0).pid);
		assertEquals(11, a.projects.get(0).pid);
		assertEquals("the Aux children after DPRES", 33, a.profiles.get(1).zones.get(0).aux.get(0).dp);
	}

	private static void parse(DefaultHandler loader, String xml) throws Exception {
		// A new parser per call; the loader itself receives the SAX events.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), loader);
	}
}
