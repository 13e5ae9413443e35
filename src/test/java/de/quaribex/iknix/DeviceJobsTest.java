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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.config.DataUploaderTest;
import de.quaribex.iknixlib.models.ControlActor;
import de.quaribex.iknixlib.models.LightActor;
import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Zone;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.BusDevice;
import stubs.WebStandIn;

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

    @After
    public void closePorts() {
        ZoneScreen.closeProfilePorts();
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
            View row = adapter.getView(i, null, list);
            int led = shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(R.id.port_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.message)).getText() + " "
                    + row.getResources().getResourceEntryName(led));
        }
        return rows;
    }

    /** Every port has its outcome and the dialog's buttons, Retry and Cancel, are back. */
    boolean portsSettled() {
        return fragment("dialog") != null && fragment("dialog").getDialog() != null
                && !portRows().toString().contains("yellow")
                && ((AlertDialog) fragment("dialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()
                && ((AlertDialog) fragment("dialog").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled();
    }

    @Test
    public void aStoredProfileConnectsItsPortsAndReconnectsALostOne() throws Exception {
        WebStandIn.start();
        Port haus = port("Haus", "12009");
        haus.ipAddressWW = "127.0.0.1";
        haus.numberWW = "12005";
        Port outside = port("Extern", "12009");
        outside.extURL = "haus";
        storeProfile(haus, port("Keller", "12006"), outside);
        IKnixActivity main = (IKnixActivity) host.launch(IKnixActivity.class);
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(status);
        await("all ports up", () -> fragment("dialog") == null && !status.isShowing());
        List<Port> ports = main.getProfile().inclPorts;
        assertTrue(ports.get(0).connected && ports.get(1).connected && ports.get(2).connected);
        assertEquals("127.0.0.1:12005", ports.get(2).ipAddressWW + ":" + ports.get(2).numberWW);

        BusDevice.at(12006).drop();
        main.getProfile().zones.get(0).lights.get(1).switchOn();
        await("the lost port reported", () -> ShadowAlertDialog.getLatestAlertDialog() != status);
        await("the lost port up again", () -> fragment("dialog") == null && ports.get(1).connected);

        // Haus and Extern both reach the device at 12005: lost together, they share one dialog
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        BusDevice.at(12005).drop();
        main.getProfile().zones.get(0).lights.get(0).switchOn();
        await("the lost ports reported", () -> ShadowAlertDialog.getLatestAlertDialog() != lost);
        await("both up again", () -> fragment("dialog") == null && ports.get(0).connected && ports.get(2).connected);
    }

    /**
     * A loopback port that takes no connection: its queue of one is filled and never accepted, so
     * a connect to it waits out its time-out, as to an address that does not answer.
     */
    static ServerSocket silentPort(List<Socket> fillers) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        for (int i = 0; i < 10; i++) {
            Socket s = new Socket();
            try {
                s.connect(server.getLocalSocketAddress(), 300);
                fillers.add(s);
            } catch (SocketTimeoutException full) {
                s.close();
                break;
            }
        }
        return server;
    }

    @Test
    public void failingPortsShowWhyAndRetryOrCancel() throws Exception {
        List<Socket> fillers = new ArrayList<>();
        try (ServerSocket silent = silentPort(fillers)) {
            // a port that connects comes before the foreign one, which must not take it off the
            // dialog's count; the dialog turns its buttons off while the silent port is tried; a
            // port of a type the app has no connection for fails
            Port udp = port("Funk", "12004");
            udp.portType = Port.PortType.PTKnxBaos770UDP;
            storeProfile(port("Haus", "12004"), port("Fremd", "12007"), port("Aus", String.valueOf(silent.getLocalPort())), udp);
            host.launch(IKnixActivity.class);
            await("ports settled", this::portsSettled);
            List<String> settled = List.of("Haus: Connected status_led_green", "Fremd: This device type is not supported. status_led_red",
                    "Aus: The connection could not be opened. status_led_red", "Funk: The connection failed. status_led_red");
            assertEquals(settled, portRows());

            ((AlertDialog) fragment("dialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Fremd's probe waits out the version-one reply, so its new attempt shows for a second
            await("the new attempt", () -> fragment("dialog") != null && portRows().get(1).endsWith("yellow"));
            await("ports settled again", this::portsSettled);
            assertEquals(settled, portRows());
        } finally {
            for (Socket s : fillers) s.close();
        }

        ((AlertDialog) fragment("dialog").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        for (Port p : ((IKnixActivity) host.top()).getProfile().inclPorts) assertFalse(p.name, p.connected);
        ListView zones = host.top().findViewById(R.id.zone_listView);
        assertEquals("Wohnen", ((TextView) zones.getAdapter().getView(0, null, zones).findViewById(R.id.zone)).getText());
    }

    AlertDialog lastDialog;

    /** Waits for a new alert dialog whose title or message holds the text. */
    AlertDialog awaitDialog(String text) throws InterruptedException {
        await("a dialog with \"" + text + "\"", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != lastDialog && d.isShowing()
                    && (shadowOf(d).getTitle() + " " + shadowOf(d).getMessage()).contains(text);
        });
        return lastDialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        host.settle();
    }

    /** Types the key (or an address, or nothing) on the manage-profiles tab and presses Load. */
    void load(String key) {
        Activity settings = host.top();
        ((EditText) settings.findViewById(R.id.key)).setText(key);
        settings.findViewById(R.id.load).performClick();
        host.settle();
    }

    /** Types into the password dialog and presses OK. */
    void type(AlertDialog d, String text) {
        ((EditText) shadowOf(d).getView()).setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    void password(String text) throws InterruptedException {
        type(awaitDialog("Password"), text);
    }

    List<String> zonesShown() {
        ListView list = host.top().findViewById(R.id.zone_listView);
        List<String> zones = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            zones.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.zone)).getText().toString());
        return zones;
    }

    /** The loaded profile is stored, activated, and its port connected from the main screen. */
    Profile awaitActivated() throws InterruptedException {
        await("the main screen", () -> host.top() instanceof IKnixActivity);
        List<Port> ports = ((IKnixActivity) host.top()).getProfile().inclPorts;
        await("its ports up", () -> fragment("dialog") == null && ports.stream().allMatch(p -> p.connected));
        Profile p = IKnixOptions.getProfile(host.top());
        assertEquals(1, IKnixOptions.getProfileKeyList(host.top()).size());
        return p;
    }

    @Test
    public void aFoundDeviceIsLoadedAfterItsPassword() throws Exception {
        assertTrue(host.launch(IKnixActivity.class) instanceof SettingsActivity);
        load("");
        assertNotNull(fragment("progress"));
        press(awaitDialog("Haus : 127.0.0.1"), DialogInterface.BUTTON_POSITIVE);

        password("falsch");
        AlertDialog again = awaitDialog("Password");
        assertEquals("Wrong password, try again", ((EditText) shadowOf(again).getView()).getHint());
        type(again, "gast");
        Profile p = awaitActivated();
        // serial 00 12 D6 87 is 1234567; ten times that, plus the password's index
        assertEquals(12345671, p.pid);
        assertEquals(List.of("Wohnen", "Küche"), zonesShown());
        // lights, blinds, heatings, scenes, aux, alarms that password 2 may see
        List<String> actors = new ArrayList<>();
        for (Zone z : p.zones)
            actors.add("" + z.lights.size() + z.blinds.size() + z.heats.size() + z.scenes.size() + z.aux.size() + z.secAlarm.size());
        assertEquals(List.of("211200", "100010"), actors);
        Port port = p.ports.get(0);
        assertEquals("127.0.0.1:12004 127.0.0.1:12005 haus",
                port.ipAddress + ":" + port.number + " " + port.ipAddressWW + ":" + port.numberWW + " " + port.extURL);
    }

    @Test
    public void goOnOffersTheNextDeviceAndMake1NCombinesTwo() throws Exception {
        host.launch(IKnixActivity.class);
        load("");
        press(awaitDialog("Haus : 127.0.0.1"), DialogInterface.BUTTON_NEUTRAL);
        // no passwords on these devices: no question
        press(awaitDialog("Garten#1#2 : 127.0.0.2"), DialogInterface.BUTTON_POSITIVE);
        Profile p = awaitActivated();
        assertEquals(List.of("Garten", "Terrasse", "Garage"), zonesShown());
        assertEquals(2, p.zones.get(0).lights.size());
        assertEquals("127.0.0.2 127.0.0.3", p.ports.get(0).ipAddress + " " + p.ports.get(1).ipAddress);
    }

    @Test
    public void findingNoDeviceOffersARetry() throws Exception {
        host.launch(IKnixActivity.class);
        // the search goes where no device answers
        System.setProperty("iknix.search.address", "127.0.0.9");
        AlertDialog none;
        try {
            load("");
            none = awaitDialog("No device was found");
        } finally {
            System.setProperty("iknix.search.address", "127.0.0.1");
        }
        press(none, DialogInterface.BUTTON_POSITIVE);
        press(awaitDialog("Haus : 127.0.0.1"), DialogInterface.BUTTON_NEUTRAL);
        // past the last device the new search runs on until its own time-out
        press(awaitDialog("Garten#1#2 : 127.0.0.2"), DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(fragment("progress"));
        press(awaitDialog("No device was found"), DialogInterface.BUTTON_NEGATIVE);
        assertNull(fragment("progress"));
    }

    @Test
    public void aTypedAddressLoadsWithTheRightPassword() throws Exception {
        host.launch(IKnixActivity.class);
        File config = new File(DataUploaderTest.HOME, "openhab.cfg"), rules = new File(DataUploaderTest.HOME, "rules/5zones.rules");
        rules.getParentFile().mkdirs();
        config.delete();
        rules.delete();
        FtpServer raspberry = DataUploaderTest.startServer("YOUR_FTP_PASSWORD");
        Profile p;
        try {
            load("127.0.0.1");
            password("geheim");
            p = awaitActivated();
        } finally {
            raspberry.stop();
        }
        // the Sonos host named by the device got the openHAB configuration with the player's id
        assertTrue(Files.readString(config.toPath()).contains("sonos:zone1.udn=RINCON_000E58A1B2C301400"));
        assertTrue(rules.exists());
        assertEquals(List.of("Wohnen", "Küche", "Büro"), zonesShown());
        // the ranges of a byte and of an angle control, each from the last byte(s) of its value slots
        List<String> ranges = new ArrayList<>();
        for (ControlActor c : p.zones.get(2).controls) ranges.add(c.name + " " + c.minVal + ".." + c.maxVal);
        assertEquals(List.of("Lüfter 10.0..200.0", "Lamellen 30.0..300.0"), ranges);
    }

    @Test
    public void threeWrongPasswordsACancelALostConnectionOrAnUnsupportedDeviceLoadNothing() throws Exception {
        host.launch(IKnixActivity.class);
        load("127.0.0.1:12005");
        for (int i = 0; i < 3; i++) password("falsch" + i);
        load("127.0.0.1:12005");
        press(awaitDialog("Password"), DialogInterface.BUTTON_NEGATIVE);
        load("127.0.0.1:12005");
        AlertDialog ask = awaitDialog("Password");
        BusDevice.at(12005).drop();
        press(awaitDialog("The connection failed."), DialogInterface.BUTTON_POSITIVE);
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        load("127.0.0.1:12007");
        press(awaitDialog("This device type is not supported."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof SettingsActivity);
        assertNull(fragment("progress"));
        assertNull(IKnixOptions.getProfile(host.top()));
        assertTrue(IKnixOptions.getProfileKeyList(host.top()).isEmpty());
    }
}
