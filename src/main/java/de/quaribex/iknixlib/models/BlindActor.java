/*
 * Represents a window blind actor whose four fields hold bus datapoint ids. Each command method
 * builds a set-value request with one item, gives it the set-and-send-on-bus command, and queues
 * it on the actor's port, so the port must be set before any command is called. Incoming items for
 * the two position datapoints go through the same polarity rule and are then passed to every
 * listener as a "set_value" event. isHighActive flips the values sent for up/down and position,
 * but not the values sent for the slats.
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

public class BlindActor extends Actor implements Parcelable, Serializable {

    private static final long serialVersionUID = -8733782828327235389L;

    /**
     * Datapoint ids on the bus: up/down drive, slat step, position feedback, and position
     * setpoint.
     */
    public int dpUpDown, dpLamelle, dpPosRet, dpPos;
    /**
     * Defaults to "0". In the code shown it is only carried through the parcel.
     */
    public String buttonNameDef = "0";

    /**
     * When false, the up/down values are swapped and position values are mirrored. When true, both
     * are sent and reported unchanged.
     */
    public boolean isHighActive;

    public BlindActor() {
        super(ActorType.ATBlinds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back one for one.
        // Adding a field means adding it at the same place in both.
        out.writeInt(aid);
        out.writeInt(type.getActorType());
        out.writeString(name);
        out.writeInt(portId);

        out.writeInt(dpUpDown);
        out.writeInt(dpLamelle);
        out.writeInt(dpPosRet);
        out.writeInt(dpPos);

        out.writeString(buttonNameDef);

        // A Parcel has no boolean write here, so the flag travels as 1 or 0.
        out.writeInt(isHighActive ? 1 : 0);
    }

    private BlindActor(Parcel in) {
        this.aid = in.readInt();
        // The actor type is rebuilt from its int code, not taken from the no-arg constructor.
        this.type = ActorType.getEnum(in.readInt());
        this.name = in.readString();
        this.portId = in.readInt();

        this.dpUpDown = in.readInt();
        this.dpLamelle = in.readInt();
        this.dpPosRet = in.readInt();
        this.dpPos = in.readInt();

        this.buttonNameDef = in.readString();

        this.isHighActive = in.readInt() == 1;
    }

    public static final Parcelable.Creator<BlindActor> CREATOR = new Parcelable.Creator<BlindActor>() {
        public BlindActor createFromParcel(Parcel in) {
            return new BlindActor(in);
        }

        public BlindActor[] newArray(int size) {
            return new BlindActor[size];
        }
    };

    /**
     * Sends 0 to the up/down datapoint when high-active and 1 otherwise. switchOff sends the
     * opposite value. The method always returns true, because it only queues the request and never
     * waits for the bus.
     */
    public boolean switchOn() {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);

        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpUpDown;
        if (isHighActive)
            soItem.setByteValue(0);
        else
            soItem.setByteValue(1);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }


    public boolean switchOff() {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);

        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpUpDown;
        if (isHighActive)
            soItem.setByteValue(1);
        else
            soItem.setByteValue(0);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    /**
     * Steps the slats by writing 0 to the slat datapoint. switchOffShort writes 1 there. Unlike
     * the up/down commands, neither one checks isHighActive.
     */
    public boolean switchOnShort() {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);

        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpLamelle;
        soItem.setByteValue(0);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    public boolean switchOffShort() {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);

        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpLamelle;
        soItem.setByteValue(1);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    public boolean dimmToValue(int val) {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        soItem.itemID = dpPos;
        // Mirrors the position when not high-active, for example 64 becomes 255 - 64 = 191. The
        // value is not clamped, so callers must pass a value from 0 to 255.
        if (!isHighActive)
            val = 255 - val;
        soItem.setByteValue(val);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }


    public void onPortInit() {

    }

    /**
     * Only datapoints this actor writes to count as request datapoints, so position feedback is
     * left out here but included in hasResDatapoint.
     */
    public boolean hasReqDatapoint(int datapoint) {
        return (dpUpDown == datapoint ||
                dpLamelle == datapoint ||
                dpPos == datapoint);
    }

    public boolean hasResDatapoint(int datapoint) {
        return (dpUpDown == datapoint ||
                dpLamelle == datapoint ||
                dpPosRet == datapoint ||
                dpPos == datapoint);
    }

    public void refresh() {

    }

    public boolean processResponse(ServerObjectResponse res) {
        return false;
    }

    public void onZoneInit() {
        // Only the position feedback is registered for value requests, which makes it the one
        // value the port is asked to report on zone start.
        port.registerValueRequest(dpPosRet);
    }


    public boolean processServerObjectItem(ServerObjectItem soItm) {
        if (soItm.itemID == dpPos || soItm.itemID == dpPosRet) {
            // The upper bound is 0xFF only when both position datapoints are set to positive ids,
            // and 0x01 otherwise.
            Byte maxVal = (byte) ((dpPos > 0 && dpPosRet > 0) ? 0xFF : 0x01);
            if (!isHighActive)
                soItm.setByteValue(maxVal - soItm.getValues()[0]);
            ActorValueChangedEvent avce = new ActorValueChangedEvent(this, soItm, "set_value");
            if (listeners != null) {
                // Loops over a copy of the listener list, so a listener that adds or removes
                // listeners while being notified does not change the loop.
                Vector vtemp = (Vector) listeners.clone();
                for (int x = 0; x < vtemp.size(); x++) {
                    ActorListener target = ((ActorListener) vtemp.elementAt(x));
                    target.ActorNotification(avce);
                }
            }
            return true;
        }
        // Returning false tells the caller that this actor did not consume the item.
        System.out.println("leave server item unprocessed.");
        return false;
    }
}
