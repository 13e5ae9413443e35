package de.quaribex.iknixlib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Fragment;

import de.quaribex.iknixlib.config.KnixDetector;
import de.quaribex.iknixlib.config.OnKnixDetectorInterface;
import de.quaribex.iknixlib.models.Port;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.BusDevice;

/**
 * The device search: answers of the device stand-in on 127.0.0.1 (iknix.search.address).
 */
@RunWith(RobolectricTestRunner.class)
public class KnixDetectorTest {

    /** The screen a detector reports to; it takes one device at a time, as AddProfileFragment does. */
    public static class Screen extends Fragment implements OnKnixDetectorInterface {
        final List<String> events = new CopyOnWriteArrayList<>();
        Port found;

        public void knixDetectorDidStart(KnixDetector d) { events.add("start"); }
        public void knixDetectorDidTimeout(KnixDetector d) { events.add("timeout"); }
        public void knixDetectorDidFindKnix(KnixDetector d, Port p) {
            d.setIsDelegateBusy(true);
            found = p;
            events.add(p.make + " " + p.ipAddress);
        }
        public void knixDetectorDidEnd(KnixDetector d) { events.add("end"); }
        public void knixDetectorDidFail(KnixDetector d) { events.add("fail"); }
    }

    @BeforeClass
    public static void startDevices() throws Exception {
        BusDevice.start();
    }

    @Test
    public void offersTheVersionTwoDevicesOneByOneThenTimesOut() {
        Screen screen = new Screen();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(screen, "search").commitNow();
        KnixDetector detector = new KnixDetector(screen);
        detector.startDetection();
        for (String device : List.of("Haus 127.0.0.1", "Garten#1#2 127.0.0.2")) {
            Wait.until(() -> device + " in " + screen.events, () -> screen.events.contains(device));
            detector.addExclude(screen.found);
            detector.setIsDelegateBusy(false);
        }
        Wait.until("timeout", () -> screen.events.contains("timeout"));
        // Keller speaks version one, Garten#2#2 is the second part of Garten
        assertEquals(List.of("start", "Haus 127.0.0.1", "Garten#1#2 127.0.0.2", "timeout"), screen.events);
    }
}
