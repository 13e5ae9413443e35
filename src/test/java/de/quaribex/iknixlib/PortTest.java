package de.quaribex.iknixlib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcel;

import de.quaribex.iknixlib.connect.ConnectionState;
import de.quaribex.iknixlib.connect.Connector;
import de.quaribex.iknixlib.models.ControlActor;
import de.quaribex.iknixlib.models.KnixDataTypes;
import de.quaribex.iknixlib.models.OnPortChangedInterface;
import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.models.PortInitializingEvent;
import de.quaribex.iknixlib.models.PortListener;
import de.quaribex.iknixlib.models.PortValueEvent;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Zone;
import de.quaribex.iknixlib.server.DatapointValueIndication;
import de.quaribex.iknixlib.server.GetDatapointValueResponse;
import de.quaribex.iknixlib.server.ProtocolType;
import de.quaribex.iknixlib.server.ServerObjectItem;
import de.quaribex.iknixlib.server.ServerObjectRequestItem;
import de.quaribex.iknixlib.server.SetDatapointValueRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.BusDevice;

/**
 * Ports against the bus device stand-in: the version probe, the hardware check and error replies;
 * two replies in one read; and a port passed with its profile through a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class PortTest {

    /** The screen a port reports to; it records what it is told. */
    public static class Host extends Activity implements OnPortChangedInterface {
        /**
         * Copy-on-write, so await can iterate the list with containsAll while a callback adds an
         * entry, should the callbacks come from another thread.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public void portConnectionBegin(Port p) {}
        public void portConnectionProgress(Port p) {}
        /**
         * Each entry joins the event kind and the port's name, e.g. "connected Haus"; await
         * matches these strings exactly.
         */
        public void portConnectionSuccess(Port p) { events.add("connected " + p.name); }
        public void portConnectionFailed(Port p) { events.add("failed " + p.name); }
        public void portConnectionLost(Port p) { events.add("lost " + p.name); }
        public void portInvalidHardwareType(Port p) { events.add("invalid " + p.name); }
        /**
         * The message is recorded as given, so a test's expected string must carry the device's
         * exact text, e.g. "error Wrong datapoint ID (200)".
         */
        public void portCommunicationError(String message) { events.add("error " + message); }
        public void onChange(int group, int zone) {}
    }

    Host host;
    final List<Port> ports = new ArrayList<>();

    @BeforeClass
    public static void startDevices() throws Exception {
        BusDevice.start();
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can act as a delegate
        // and resolve string resources.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void closePorts() {
        for (Port p : ports) {
            // A port that failed, was lost or was never connected is skipped.
            if (p.connected) p.close();
        }
    }

    /**
     * The delegate is set before openConnection, so the earliest connect reports already reach
     * Host.
     */
    Port open(String name, String number) {
        Port p = new Port();
        p.name = name;
        p.ipAddress = "127.0.0.1";
        p.number = number;
        p.setDelegate(host);
        ports.add(p);
        p.openConnection();
        return p;
    }

    void await(String... events) {
        // Order and any extra events are ignored; the timeout message lists both the expected
        // events and those recorded so far.
        Wait.until(() -> Arrays.toString(events) + " in " + host.events, () -> host.events.containsAll(Arrays.asList(events)));
    }

    @Test
    public void probesTheProtocolVersionAndChecksTheHardware() {
        Port two = open("Haus", "12004");
        Port one = open("Keller", "12006");
        Port alien = open("Fremd", "12007");
        // The three ports connect side by side; the test waits for all three outcomes, whatever
        // order they arrive in.
        await("connected Haus", "connected Keller", "invalid Fremd");

        assertEquals(ProtocolType.PVTwo, two.protocolType);
        assertEquals(ProtocolType.PVOne, one.protocolType);
        assertEquals(ConnectionState.CSOK, two.getConnectionState());
        // The rejected port does not reach CSOK. It stays in the hardware-check state, and
        // lastError holds the localized text.
        assertEquals(ConnectionState.CSHWCheck, alien.getConnectionState());
        assertEquals(host.getString(R.string.err_invalid_hardware_type), alien.lastError);
    }

    @Test
    public void errorRepliesAreReported() {
        Port p = open("Keller", "12006");
        await("connected Keller");
        // The expected error text shows that the device rejects datapoint 200.
        p.registerValueRequest(200);
        await("error Wrong datapoint ID (200)");

        SetDatapointValueRequest req = new SetDatapointValueRequest(p.protocolType);
        ServerObjectRequestItem item = new ServerObjectRequestItem(p.protocolType);
        item.itemID = 1;
        // A one-item set with a mini-float value and command 3; the device's length error is
        // expected to come back through portCommunicationError.
        item.setMiniFloatValue(1.5f);
        item.setCommand((byte) 3);
        req.addItem(item);
        p.addToSendQueue(req);
        await("error Bad length of datapoint value");
    }

    @Test
    public void aConnectionTheDeviceBreaksIsReportedLostAtOnce() throws Exception {
        open("Keller", "12006");
        await("connected Keller");
        // nothing is sent: the reading side sees the break
        BusDevice.at(12006).drop();
        await("lost Keller");
    }

    @Test
    public void aConnectionLostWithARequestInFlightOpensAgain() throws Exception {
        Port p = open("Keller", "12006");
        await("connected Keller");
        // as a sent request does, the connector awaits its reply when the device breaks the connection
        Field connector = Port.class.getDeclaredField("connector");
        Field awaiting = Connector.class.getDeclaredField("awaitingResonse");
        connector.setAccessible(true);
        awaiting.setAccessible(true);
        // Sets the flag on this port's own connector. Both field names must match exactly, or
        // getDeclaredField throws NoSuchFieldException.
        awaiting.setBoolean(connector.get(p), true);
        BusDevice.at(12006).drop();
        await("lost Keller");
        // Cleared so that the next await cannot be met by the first "connected Keller".
        host.events.clear();
        p.openConnection();
        await("connected Keller");
    }

    @Test
    public void aValueResponseAndAnIndicationInOneReadBothArrive() {
        // This port is never opened; processMessage gets the bytes directly.
        Port p = new Port();
        p.setDelegate(host);
        List<String> seen = new ArrayList<>();
        p.addListener(new PortListener() {
            public void PortNotification(PortValueEvent ev) {
                seen.add(ev.getType() + " " + ev.getResponse().serverObjectItems.get(0).itemID);
            }
            public void PortNotification(PortInitializingEvent ev) {}
        });
        GetDatapointValueResponse response = new GetDatapointValueResponse(ProtocolType.PVOne);
        // The two messages use different datapoints, 3 and 1, so each notification in seen shows
        // which message it came from.
        response.startDatapoint = 3;
        response.addItem(item(3));
        DatapointValueIndication indication = new DatapointValueIndication(ProtocolType.PVOne);
        indication.addItem(item(1));
        byte[] read = new byte[64];
        int n = response.assembleMessage(read);
        byte[] second = new byte[32];
        int m = indication.assembleMessage(second);
        // n and m are the lengths assembleMessage wrote. The indication goes directly after the
        // response, and copyOf trims the buffer to n + m, so the parser sees two complete messages
        // and no trailing zeros.
        System.arraycopy(second, 0, read, n, m);

        p.processMessage(Arrays.copyOf(read, n + m));
        // Both messages must arrive, the response before the indication.
        assertEquals(List.of("getvalueresponse 3", "indication 1"), seen);
    }

    @Test
    public void aProfileThroughAParcelKeepsItsDatesAndActorsAndItsPortConnects() {
        Profile profile = new Profile();
        // 86400000 ms is one day after the epoch, a non-zero date whose survival through the
        // parcel can be checked.
        profile.created = new Date(86400000L);
        Port port = new Port();
        port.pid = 1;
        port.name = "Haus";
        port.ipAddress = "127.0.0.1";
        port.number = "12004";
        profile.ports.add(port);
        ControlActor control = new ControlActor();
        control.portId = 1;
        control.dpSet = 1;
        control.dpSetRet = 2;
        control.dpAct = 3;
        control.dataType = KnixDataTypes.DTByte;
        Zone zone = new Zone();
        zone.controls.add(control);
        profile.zones.add(zone);
        Parcel parcel = Parcel.obtain();
        profile.writeToParcel(parcel, 0);
        // The parcel is rewound so that createFromParcel reads from the start.
        parcel.setDataPosition(0);
        Profile copy = Profile.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(profile.created, copy.created);
        assertEquals(3, copy.zones.get(0).controls.get(0).dpAct);

        // the rebuilt port starts closed, connects to its address and may be closed twice
        Port p = copy.ports.get(0);
        assertEquals(ConnectionState.CSClosed, p.getConnectionState());
        p.setDelegate(host);
        ports.add(p);
        p.openConnection();
        await("connected Haus");
        p.close();
        p.close();
    }

    /**
     * A one-byte value 1, built for PVOne like the response and indication that carry it.
     */
    static ServerObjectItem item(int dp) {
        ServerObjectItem item = new ServerObjectItem(ProtocolType.PVOne);
        item.itemID = dp;
        item.setByteValue(1);
        return item;
    }
}
