/*
 * Models a bus-connected light whose switch, dimming and red, green and blue channels each have a
 * command datapoint and a feedback ("Ret") datapoint. Each command method builds a
 * SetDatapointValueRequest holding one item for the chosen datapoint and queues it on the port
 * without waiting for a reply. Incoming server items are matched against both datapoint sets and
 * turned into ActorValueChangedEvent notifications for the registered listeners. onZoneInit asks
 * the port for the feedback values. The Parcelable methods write and read the fields in one fixed
 * order.
 */
package de.quaribex.iknixlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.quaribex.iknixlib.server.ServerObjectDPCommand;
import de.quaribex.iknixlib.server.ServerObjectItem;
import de.quaribex.iknixlib.server.ServerObjectRequestItem;
import de.quaribex.iknixlib.server.ServerObjectResponse;
import de.quaribex.iknixlib.server.SetDatapointValueRequest;

import java.io.Serializable;
import java.util.Vector;

public class LightActor extends Actor implements Parcelable, Serializable {


    /**
     * Fixed serialization id; changing it makes instances serialized before the change unreadable.
     */
    private static final long serialVersionUID = 7010671449534997634L;

    public LightActor()
    {
        // The actor type is always ATLights, whichever constructor is used.
        super(ActorType.ATLights);
    }

    /**
     * A value of 0 means no switch datapoint; switchOn and switchOff then address dpDimm instead.
     */
    public int dpSwitch;
    /**
     * Feedback datapoints on which the device reports its state; hasResDatapoint and onZoneInit
     * use only these.
     */
    public int dpSwitchRet;

    public int dpDimm;
    public int dpDimmRet;

    public int dpRed;
    public int dpRedRet;
    public int dpGreen;
    public int dpGreenRet;
    public int dpBlue;
    public int dpBlueRet;

    /**
     * onZoneInit requests dimming feedback only when this is 0.
     */
    public int controlType;
    /**
     * When true, onZoneInit also requests the red, green and blue feedback values.
     */
    public boolean color;
    public boolean value;
    public boolean slider;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeInt(aid);
        out.writeInt(type.getActorType());
        out.writeString(name);
        out.writeInt(portId);

        out.writeInt(dpSwitch);
        out.writeInt(dpSwitchRet);

        out.writeInt(dpDimm);
        out.writeInt(dpDimmRet);



        out.writeInt(dpRed);
        out.writeInt(dpRedRet);
        out.writeInt(dpGreen);
        out.writeInt(dpGreenRet);
        out.writeInt(dpBlue);
        out.writeInt(dpBlueRet);

        out.writeInt(controlType);

        // Booleans are written as ints, 1 for true and 0 for false.
        out.writeInt(color?1:0);
        out.writeInt(slider?1:0);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<LightActor> CREATOR
            = new Parcelable.Creator<LightActor>() {
        public LightActor createFromParcel(Parcel in) {
            return new LightActor(in);
        }

        public LightActor[] newArray(int size) {
            return new LightActor[size];
        }
    };

    private LightActor(Parcel in)
    {
        this.aid = in.readInt();
        // The type is stored as its int code and mapped back to the enum with getEnum.
        this.type = ActorType.getEnum(in.readInt());
        this.name = in.readString();
        this.portId = in.readInt();

        this.dpSwitch = in.readInt();
        this.dpSwitchRet = in.readInt();

        this.dpDimm = in.readInt();
        this.dpDimmRet = in.readInt();

        this.dpRed = in.readInt();
        this.dpRedRet = in.readInt();
        this.dpGreen = in.readInt();
        this.dpGreenRet = in.readInt();
        this.dpBlue = in.readInt();
        this.dpBlueRet = in.readInt();

        this.controlType = in.readInt();
        // Any stored int other than 1 reads back as false.
        this.color = in.readInt()==1?true:false;
        this.slider = in.readInt()==1?true:false;
    }




    @Override
    public void onPortInit() {

    }

    @Override
    public boolean switchOn() {
        // Request and item are both built for the port's protocol type, as in every command method
        // below.
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);

        // Without a switch datapoint, "on" writes 0xff, the largest one-byte value, to the dimming
        // datapoint instead of 1 to the switch datapoint.
        if (dpSwitch == 0)
        {
            soItem.itemID = dpDimm;
            soItem.setByteValue(0xff);
        }
        else {
            soItem.itemID = dpSwitch;
            soItem.setByteValue(1);
        }
        // Asks the server to store the new value and also send it on the bus.
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        // The method returns true once the request is queued, whatever the device later does.
        port.addToSendQueue(req);
        return true;
    }

    @Override
    public boolean switchOff() {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpSwitch;
        if (dpSwitch == 0)
        {
            soItem.itemID = dpDimm;
        }
        else
        {
            soItem.itemID = dpSwitch;
        }
        // "Off" writes 0 to whichever datapoint was chosen above.
        soItem.setByteValue(0);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    @Override
    public boolean dimmToValue(int val) {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpDimm;
        // val goes to setByteValue unchanged; no range check happens here.
        soItem.setByteValue(val);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    @Override
    public boolean setColor(int red, int green, int blue) {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpRed;
        // Each component keeps only its low 8 bits, so red = 300 (0x12C) is sent as 0x2C.
        byte[] val = {(byte)(red&0xff),(byte)(green&0xff),(byte)(blue&0xff)};
        System.out.printf(" RGB : %x %x %x\n",val[0],val[1],val[2]);
        // All three bytes go as one three-byte value to dpRed alone; dpGreen and dpBlue are not
        // written.
        soItem.setStringValue(val, 3);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    @Override
    public boolean setRedToValue(int val) {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpRed;
        soItem.setByteValue(val);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    @Override
    public boolean setGreenToValue(int val) {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpGreen;
        soItem.setByteValue(val);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    @Override
    public boolean setBlueToValue(int val) {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpBlue;
        soItem.setByteValue(val);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    @Override
    public boolean hasReqDatapoint(int datapoint) {
        // Unset datapoint fields hold 0, so a query for 0 returns true whenever any command
        // datapoint is unset.
        return dpSwitch ==datapoint || dpDimm ==datapoint || dpRed ==datapoint ||
                dpGreen ==datapoint || dpBlue ==datapoint;
    }

    @Override
    public boolean hasResDatapoint(int datapoint) {
        return dpSwitchRet ==datapoint || dpDimmRet ==datapoint || dpRedRet ==datapoint ||
                dpGreenRet ==datapoint || dpBlueRet ==datapoint;
    }

    @Override
    public boolean processResponse(ServerObjectResponse resp) {
        // Always false; responses are not handled by this actor.
        return false;
    }

    @Override
    public boolean processServerObjectItem(ServerObjectItem soItm) {
        ActorValueChangedEvent avce;
        boolean processed = false;
        if (soItm.itemID == dpSwitch || soItm.itemID == dpSwitchRet)
        {
            // Only the first value byte is read; exactly 1 gives switch_on, and any other value,
            // 0xff included, gives switch_off.
            if (soItm.getValues()[0]==1) {
                avce = new ActorValueChangedEvent(this, soItm, "switch_on");
            }

            else
                avce = new ActorValueChangedEvent(this, soItm, "switch_off");
        }
        else if (soItm.itemID == dpDimm || soItm.itemID == dpDimmRet)
        {
            avce = new ActorValueChangedEvent(this,soItm,"set_value");
        }
        else if (dpRed == soItm.itemID || dpRedRet == soItm.itemID)
        {
            avce = new ActorValueChangedEvent(this,soItm,"set_red");
        }
        else if (dpGreen == soItm.itemID || dpGreenRet == soItm.itemID)
        {
            avce = new ActorValueChangedEvent(this,soItm,"set_green");
        }
        else if (dpBlue == soItm.itemID || dpBlueRet == soItm.itemID)
        {
            avce = new ActorValueChangedEvent(this,soItm,"set_blue");
        }

        else
        {
            // An unmatched item returns false and no listener is notified.
            System.out.println("leave server item unprocessed.");
            return processed;
        }
        if (listeners!=null) {
            // Listeners are notified from a copy, so a listener that adds or removes listeners
            // does not disturb this loop.
            Vector vtemp = (Vector) this.listeners.clone();
            for (int x = 0; x < vtemp.size(); x++) {
                ActorListener target = (ActorListener) vtemp.elementAt(x);
                target.ActorNotification(avce);
            }
        }
        // A matched item returns true even when there are no listeners.
        return true;
    }

    @Override
    public void onZoneInit() {
        // Switch feedback is always requested, even when dpSwitchRet is 0.
        port.registerValueRequest(this.dpSwitchRet);
        if (this.controlType == 0)
            port.registerValueRequest(this.dpDimmRet);
        if (this.color)
        {
            port.registerValueRequest(this.dpRedRet);
            port.registerValueRequest(this.dpGreenRet);
            port.registerValueRequest(this.dpBlueRet);
        }
    }

    @Override
    public void refresh() {
        // Refreshing re-registers the same feedback requests that zone initialization made.
        this.onZoneInit();
    }
}
