package de.quaribex.iknixlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import de.quaribex.iknixlib.config.LocalLoaderInterface;
import de.quaribex.iknixlib.config.ParameterLoader;
import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Zone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.BusDevice;

/**
 * A device's configuration read from its parameter bytes (the device stand-in's image).
 */
@RunWith(RobolectricTestRunner.class)
public class ParameterLoaderTest {

    /** The screen a loader reports to; it keeps the results. */
    public static class Screen extends Fragment implements LocalLoaderInterface {
        final List<Object> results = new CopyOnWriteArrayList<>();

        public void loadBegin() {}
        public void loadError(String message) { results.add("error " + message); }
        public void loadComplete(boolean isSuccess) {}
        public void loadComplete(Profile profile) { results.add(profile); }
        public void loadComplete(ArrayList<String> passwords) { results.add(passwords); }
        public void loadEnd() {}
    }

    Screen screen = new Screen();

    @BeforeClass
    public static void startDevices() throws Exception {
        BusDevice.start();
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(screen, "loader").commitNow();
    }

    Object next(Class<?> type) {
        Wait.until(() -> type.getSimpleName() + " in " + screen.results, () -> !screen.results.isEmpty());
        Object result = screen.results.remove(0);
        assertTrue(result.toString(), type.isInstance(result));
        return result;
    }

    @Test
    public void loadsWhatThePasswordShows() {
        ParameterLoader loader = new ParameterLoader("127.0.0.1", "Haus", null);
        loader.setDelegate(screen);
        loader.openForPasswords();
        assertEquals(List.of("geheim", "gast", "", ""), next(ArrayList.class));

        loader.loadProfile(1);
        Profile p = (Profile) next(Profile.class);
        // serial 00 12 D6 87 is 1234567; ten times that, plus the password index
        assertEquals(12345671, p.pid);
        List<String> zones = new ArrayList<>();
        for (Zone z : p.zones) zones.add(z.name + " " + z.lights.size() + z.blinds.size() + z.heats.size() + z.scenes.size() + z.aux.size() + z.secAlarm.size());
        assertEquals(List.of("Wohnen 211200", "Küche 100010"), zones);
        assertTrue(p.hasForecast);
        Port port = p.ports.get(0);
        assertEquals(12345670, port.pid);
        assertEquals("127.0.0.1:12004 127.0.0.1:12005 haus", port.ipAddress + ":" + port.number + " " + port.ipAddressWW + ":" + port.numberWW + " " + port.extURL);
    }

    @Test
    public void refusesADeviceOfAnotherHardwareType() {
        ParameterLoader loader = new ParameterLoader("127.0.0.1", "Fremd", "12007");
        loader.setDelegate(screen);
        loader.openForPasswords();
        assertEquals("error " + screen.getString(R.string.err_invalid_hardware_type), next(String.class));
    }
}
