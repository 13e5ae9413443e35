/*
 * Simulates a device connection entirely in memory for the Connector framework, with no socket and
 * no network traffic. openConnection advances connectionState by one step per 250 ms timer tick.
 * On reaching CSDone, the timer task starts the listener and sender and queues a startup batch of
 * indications. Each request handed to send is answered on the spot by processRequest, whose
 * helpers serialize GetServerItem, GetDatapointValue and SetDatapointValue responses plus
 * DatapointValueIndication messages into the incoming vector given to the cListener. Datapoint
 * state lives in currentVals, indexed by item ID, and in sceneVals, a snapshot that item 16 saves
 * and recalls.
 */
package de.quaribex.iknixlib.connect;

import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.server.DatapointValueIndication;
import de.quaribex.iknixlib.server.GetDatapointValueRequest;
import de.quaribex.iknixlib.server.GetDatapointValueResponse;
import de.quaribex.iknixlib.server.GetServerItemRequest;
import de.quaribex.iknixlib.server.GetServerItemResponse;
import de.quaribex.iknixlib.server.ProtocolType;
import de.quaribex.iknixlib.server.ServerItemID;
import de.quaribex.iknixlib.server.ServerObject;
import de.quaribex.iknixlib.server.ServerObjectItem;
import de.quaribex.iknixlib.server.ServerObjectRequest;
import de.quaribex.iknixlib.server.ServerObjectResponse;
import de.quaribex.iknixlib.server.SetDatapointValueRequest;
import de.quaribex.iknixlib.server.SetDatapointValueResponse;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Replaces the connection lifecycle and send path of Connector so that requests never leave the
 * process. State is shared between two threads: the Timer thread that runs NextConnectionStep
 * (which also calls createIndicators once) and whichever thread calls send. Each Vector call is
 * synchronized on its own, but a sequence of calls is not.
 */
public class DemoConnector extends Connector {
    /**
     * Non-null only from openConnection until NextConnectionStep reaches CSDone; there the task
     * cancels it and sets this field back to null.
     */
    Timer timer;
    /**
     * Queue of simulated replies. Each element is one complete serialized message, trimmed to its
     * exact length by addToIncomingQueue. This same vector object is passed to the cListener in
     * initListener.
     */
    Vector<byte[]> incoming = new Vector<byte[]>();
    /**
     * Snapshot store with the same 60-slot layout as currentVals (indices 0 to 59, in the order of
     * the add calls below). Only slots 3, 4, 8, 9, 18, 38, 41, 42, 45, 46, 49, 50, 54, 56, 57, 58
     * and 59 are ever overwritten, by the item-16 save in createSetDataPointValueResponse. Every
     * other slot keeps its constructor value for the life of the object.
     */
    Vector<Number> sceneVals = new Vector<Number>();
    /**
     * Current value of each datapoint, indexed directly by item ID. With 60 slots, IDs 0 to 59 are
     * the only ones whose values the simulation stores or reports. Slots 21 to 25, 27 and 28 start
     * as Float and the rest as Integer; readers convert with floatValue or intValue as needed.
     */
    Vector<Number> currentVals;

    /**
     * Passes delegate, address, port and pid to Connector unchanged; address and port are not used
     * anywhere else in this class. It then fills both vectors. The position of each add call is
     * the datapoint index it initializes, so inserting or removing one call shifts every later
     * index.
     */
    public DemoConnector(Port delegate, String address, String port, int pid) {
        super(delegate, address, port, pid);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(1);
        sceneVals.add(64);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(1);
        sceneVals.add(24);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        // Slots 21 to 27 of sceneVals are never written after this point. The item-16 value-1
        // indication reads them back, encoding 21 to 25 and 27 as mini floats and 26 as a byte.
        sceneVals.add(6000.f);
        sceneVals.add(20000.f);
        sceneVals.add(2000.f);
        sceneVals.add(9.0f);
        sceneVals.add(22.6f);
        sceneVals.add(0);
        sceneVals.add(20.3f);
        sceneVals.add(21.f);
        sceneVals.add(1);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(1);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(128);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(1);
        sceneVals.add(200);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(1);
        sceneVals.add(188);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(55);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(0);
        sceneVals.add(1);
        sceneVals.add(0);
        sceneVals.add(200);
        sceneVals.add(100);
        sceneVals.add(150);
        sceneVals.add(200);

        // Same layout as sceneVals. Slots 21 to 36 start with the same numbers as there. The slots
        // the scene save copies from start at zero, except 57, 58 and 59, which start at 255.
        currentVals = new Vector<Number>();
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(6000.f);
        currentVals.add(20000.f);
        currentVals.add(2000.f);
        currentVals.add(9.0f);
        currentVals.add(22.6f);
        currentVals.add(0);
        currentVals.add(20.3f);
        currentVals.add(21.f);
        currentVals.add(1);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(1);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(128);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(1);
        currentVals.add(0);
        currentVals.add(0);
        currentVals.add(255);
        currentVals.add(255);
        currentVals.add(255);
    }

    /**
     * Returns true at once; the connection completes asynchronously. The delegate sees
     * connectionBegin, then one connectionProgress here and one per timer tick, so seven progress
     * calls in all. Six ticks carry the state from CSStartUp to CSDone, about 1.5 seconds after
     * this call.
     */
    @Override
    public boolean openConnection() {
        // Until the sixth tick flips them, connecting stays true and connected stays false, so
        // code polling these flags sees a connection in progress for that whole time.
        connectionState = ConnectionState.CSStartUp;
        connecting = true;
        connected = false;
        delegate.connectionBegin();
        delegate.connectionProgress();
        // The task first runs 250 ms after scheduling and then every 250 ms on the Timer's own
        // background thread. initListener, initSender and the startup indications eventually run
        // on that thread.
        timer = new Timer();
        timer.schedule(new NextConnectionStep(this), 250, 250);
        return true;
    }

    /**
     * Only resets listening, connected and connectionState and drops the two thread references. No
     * thread is interrupted or joined here, and the timer field is left as it is.
     */
    @Override
    public boolean closeConnection() {
        if (listenerThread != null) {
            listenerThread = null;
        }
        if (senderThread != null) {
            senderThread = null;
        }
        listening = false;
        connected = false;
        // In NextConnectionStep, CSClosed falls to the default branch. A tick that runs after this
        // leaves the state closed and does not reach the CSDone work.
        connectionState = ConnectionState.CSClosed;
        return true;
    }

    /**
     * Private hook the timer task calls on every tick, including the one that reaches CSDone, so
     * the delegate hears each state change.
     */
    private void connectionProgress() {
        delegate.connectionProgress();
    }

    /**
     * Called from NextConnectionStep once CSDone is reached. The started Thread object is not
     * stored; only its Runnable is kept in listenerThread. Later code can therefore reach the
     * cListener but not the thread running it.
     */
    @Override
    public void initListener() throws IOException {
        // Set before the new thread starts, so the flag already reads true when the cListener
        // begins running.
        listening = true;
        if (listenerThread != null) {
            listenerThread = null;
        }
        // The cListener receives the same incoming vector that addToIncomingQueue fills; this is
        // the link between the replies built here and the listener thread.
        listenerThread = new cListener(incoming, this);
        Thread t = new Thread(listenerThread);
        t.start();
        System.out.println("initListener DemoPort");
    }

    /**
     * Answers the request in the calling thread instead of writing it. The out parameter is never
     * used, and all replies are in incoming before this method returns. The result is 1 whether or
     * not processing succeeded.
     */
    @Override
    public int send(ServerObject so, DataOutputStream out) {
        try {
            // The cast throws ClassCastException for any ServerObject that is not a
            // ServerObjectRequest, and that exception is not caught here.
            processRequest((ServerObjectRequest) so);
            // Removes element 0 of sendQueue instead of looking up so. The catch covers an empty
            // queue, but also any IndexOutOfBoundsException (ArrayIndexOutOfBoundsException
            // included) raised inside processRequest, for example from getValues()[0] on an empty
            // value array. In that case the remove is skipped, and replies already built stay in
            // incoming.
            this.sendQueue.remove(0);
        } catch (IndexOutOfBoundsException e) {
        
        }
        return 1;
    }

    /**
     * Serializes one response or indication and queues it. The message is assembled into a
     * 128-byte scratch array, then copied into an array of exactly the returned length. The queued
     * element is therefore as long as the message itself: a returned length of 12 yields a 12-byte
     * element.
     */
    private void addToIncomingQueue(ServerObjectResponse resp) {
        byte[] msg = new byte[128];
        int len = resp.assembleMessage(msg);
        byte[] toSend = new byte[len];
        System.arraycopy(msg, 0, toSend, 0, len);
        // Vector.add is synchronized, and messages from one processRequest call are appended in
        // the order they are built in that call.
        incoming.add(toSend);
    }

    /**
     * Dispatches on subService. Any other subService falls to default and queues nothing, so the
     * caller gets no reply at all.
     */
    protected void processRequest(ServerObjectRequest req) {
        switch (req.subService) {
            case SOSTGetServerItemRequest:
                createServerItem((GetServerItemRequest) req);
                break;
            case SOSTGetDataPointValueRequest:
                createGetDataPointValueResponse((GetDatapointValueRequest) req);
                break;
            case SOSTSetDataPointValueRequest:
                // The response and state update run first so that createIndicators, which reads
                // currentVals slots 28, 33 to 36, 38 and 57 to 59, sees the values just written.
                // Swapping the two calls would make those indications report the state from before
                // the request.
                createSetDataPointValueResponse((SetDatapointValueRequest) req);
                createIndicators((SetDatapointValueRequest) req);
                break;
            default:
                break;
        }
    }

    /**
     * Queues a SetDatapointValueResponse that echoes the request's start and count, then updates
     * currentVals from the first item only. Further items are acknowledged but change no state
     * here, though createIndicators still answers each of them.
     */
    private void createSetDataPointValueResponse(SetDatapointValueRequest req) {
        SetDatapointValueResponse resp = new SetDatapointValueResponse();
        resp.startDatapoint = req.startDatapoint;
        resp.numberOfDatapoints = req.numberOfDatapoints;
        // The response is queued before any state change, so in incoming it precedes every
        // indication for the same request.
        addToIncomingQueue(resp);
        // An empty item list queues only the response and changes no state.
        if (req.serverObjectItems.size() > 0) {
            ServerObjectItem itm = req.serverObjectItems.get(0);
            // IDs of 60 or more change no state, since currentVals has only slots 0 to 59.
            if (currentVals.size() > itm.itemID) {
                // Item 16's first value byte, masked to 0–255, selects 130 to save, 0 or 1 to
                // write fixed values, or 2 to recall. The save copies currentVals slots 1, 2, 6,
                // 7, 17, 37, 39, 40, 43, 44, 47, 48, 53 and 55 into sceneVals slots 3, 4, 8, 9,
                // 18, 38, 41, 42, 45, 46, 49, 50, 54 and 56. Slots 57, 58 and 59 are copied to the
                // same slots. The recall below reverses exactly this mapping.
                if (itm.itemID == 16 && ((int) itm.getValues()[0] & 0xff) == 130) {
                    sceneVals.set(3, currentVals.get(1));
                    sceneVals.set(4, currentVals.get(2));
                    sceneVals.set(8, currentVals.get(6));
                    sceneVals.set(9, currentVals.get(7));
                    sceneVals.set(18, currentVals.get(17));
                    sceneVals.set(38, currentVals.get(37));
                    sceneVals.set(41, currentVals.get(39));
                    sceneVals.set(42, currentVals.get(40));
                    sceneVals.set(45, currentVals.get(43));
                    sceneVals.set(46, currentVals.get(44));
                    sceneVals.set(49, currentVals.get(47));
                    sceneVals.set(50, currentVals.get(48));
                    sceneVals.set(54, currentVals.get(53));
                    sceneVals.set(56, currentVals.get(55));
                    sceneVals.set(57, currentVals.get(57));
                    sceneVals.set(58, currentVals.get(58));
                    sceneVals.set(59, currentVals.get(59));
                } else if (itm.itemID == 16 && ((int) itm.getValues()[0] & 0xff) == 0) {
                    currentVals.set(1, 1);
                    currentVals.set(2, 255);
                    currentVals.set(6, 1);
                    currentVals.set(7, 255);
                    currentVals.set(17, 1);
                    currentVals.set(37, 1);
                    currentVals.set(39, 1);
                    currentVals.set(40, 255);
                    currentVals.set(43, 1);
                    currentVals.set(44, 255);
                    currentVals.set(47, 1);
                    currentVals.set(48, 255);
                    currentVals.set(53, 1);
                    currentVals.set(55, 255);
                    currentVals.set(57, 255);
                    currentVals.set(58, 255);
                    currentVals.set(59, 255);
                } else if (itm.itemID == 16 && ((int) itm.getValues()[0] & 0xff) == 1) {
                    currentVals.set(1, 0);
                    currentVals.set(2, 0);
                    currentVals.set(6, 0);
                    currentVals.set(7, 0);
                    currentVals.set(17, 0);
                    currentVals.set(37, 0);
                    currentVals.set(39, 0);
                    currentVals.set(40, 0);
                    currentVals.set(43, 0);
                    currentVals.set(44, 0);
                    currentVals.set(47, 0);
                    currentVals.set(48, 0);
                    currentVals.set(53, 0);
                    currentVals.set(55, 0);
                    currentVals.set(57, 255);
                    currentVals.set(58, 255);
                    currentVals.set(59, 255);
                } else if (itm.itemID == 16 && ((int) itm.getValues()[0] & 0xff) == 2) {
                    currentVals.set(1, sceneVals.get(3));
                    currentVals.set(2, sceneVals.get(4));
                    currentVals.set(6, sceneVals.get(8));
                    currentVals.set(7, sceneVals.get(9));
                    currentVals.set(17, sceneVals.get(18));
                    currentVals.set(37, sceneVals.get(38));
                    currentVals.set(39, sceneVals.get(41));
                    currentVals.set(40, sceneVals.get(42));
                    currentVals.set(43, sceneVals.get(45));
                    currentVals.set(44, sceneVals.get(46));
                    currentVals.set(47, sceneVals.get(49));
                    currentVals.set(48, sceneVals.get(50));
                    currentVals.set(53, sceneVals.get(54));
                    currentVals.set(55, sceneVals.get(56));
                    currentVals.set(57, sceneVals.get(57));
                    currentVals.set(58, sceneVals.get(58));
                    currentVals.set(59, sceneVals.get(59));
                } else if (itm.itemID == 51) {
                    currentVals.set(52, (int) itm.getValues()[0] & 0xff);
                } else if (itm.itemID == 33) {
                    currentVals.set(5, (int) itm.getValues()[0] & 0xff);
                } else if (itm.itemID == 28) {
                    float val = itm.getMiniFloatValue();
                    // Adding 0.05 before the truncating cast rounds the tenths digit. For 21.26
                    // this gives 21.31 × 10 = 213.1, truncated to 213, remainder 3. Only the
                    // tenths are corrected, so the hundredths remain: 21.26 becomes 21.26 + 0.2 =
                    // 21.46. For negative inputs the cast and Java's signed remainder yield a
                    // digit of 0 or below, which always takes the first branch.
                    int tenths = (int) ((itm.getMiniFloatValue() + 0.05) * 10.0) % 10;
                    // Worked values: 21.2 gives digit 2 and becomes 21.0, and 21.1 gives 1 and
                    // becomes 21.0.
                    if (tenths < 3) {
                        val = (float) (val - (tenths / 10.0));
                    } else if (tenths > 5 && tenths < 8) {
                        val = (float) (val + (0.5 - (tenths / 10.0)));
                    } else if (tenths > 7) {
                        val = (float) (val + (1 - (tenths / 10.0)));
                    } else {
                        val = (float) (val + (0.5 - (tenths / 10.0)));
                    }
                    // Stored as a Float, which createIndicators case 28 and later get requests
                    // read back.
                    currentVals.set(itm.itemID, val);
                } else if (currentVals.size() > itm.itemID && itm.getValues() != null) {
                    currentVals.set(itm.itemID, (int) itm.getValues()[0] & 0xff);
                }
            }
        }
    }

    /**
     * Builds one response covering numberOfDatapoints consecutive IDs from startDatapoint, in
     * ascending order, and queues it. A count of 0 or less still queues a response with no items.
     * Example from the initial state: start 25 and count 3 give item 25 as mini float 22.6, item
     * 26 as byte 0 and item 27 as mini float 20.3.
     */
    private void createGetDataPointValueResponse(GetDatapointValueRequest req) {
        GetDatapointValueResponse resp = new GetDatapointValueResponse(ProtocolType.PVOne);
        resp.startDatapoint = req.startDatapoint;
        resp.numberOfDatapoints = req.numberOfDatapoints;
        for (int i = 0; i < req.numberOfDatapoints; i++) {
            int itemID = req.startDatapoint + i;
            ServerObjectItem respItem = new ServerObjectItem(ProtocolType.PVOne);
            respItem.itemID = itemID;
            // An ID beyond slot 59 still gets an item, but it carries only its itemID and no
            // value.
            if (currentVals.size() > itemID) {
                int val;
                // IDs 21 to 28 other than 26 are encoded as mini floats, and every other ID as a
                // byte taken from intValue. From the initial state, ID 28 goes out as mini float
                // 21.0 and ID 29 as byte 1.
                if ((itemID >= 21) && (itemID <= 28) && (itemID != 26)) {
                    float fVal = currentVals.get(itemID).floatValue();
                    respItem.setMiniFloatValue(fVal);
                } else {
                    val = currentVals.get(itemID).intValue();
                    respItem.setByteValue(val);
                }
            }
            resp.addItem(respItem);
        }
        addToIncomingQueue(resp);
    }

    /**
     * Turns each item of a set request into DatapointValueIndication messages, one switch case per
     * item ID. Every item is processed, not just the first as in the state update. A case reports
     * either its own ID or another fixed ID, as the raw byte, as 1 or 0 for nonzero or zero, or as
     * a computed value. IDs without a case queue nothing. NextConnectionStep also calls this
     * directly with a value-1 item 16, bypassing processRequest.
     */
    private void createIndicators(SetDatapointValueRequest req) {
        for (int i = 0; i < req.serverObjectItems.size(); i++) {
            ServerObjectItem itm = req.serverObjectItems.get(i);
            // Items with an ID of 60 or more are skipped without any indication.
            if (currentVals.size() > itm.itemID) {
                int val;
                switch (itm.itemID) {
                    // Items 1, 6, 39, 43 and 47 share one pattern: a two-item indication. The ID
                    // two above carries the masked byte, the ID three above carries that byte
                    // times 255, and the currentVals slot one above gets the same product. For
                    // item 1 with value 1 this reports item 3 as 1 and item 4 as 255, and stores
                    // 255 in slot 2; value 0 reports 0 for both.
                    case 1:
                        DatapointValueIndication indicator = new DatapointValueIndication(ProtocolType.PVOne);
                        indicator.startDatapoint = 3;
                        indicator.numberOfDatapoints = 2;
                        
                        ServerObjectItem indItem = new ServerObjectItem(ProtocolType.PVOne);
                        indItem.itemID = 3;
                        indItem.setByteValue((int) itm.getValues()[0] & 0xff);
                        indicator.addItem(indItem);

                        ServerObjectItem indItem1 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem1.itemID = 4;
                        indItem1.setByteValue(((int) itm.getValues()[0] & 0xff) * 255);
                        // A later get request for ID 2 returns this product, for example 255 after
                        // item 1 was set to 1.
                        currentVals.set(2, (itm.getValues()[0] & 0xff) * 255);
                        indicator.addItem(indItem1);

                        addToIncomingQueue(indicator);
                        break;
                    // Items 2, 7, 40, 44 and 48 report the ID one above as 1 when the masked byte
                    // is nonzero and as 0 otherwise; item 2 with value 128 reports item 3 as 1.
                    // These indications leave startDatapoint and numberOfDatapoints as the
                    // constructor set them.
                    case 2:
                        DatapointValueIndication indicator1 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem2 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem2.itemID = 3;
                        indItem2.setByteValue(((int) itm.getValues()[0] & 0xff) > 0 ? (byte) 1 : (byte) 0);
                        indicator1.addItem(indItem2);
                        addToIncomingQueue(indicator1);
                        break;
                    // Same two-item pattern as item 1, shifted to IDs 8 and 9, with slot 7
                    // updated.
                    case 6:
                        DatapointValueIndication indicator2 = new DatapointValueIndication(ProtocolType.PVOne);
                        indicator2.startDatapoint = 8;
                        indicator2.numberOfDatapoints = 2;

                        ServerObjectItem indItem3 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem3.itemID = 8;
                        indItem3.setByteValue((int) itm.getValues()[0] & 0xff);
                        indicator2.addItem(indItem3);

                        ServerObjectItem indItem4 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem4.itemID = 9;
                        indItem4.setByteValue(((int) itm.getValues()[0] & 0xff) * 255);
                        currentVals.set(7, (itm.getValues()[0] & 0xff) * 255);
                        indicator2.addItem(indItem4);

                        addToIncomingQueue(indicator2);
                        break;
                    // Same 1-or-0 pattern as item 2, reporting ID 8.
                    case 7:
                        DatapointValueIndication indicator3 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem5 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem5.itemID = 8;
                        indItem5.setByteValue(((int) itm.getValues()[0] & 0xff) > 0 ? (byte) 1 : (byte) 0);
                        indicator3.addItem(indItem5);
                        addToIncomingQueue(indicator3);
                        break;
                    // Item 16 follows the scene branches of the set handler. Values 0, 1 and 2
                    // each queue a batch of indications. Value 130 (save) and any other value
                    // queue none here, leaving only the set response.
                    case 16:
                        // Value 0 queues eight indications. They report 1 for IDs 3, 8, 18, 38,
                        // 41, 45, 49 and 54, and 255 for IDs 4, 9, 42, 46, 50 and 56.
                        if (((int) itm.getValues()[0] & 0xff) == 0) {
                            DatapointValueIndication indicator1a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem1a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem1a.itemID = 3;
                            indItem1a.setByteValue((byte) 1);
                            indicator1a.addItem(indItem1a);

                            ServerObjectItem indItem1b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem1b.itemID = 4;
                            indItem1b.setByteValue(255);
                            indicator1a.addItem(indItem1b);

                            addToIncomingQueue(indicator1a);

                            DatapointValueIndication indicator2a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem2a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem2a.itemID = 8;
                            indItem2a.setByteValue((byte) 1);
                            indicator2a.addItem(indItem2a);

                            ServerObjectItem indItem2b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem2b.itemID = 9;
                            indItem2b.setByteValue(255);
                            indicator2a.addItem(indItem2b);

                            addToIncomingQueue(indicator2a);

                            DatapointValueIndication indicator3a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem3a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem3a.itemID = 18;
                            indItem3a.setByteValue((byte) 1);
                            indicator3a.addItem(indItem3a);

                            addToIncomingQueue(indicator3a);

                            DatapointValueIndication indicator4a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem4a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem4a.itemID = 38;
                            indItem4a.setByteValue((byte) 1);
                            indicator4a.addItem(indItem4a);

                            addToIncomingQueue(indicator4a);

                            DatapointValueIndication indicator5a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem5a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem5a.itemID = 41;
                            indItem5a.setByteValue((byte) 1);
                            indicator5a.addItem(indItem5a);

                            ServerObjectItem indItem5b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem5b.itemID = 42;
                            indItem5b.setByteValue(255);
                            indicator5a.addItem(indItem5b);

                            addToIncomingQueue(indicator5a);

                            DatapointValueIndication indicator6a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem6a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem6a.itemID = 45;
                            indItem6a.setByteValue((byte) 1);
                            indicator6a.addItem(indItem6a);

                            ServerObjectItem indItem6b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem6b.itemID = 46;
                            indItem6b.setByteValue(255);
                            indicator6a.addItem(indItem6b);

                            addToIncomingQueue(indicator6a);

                            DatapointValueIndication indicator7a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem7a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem7a.itemID = 49;
                            indItem7a.setByteValue((byte) 1);
                            indicator7a.addItem(indItem7a);

                            ServerObjectItem indItem7b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem7b.itemID = 50;
                            indItem7b.setByteValue(255);
                            indicator7a.addItem(indItem7b);

                            addToIncomingQueue(indicator7a);

                            DatapointValueIndication indicator8a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem8a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem8a.itemID = 54;
                            indItem8a.setByteValue((byte) 1);
                            indicator8a.addItem(indItem8a);

                            ServerObjectItem indItem8b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem8b.itemID = 56;
                            indItem8b.setByteValue(255);
                            indicator8a.addItem(indItem8b);

                            // Slots 57 to 59 are read from currentVals rather than sent as fixed
                            // values. Within a processRequest call, the set handler has just
                            // written 255 there, so this path reports 255 for all three.
                            val = currentVals.get(57).intValue();

                            ServerObjectItem indItem9a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem9a.itemID = 57;
                            indItem9a.setByteValue(val);
                            indicator8a.addItem(indItem9a);

                            val = currentVals.get(58).intValue();

                            ServerObjectItem indItem9b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem9b.itemID = 58;
                            indItem9b.setByteValue(val);
                            indicator8a.addItem(indItem9b);

                            val = currentVals.get(59).intValue();

                            ServerObjectItem indItem9c = new ServerObjectItem(ProtocolType.PVOne);
                            indItem9c.itemID = 59;
                            indItem9c.setByteValue(val);
                            indicator8a.addItem(indItem9c);

                            addToIncomingQueue(indicator8a);

                        } else if (((int) itm.getValues()[0] & 0xff) == 1) {
                            DatapointValueIndication indicator4 = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem10a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem10a.itemID = 3;
                            indItem10a.setByteValue((byte) 0);
                            indicator4.addItem(indItem10a);

                            ServerObjectItem indItem10b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem10b.itemID = 4;
                            indItem10b.setByteValue((byte) 0);
                            indicator4.addItem(indItem10b);

                            addToIncomingQueue(indicator4);

                            DatapointValueIndication indicator4a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem11a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem11a.itemID = 8;
                            indItem11a.setByteValue((byte) 0);
                            indicator4a.addItem(indItem11a);

                            ServerObjectItem indItem11b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem11b.itemID = 9;
                            indItem11b.setByteValue((byte) 0);
                            indicator4a.addItem(indItem11b);

                            addToIncomingQueue(indicator4a);

                            DatapointValueIndication indicator5a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem12a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem12a.itemID = 18;
                            indItem12a.setByteValue((byte) 0);
                            indicator5a.addItem(indItem12a);

                            addToIncomingQueue(indicator5a);

                            DatapointValueIndication indicator6a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem13a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem13a.itemID = 41;
                            indItem13a.setByteValue((byte) 0);
                            indicator6a.addItem(indItem13a);

                            ServerObjectItem indItem13b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem13b.itemID = 42;
                            indItem13b.setByteValue((byte) 0);
                            indicator6a.addItem(indItem13b);

                            addToIncomingQueue(indicator6a);

                            DatapointValueIndication indicator7a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem14a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem14a.itemID = 38;
                            indItem14a.setByteValue((byte) 0);
                            indicator7a.addItem(indItem14a);

                            addToIncomingQueue(indicator7a);

                            DatapointValueIndication indicator8a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem15a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem15a.itemID = 45;
                            indItem15a.setByteValue((byte) 0);
                            indicator8a.addItem(indItem15a);

                            ServerObjectItem indItem15b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem15b.itemID = 46;
                            indItem15b.setByteValue((byte) 0);
                            indicator8a.addItem(indItem15b);

                            addToIncomingQueue(indicator8a);

                            DatapointValueIndication indicator9a = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem16a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem16a.itemID = 49;
                            indItem16a.setByteValue((byte) 0);
                            indicator9a.addItem(indItem16a);

                            ServerObjectItem indItem16b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem16b.itemID = 50;
                            indItem16b.setByteValue((byte) 0);
                            indicator9a.addItem(indItem16b);

                            addToIncomingQueue(indicator9a);

                            DatapointValueIndication indicatora = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem17a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem17a.itemID = 54;
                            indItem17a.setByteValue((byte) 0);
                            indicatora.addItem(indItem17a);

                            ServerObjectItem indItem17b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem17b.itemID = 56;
                            indItem17b.setByteValue((byte) 0);
                            indicatora.addItem(indItem17b);

                            ServerObjectItem indItem18a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem18a.itemID = 57;
                            indItem18a.setByteValue((byte) 0);
                            indicatora.addItem(indItem18a);

                            ServerObjectItem indItem18b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem18b.itemID = 58;
                            indItem18b.setByteValue((byte) 0);
                            indicatora.addItem(indItem18b);

                            ServerObjectItem indItem18c = new ServerObjectItem(ProtocolType.PVOne);
                            indItem18c.itemID = 59;
                            indItem18c.setByteValue((byte) 0);
                            indicatora.addItem(indItem18c);

                            addToIncomingQueue(indicatora);

                            // sceneVals slots 21 to 27 are never written after construction, so
                            // this indication always carries the same numbers, for example item 25
                            // as mini float 22.6 and item 26 as byte 0.
                            DatapointValueIndication indicator5 = new DatapointValueIndication(ProtocolType.PVOne);

                            float fVal = sceneVals.get(21).floatValue();
                            ServerObjectItem indItem19 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem19.itemID = 21;
                            indItem19.setMiniFloatValue(fVal);
                            indicator5.addItem(indItem19);

                            fVal = sceneVals.get(22).floatValue();
                            ServerObjectItem indItem20 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem20.itemID = 22;
                            indItem20.setMiniFloatValue(fVal);
                            indicator5.addItem(indItem20);

                            fVal = sceneVals.get(23).floatValue();
                            ServerObjectItem indItem21 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem21.itemID = 23;
                            indItem21.setMiniFloatValue(fVal);
                            indicator5.addItem(indItem21);

                            fVal = sceneVals.get(24).floatValue();
                            ServerObjectItem indItem22 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem22.itemID = 24;
                            indItem22.setMiniFloatValue(fVal);
                            indicator5.addItem(indItem22);

                            fVal = sceneVals.get(25).floatValue();
                            ServerObjectItem indItem23 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem23.itemID = 25;
                            indItem23.setMiniFloatValue(fVal);
                            indicator5.addItem(indItem23);

                            val = sceneVals.get(26).intValue();
                            ServerObjectItem indItem24 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem24.itemID = 26;
                            indItem24.setByteValue(val);
                            indicator5.addItem(indItem24);

                            fVal = sceneVals.get(27).floatValue();
                            ServerObjectItem indItem25 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem25.itemID = 27;
                            indItem25.setMiniFloatValue(fVal);
                            indicator5.addItem(indItem25);

                            addToIncomingQueue(indicator5);

                            // Slots 34, 35, 36 and 38 reflect earlier sets of those IDs through
                            // the set handler's last branch. Slot 33 keeps its initial 0, because
                            // a set of item 33 writes slot 5.
                            DatapointValueIndication indicator6 = new DatapointValueIndication(ProtocolType.PVOne);

                            val = currentVals.get(33).intValue();
                            ServerObjectItem indItem26 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem26.itemID = 33;
                            indItem26.setByteValue(val);
                            indicator6.addItem(indItem26);

                            val = currentVals.get(34).intValue();
                            ServerObjectItem indItem27 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem27.itemID = 34;
                            indItem27.setByteValue(val);
                            indicator6.addItem(indItem27);

                            val = currentVals.get(35).intValue();
                            ServerObjectItem indItem28 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem28.itemID = 35;
                            indItem28.setByteValue(val);
                            indicator6.addItem(indItem28);

                            val = currentVals.get(36).intValue();
                            ServerObjectItem indItem29 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem29.itemID = 36;
                            indItem29.setByteValue(val);
                            indicator6.addItem(indItem29);

                            val = currentVals.get(38).intValue();
                            ServerObjectItem indItem30 = new ServerObjectItem(ProtocolType.PVOne);
                            indItem30.itemID = 38;
                            indItem30.setByteValue(val);
                            indicator6.addItem(indItem30);

                            addToIncomingQueue(indicator6);

                        } else if (((int) itm.getValues()[0] & 0xff) == 2) {

                            // Value 2 queues eight indications that carry the sceneVals snapshot
                            // under the same IDs the value-0 branch uses. Right after start, item
                            // 4 reports 64 and item 9 reports 24.
                            DatapointValueIndication indicator41 = new DatapointValueIndication(ProtocolType.PVOne);

                            val = sceneVals.get(3).intValue();
                            ServerObjectItem indItem41a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem41a.itemID = 3;
                            indItem41a.setByteValue(val);
                            indicator41.addItem(indItem41a);

                            val = sceneVals.get(4).intValue();
                            ServerObjectItem indItem41b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem41b.itemID = 4;
                            indItem41b.setByteValue(val);
                            indicator41.addItem(indItem41b);

                            addToIncomingQueue(indicator41);
                            DatapointValueIndication indicator4a = new DatapointValueIndication(ProtocolType.PVOne);

                            val = sceneVals.get(8).intValue();
                            ServerObjectItem indItem42a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem42a.itemID = 8;
                            indItem42a.setByteValue(val);
                            indicator4a.addItem(indItem42a);

                            ServerObjectItem indItem42b = new ServerObjectItem(ProtocolType.PVOne);
                            val = sceneVals.get(9).intValue();
                            indItem42b.itemID = 9;
                            indItem42b.setByteValue(val);
                            indicator4a.addItem(indItem42b);

                            addToIncomingQueue(indicator4a);

                            DatapointValueIndication indicator5a = new DatapointValueIndication(ProtocolType.PVOne);

                            val = sceneVals.get(18).intValue();
                            ServerObjectItem indItem43a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem43a.itemID = 18;
                            indItem43a.setByteValue(val);
                            indicator5a.addItem(indItem43a);

                            addToIncomingQueue(indicator5a);

                            DatapointValueIndication indicator6a = new DatapointValueIndication(ProtocolType.PVOne);

                            val = sceneVals.get(38).intValue();
                            ServerObjectItem indItem44a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem44a.itemID = 38;
                            indItem44a.setByteValue(val);
                            indicator6a.addItem(indItem44a);

                            addToIncomingQueue(indicator6a);

                            DatapointValueIndication indicator7a = new DatapointValueIndication(ProtocolType.PVOne);

                            val = sceneVals.get(41).intValue();
                            ServerObjectItem indItem45a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem45a.itemID = 41;
                            indItem45a.setByteValue(val);
                            indicator7a.addItem(indItem45a);

                            val = sceneVals.get(42).intValue();
                            ServerObjectItem indItem45b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem45b.itemID = 42;
                            indItem45b.setByteValue(val);
                            indicator7a.addItem(indItem45b);

                            addToIncomingQueue(indicator7a);

                            DatapointValueIndication indicator8a = new DatapointValueIndication(ProtocolType.PVOne);

                            val = sceneVals.get(45).intValue();
                            ServerObjectItem indItem46a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem46a.itemID = 45;
                            indItem46a.setByteValue(val);
                            indicator8a.addItem(indItem46a);

                            val = sceneVals.get(46).intValue();

                            ServerObjectItem indItem46b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem46b.itemID = 46;
                            indItem46b.setByteValue(val);
                            indicator8a.addItem(indItem46b);
                            addToIncomingQueue(indicator8a);
                            
                            DatapointValueIndication indicator9a = new DatapointValueIndication(ProtocolType.PVOne);

                            val = sceneVals.get(49).intValue();
                            ServerObjectItem indItem47a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem47a.itemID = 49;
                            indItem47a.setByteValue(val);
                            indicator9a.addItem(indItem47a);

                            val = sceneVals.get(50).intValue();
                            ServerObjectItem indItem47b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem47b.itemID = 50;
                            indItem47b.setByteValue(val);
                            indicator9a.addItem(indItem47b);
                            
                            addToIncomingQueue(indicator9a);

                            val = sceneVals.get(54).intValue();
                            DatapointValueIndication indicatora = new DatapointValueIndication(ProtocolType.PVOne);

                            ServerObjectItem indItem48a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem48a.itemID = 54;
                            indItem48a.setByteValue(val);
                            indicatora.addItem(indItem48a);

                            val = sceneVals.get(56).intValue();

                            ServerObjectItem indItem48b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem48b.itemID = 56;
                            indItem48b.setByteValue(val);
                            indicatora.addItem(indItem48b);
                            val = sceneVals.get(57).intValue();

                            ServerObjectItem indItem49a = new ServerObjectItem(ProtocolType.PVOne);
                            indItem49a.itemID = 57;
                            indItem49a.setByteValue(val);
                            indicatora.addItem(indItem49a);
                            val = sceneVals.get(58).intValue();

                            ServerObjectItem indItem49b = new ServerObjectItem(ProtocolType.PVOne);
                            indItem49b.itemID = 58;
                            indItem49b.setByteValue(val);
                            indicatora.addItem(indItem49b);
                            val = sceneVals.get(59).intValue();

                            ServerObjectItem indItem49c = new ServerObjectItem(ProtocolType.PVOne);
                            indItem49c.itemID = 59;
                            indItem49c.setByteValue(val);
                            indicatora.addItem(indItem49c);
                            addToIncomingQueue(indicatora);
                        }
                        break;
                    // Item 17 reports ID 18 with its masked byte, not as 1 or 0.
                    case 17:
                        DatapointValueIndication indicator7 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem31 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem31.itemID = 18;
                        indItem31.setByteValue((int) itm.getValues()[0] & 0xff);
                        indicator7.addItem(indItem31);
                        addToIncomingQueue(indicator7);
                        break;
                    // Item 28 reports the rounded value in slot 28 together with item 32. That
                    // value is the one the set handler stored when item 28 was the first item;
                    // otherwise it is the previous slot-28 value. Item 32 is 1 when the value
                    // exceeds 20.3, and the same flag is written into slot 32. A set of 20.3
                    // rounds to 20.5 and gives 1; a set of 20.2 rounds to 20.0 and gives 0.
                    case 28:
                        DatapointValueIndication indicator8 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem32a = new ServerObjectItem(ProtocolType.PVOne);
                        indItem32a.itemID = 28;
                        indItem32a.setMiniFloatValue(currentVals.get(28).floatValue());
                        indicator8.addItem(indItem32a);

                        ServerObjectItem indItem32b = new ServerObjectItem(ProtocolType.PVOne);
                        indItem32b.itemID = 32;
                        indItem32b.setByteValue(currentVals.get(28).floatValue() > 20.3f ? (byte) 1 : (byte) 0);
                        currentVals.set(32, currentVals.get(28).floatValue() > 20.3f ? 1 : 0);
                        indicator8.addItem(indItem32b);
                        addToIncomingQueue(indicator8);
                        break;
                    // Item 29 picks a fixed value for slot 28 from its masked byte: 0 or 1 gives
                    // 21, 2 gives 19, 3 gives 17, and anything above 3 gives 7. The indication
                    // reports items 28, 32 and 29, in that order.
                    case 29:
                        DatapointValueIndication indicator9 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem33a = new ServerObjectItem(ProtocolType.PVOne);
                        indItem33a.itemID = 28;
                        float fVal = 21.0f;
                        // Slot 32 is cleared first and set back to 1 only in the first branch, so
                        // every path leaves it matching the item-32 value sent below.
                        currentVals.set(32, 0);
                        if (((int) itm.getValues()[0] & 0xff) < 2) {
                            fVal = 21.f;
                            currentVals.set(32, 1);
                        } else if (((int) itm.getValues()[0] & 0xff) == 2) {
                            fVal = 19.f;
                        } else if (((int) itm.getValues()[0] & 0xff) == 3) {
                            fVal = 17.f;
                        } else {
                            fVal = 7.f;
                        }
                        // Writing slot 28 here means a later get request, or a later item-28
                        // indication, reports this value.
                        currentVals.set(28, fVal);
                        indItem33a.setMiniFloatValue(fVal);
                        indicator9.addItem(indItem33a);

                        ServerObjectItem indItem33b = new ServerObjectItem(ProtocolType.PVOne);
                        indItem33b.itemID = 32;
                        indItem33b.setByteValue(fVal == 21.f ? (byte) 1 : (byte) 0);
                        indicator9.addItem(indItem33b);

                        ServerObjectItem indItem33c = new ServerObjectItem(ProtocolType.PVOne);
                        indItem33c.itemID = 29;
                        // The raw first byte is echoed without the 0xff mask used in the other
                        // cases. Slot 29 was already updated by the set handler's last branch when
                        // item 29 was the first item.
                        indItem33c.setByteValue(itm.getValues()[0]);
                        indicator9.addItem(indItem33c);
                        addToIncomingQueue(indicator9);
                        break;
                    // Item 33 reports ID 5 as 1 or 0, the slot the set handler writes for item 33.
                    case 33:
                        DatapointValueIndication indicator10 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem34 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem34.itemID = 5;
                        indItem34.setByteValue(((int) itm.getValues()[0] & 0xff) > 0 ? (byte) 1 : (byte) 0);
                        indicator10.addItem(indItem34);
                        addToIncomingQueue(indicator10);
                        break;
                    // Item 36 echoes its own masked byte under ID 36.
                    case 36:
                        DatapointValueIndication indicator11 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem35 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem35.itemID = 36;
                        indItem35.setByteValue((int) itm.getValues()[0] & 0xff);
                        indicator11.addItem(indItem35);
                        addToIncomingQueue(indicator11);
                        break;
                    // Item 37 reports ID 38 as 1 or 0.
                    case 37:
                        DatapointValueIndication indicator12 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem36 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem36.itemID = 38;
                        indItem36.setByteValue(((int) itm.getValues()[0] & 0xff) > 0 ? (byte) 1 : (byte) 0);
                        indicator12.addItem(indItem36);
                        addToIncomingQueue(indicator12);
                        break;
                    // Same two-item pattern as item 1, for IDs 41 and 42, updating slot 40.
                    case 39:
                        DatapointValueIndication indicator13 = new DatapointValueIndication(ProtocolType.PVOne);
                        indicator13.startDatapoint = 41;
                        indicator13.numberOfDatapoints = 2;

                        ServerObjectItem indItem37a = new ServerObjectItem(ProtocolType.PVOne);
                        indItem37a.itemID = 41;
                        indItem37a.setByteValue((int) itm.getValues()[0] & 0xff);
                        indicator13.addItem(indItem37a);

                        ServerObjectItem indItem37b = new ServerObjectItem(ProtocolType.PVOne);
                        indItem37b.itemID = 42;
                        indItem37b.setByteValue(((int) itm.getValues()[0] & 0xff) * 255);
                        currentVals.set(40, (itm.getValues()[0] & 0xff) * 255);
                        indicator13.addItem(indItem37b);

                        addToIncomingQueue(indicator13);
                        break;
                    // Item 40 reports ID 41 as 1 or 0.
                    case 40:
                        DatapointValueIndication indicator14 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem38 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem38.itemID = 41;
                        indItem38.setByteValue(((int) itm.getValues()[0] & 0xff) > 0 ? (byte) 1 : (byte) 0);
                        indicator14.addItem(indItem38);
                        addToIncomingQueue(indicator14);
                        break;
                    // Same two-item pattern as item 1, for IDs 45 and 46, updating slot 44.
                    case 43:
                        DatapointValueIndication indicator15 = new DatapointValueIndication(ProtocolType.PVOne);
                        indicator15.startDatapoint = 45;
                        indicator15.numberOfDatapoints = 2;

                        ServerObjectItem indItem39a = new ServerObjectItem(ProtocolType.PVOne);
                        indItem39a.itemID = 45;
                        indItem39a.setByteValue((int) itm.getValues()[0] & 0xff);
                        indicator15.addItem(indItem39a);

                        val = currentVals.get(44).intValue();
                        ServerObjectItem indItem39b = new ServerObjectItem(ProtocolType.PVOne);
                        indItem39b.itemID = 46;
                        indItem39b.setByteValue(((int) itm.getValues()[0] & 0xff) * 255);
                        currentVals.set(44, (itm.getValues()[0] & 0xff) * 255);
                        indicator15.addItem(indItem39b);

                        addToIncomingQueue(indicator15);
                        break;
                    // Item 44 reports ID 45 as 1 or 0.
                    case 44:
                        DatapointValueIndication indicator16 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem40 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem40.itemID = 45;
                        indItem40.setByteValue(((int) itm.getValues()[0] & 0xff) > 0 ? (byte) 1 : (byte) 0);
                        indicator16.addItem(indItem40);
                        addToIncomingQueue(indicator16);
                        break;
                    // Same two-item pattern as item 1, for IDs 49 and 50, updating slot 48.
                    case 47:
                        DatapointValueIndication indicatorg = new DatapointValueIndication(ProtocolType.PVOne);
                        indicatorg.startDatapoint = 49;
                        indicatorg.numberOfDatapoints = 2;
                        ServerObjectItem indItem41a = new ServerObjectItem(ProtocolType.PVOne);
                        indItem41a.itemID = 49;
                        indItem41a.setByteValue((int) itm.getValues()[0] & 0xff);
                        indicatorg.addItem(indItem41a);

                        ServerObjectItem indItem41b = new ServerObjectItem(ProtocolType.PVOne);
                        indItem41b.itemID = 50;
                        indItem41b.setByteValue(((int) itm.getValues()[0] & 0xff) * 255);
                        currentVals.set(48, (itm.getValues()[0] & 0xff) * 255);
                        indicatorg.addItem(indItem41b);

                        addToIncomingQueue(indicatorg);
                        break;
                    // Item 48 reports ID 49 as 1 or 0.
                    case 48:
                        DatapointValueIndication indicatorh = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem42 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem42.itemID = 49;
                        indItem42.setByteValue(((int) itm.getValues()[0] & 0xff) > 0 ? (byte) 1 : (byte) 0);
                        indicatorh.addItem(indItem42);
                        addToIncomingQueue(indicatorh);
                        break;
                    // Item 51 reports ID 52 as 1 or 0, while the set handler stores the raw byte
                    // in slot 52. A later get of ID 52 can therefore return, for example, 200
                    // where the indication said 1.
                    case 51:
                        DatapointValueIndication indicator17 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem43 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem43.itemID = 52;
                        indItem43.setByteValue(((int) itm.getValues()[0] & 0xff) > 0 ? (byte) 1 : (byte) 0);
                        indicator17.addItem(indItem43);
                        addToIncomingQueue(indicator17);
                        break;
                    // Items 57, 58 and 59 each echo their own masked byte under their own ID.
                    case 57:
                        DatapointValueIndication indicator18 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem44 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem44.itemID = 57;
                        indItem44.setByteValue((int) itm.getValues()[0] & 0xff);
                        indicator18.addItem(indItem44);
                        addToIncomingQueue(indicator18);
                        break;
                    case 58:
                        DatapointValueIndication indicator19 = new DatapointValueIndication(ProtocolType.PVOne);

                        ServerObjectItem indItem45 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem45.itemID = 58;
                        indItem45.setByteValue((int) itm.getValues()[0] & 0xff);
                        indicator19.addItem(indItem45);
                        addToIncomingQueue(indicator19);
                        break;
                    case 59:
                        DatapointValueIndication indicator20 = new DatapointValueIndication(ProtocolType.PVOne);
                
                        ServerObjectItem indItem46 = new ServerObjectItem(ProtocolType.PVOne);
                        indItem46.itemID = 59;
                        indItem46.setByteValue((int) itm.getValues()[0] & 0xff);
                        indicator20.addItem(indItem46);
                        addToIncomingQueue(indicator20);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Answers only a request whose startDatapoint equals the ID of SIIDHardwareType; any other
     * server item request queues nothing, so the caller gets no reply. The reply holds one item
     * with ID 1 whose value is a fixed six-byte string.
     */
    public void createServerItem(GetServerItemRequest req) {
        ServerItemID id = ServerItemID.SIIDHardwareType;
        if (req.startDatapoint == id.getServerItemID()) {
            GetServerItemResponse resp = new GetServerItemResponse();
            resp.startDatapoint = 0;
            resp.numberOfDatapoints = 1;
            ServerObjectItem itm = new ServerObjectItem(ProtocolType.PVOne);
            itm.itemID = 1;
            byte[] hardwareId = {(byte) 0x00, (byte) 0x00, (byte) 0xc5, (byte) 0x07, (byte) 0x01, (byte) 0x04};
            // The length argument 6 equals the size of the array above.
            itm.setStringValue(hardwareId, 6);
            resp.addItem(itm);
            addToIncomingQueue(resp);
        }
    }

    /**
     * Overridden with an empty body, so calling keepAlive on this connector sends and queues
     * nothing.
     */
    @Override
    protected void keepAlive() {
    
    }
    
    
    /**
     * Timer task that moves the caller's connectionState one step per run and finishes the
     * simulated connection on reaching CSDone. It runs on the Timer's thread, so everything it
     * triggers runs there too, including the startup indications.
     */
    class NextConnectionStep extends TimerTask {

        /**
         * The connector whose state, timer and flags this task changes.
         */
        DemoConnector caller;

        NextConnectionStep(DemoConnector connector) {
            caller = connector;
        }

        /**
         * Each run moves the state one step through the order below. With openConnection at time
         * 0, the run at about 250 ms moves CSStartUp to CSResolveAddress, and the run at about
         * 1500 ms moves CSConnect to CSDone.
         */
        @Override
        public void run() {
            switch (caller.connectionState) {
                case CSStartUp:
                    caller.connectionState = ConnectionState.CSResolveAddress;
                    break;
                case CSResolveAddress:
                    caller.connectionState = ConnectionState.CSOpenSocket;
                    break;
                case CSOpenSocket:
                    caller.connectionState = ConnectionState.CSSearchPort;

                    break;
                case CSSearchPort:
                    caller.connectionState = ConnectionState.CSHandshake;

                    break;
                case CSHandshake:
                    caller.connectionState = ConnectionState.CSConnect;

                    break;
                case CSConnect:
                    caller.connectionState = ConnectionState.CSDone;

                    break;
                // CSDone, CSClosed and any other state are left unchanged, and the run then only
                // reports progress.
                default:

                    break;
            }
            // Called before the CSDone check, so the delegate hears the final transition before
            // the listener and sender start.
            caller.connectionProgress();
            if (caller.connectionState == ConnectionState.CSDone) {
                // Cancelling from inside the task's own run makes this the last execution. Nulling
                // the field marks that no connection attempt is ticking.
                caller.timer.cancel();
                caller.timer = null;
                // connected becomes true before initListener and initSender run.
                caller.connected = true;
                caller.connecting = false;
                // Each start is wrapped on its own, so a failure starting the listener is printed
                // and the sender is still started.
                try {
                    caller.initListener();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    caller.initSender();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                // The startup batch is built as if item 16 had been set to 1, but only
                // createIndicators is called. currentVals does not change, no
                // SetDatapointValueResponse is queued, and only the ten value-1 indications reach
                // incoming.
                SetDatapointValueRequest dummyReq = new SetDatapointValueRequest(ProtocolType.PVOne);
                ServerObjectItem itm = new ServerObjectItem(ProtocolType.PVOne);
                itm.itemID = 16;
                itm.setByteValue((byte)1);
                dummyReq.addItem(itm);
                caller.createIndicators(dummyReq);
            }
        }
    }
}
