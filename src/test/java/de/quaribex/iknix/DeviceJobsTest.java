package de.quaribex.iknix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.models.LightActor;
import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Zone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.BusDevice;

/**
 * Issue 4, jobs 1 to 3, through the screens against the bus device stand-in: connecting a stored
 * profile's ports, detecting a device, loading a device's configuration from a typed address.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    AppHost host;

    @BeforeClass
    public static void startDevices() throws Exception {
        BusDevice.start();
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /** Settles the screens until the condition holds, for at most 15 s. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            host.settle();
            Thread.sleep(20);
        }
        host.settle();
    }

    static Port port(String name, String number) {
        Port port = new Port();
        port.name = name;
        port.ipAddress = "127.0.0.1";
        port.number = number;
        return port;
    }

    /** A stored profile with one zone holding a light (datapoints 1 and 2) on each port. */
    static void storeProfile(Port... ports) {
        Profile profile = new Profile();
        Zone zone = new Zone();
        zone.name = "Wohnen";
        for (Port port : ports) {
            port.pid = 1 + profile.ports.size();
            profile.ports.add(port);
            LightActor light = new LightActor();
            light.name = "Licht " + port.name;
            light.portId = port.pid;
            light.dpSwitch = 1;
            light.dpSwitchRet = 2;
            zone.lights.add(light);
        }
        profile.zones.add(zone);
        IKnixOptions.saveProfile(profile, RuntimeEnvironment.getApplication());
    }

    DialogFragment fragment(String tag) {
        return (DialogFragment) host.top().getFragmentManager().findFragmentByTag(tag);
    }

    /** Rows of the port status dialog: name, message and LED. */
    List<String> portRows() {
        ListView list = (ListView) shadowOf((AlertDialog) fragment("dialog").getDialog()).getView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            int led = shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(R.id.port_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.message)).getText() + " "
                    + row.getResources().getResourceEntryName(led));
        }
        return rows;
    }

    /** Every port has its outcome and the dialog's buttons are back. */
    boolean portsSettled() {
        return fragment("dialog") != null && fragment("dialog").getDialog() != null
                && !portRows().toString().contains("yellow")
                && ((AlertDialog) fragment("dialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    @Test
    public void aStoredProfileConnectsItsPortsAndReconnectsALostOne() throws Exception {
        Port haus = port("Haus", "12009");
        haus.ipAddressWW = "127.0.0.1";
        haus.numberWW = "12005";
        storeProfile(haus, port("Keller", "12006"));
        IKnixActivity main = (IKnixActivity) host.launch(IKnixActivity.class);
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(status);
        await("all ports up", () -> fragment("dialog") == null && !status.isShowing());
        List<Port> ports = main.getProfile().inclPorts;
        assertTrue(ports.get(0).connected && ports.get(1).connected);

        BusDevice.at(12006).drop();
        main.getProfile().zones.get(0).lights.get(1).switchOn();
        await("the lost port reported", () -> ShadowAlertDialog.getLatestAlertDialog() != status);
        await("the lost port up again", () -> fragment("dialog") == null && ports.get(1).connected);
    }

    @Test
    public void failingPortsShowWhyAndRetryOrCancel() throws Exception {
        storeProfile(port("Fremd", "12007"), port("Haus", "12004"), port("Aus", "12009"));
        host.launch(IKnixActivity.class);
        await("ports settled", this::portsSettled);
        assertEquals(List.of("Fremd: This device type is not supported. status_led_red", "Haus: Connected status_led_green",
                "Aus: The connection could not be opened. status_led_red"), portRows());

        ((AlertDialog) fragment("dialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Fremd's probe waits out the version-one reply, so its new attempt shows for a second
        await("the new attempt", () -> fragment("dialog") != null && portRows().get(0).endsWith("yellow"));
        await("ports settled again", this::portsSettled);
        assertEquals(List.of("Fremd: This device type is not supported. status_led_red", "Haus: Connected status_led_green",
                "Aus: The connection could not be opened. status_led_red"), portRows());

        ((AlertDialog) fragment("dialog").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        for (Port p : ((IKnixActivity) host.top()).getProfile().inclPorts) assertFalse(p.name, p.connected);
        ListView zones = host.top().findViewById(R.id.zone_listView);
        assertEquals("Wohnen", ((TextView) zones.getAdapter().getView(0, null, zones).findViewById(R.id.zone)).getText());
    }
}
