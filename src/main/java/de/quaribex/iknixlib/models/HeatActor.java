/*
 * Models a heating controller that has a setpoint, a current temperature, a heating status and an
 * operating mode. The mode is written either as one byte to dpMode or, when dpMode is 0, as a pair
 * of bit datapoints dpModeH and dpModeL. Zero ids are treated as not configured. setCurrent writes
 * the setpoint as a mini float, and the port reports it back on dpSetRet. Incoming items for the
 * six response datapoints become named events that are passed to every listener. Every command
 * builds one request, adds its items, and queues it on the actor's port.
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

public class HeatActor extends Actor implements Parcelable, Serializable {

    private static final long serialVersionUID = -1482504369105142406L;
    /**
     * dpSet is write-only. The value written to it comes back on dpSetRet, while dpCurrent and
     * dpHeat are only read.
     */
    public int dpCurrent, dpSet, dpSetRet, dpMode, dpHeat, dpModeH, dpModeL;

    public HeatActor() {
        super(ActorType.ATHeats);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in declaration order, which the Parcel constructor must repeat
        // exactly.
        out.writeInt(aid);
        out.writeInt(type.getActorType());
        out.writeString(name);
        out.writeInt(portId);

        out.writeInt(dpCurrent);
        out.writeInt(dpSet);
        out.writeInt(dpSetRet);
        out.writeInt(dpMode);
        out.writeInt(dpHeat);
        out.writeInt(dpModeH);
        out.writeInt(dpModeL);
    }

    private HeatActor(Parcel in) {
        this.aid = in.readInt();
        this.type = ActorType.getEnum(in.readInt());
        this.name = in.readString();
        this.portId = in.readInt();
        this.dpCurrent = in.readInt();
        this.dpSet = in.readInt();
        this.dpSetRet = in.readInt();
        this.dpMode = in.readInt();
        this.dpHeat = in.readInt();
        this.dpModeH = in.readInt();
        this.dpModeL = in.readInt();
    }

    public static final Parcelable.Creator<HeatActor> CREATOR = new Parcelable.Creator<HeatActor>() {
        public HeatActor createFromParcel(Parcel in) {
            return new HeatActor(in);
        }

        public HeatActor[] newArray(int size) {
            return new HeatActor[size];
        }
    };

    public void onPortInit() {
    }


    /**
     * Modes 0, 1 and 2 are supported. The request may hold one or two items, depending on which
     * mode datapoints are configured.
     */
    public boolean setMode(int mode) {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        if (dpMode != 0) {
            ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
            soItem.itemID = dpMode;
            // The byte is shifted up by one, so mode 0 is sent as 1 and mode 2 as 3.
            soItem.setByteValue(mode + 1);
            soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
            req.addItem(soItem);
        } else {
            boolean high, low, sendlow;
            low = false;
            sendlow = true;
            high = false;
            // The bit pair is H=0 L=1 for mode 0, H=0 L=0 for mode 1, and H=1 with L left
            // untouched for mode 2. Any other mode keeps the defaults and so sends the same as
            // mode 1.
            switch (mode) {
                case 0:
                    low = true;
                    high = false;
                    break;
                case 1:
                    low = false;
                    high = false;
                    break;
                case 2:
                    sendlow = false;
                    high = true;
                    break;
            }

            ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
            soItem.itemID = dpModeH;
            if (high)
                soItem.setByteValue(1);
            else
                soItem.setByteValue(0);
            soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
            req.addItem(soItem);
            // The low bit is skipped only for mode 2, so the high bit alone selects that mode.
            if (sendlow) {
                soItem = new ServerObjectRequestItem(port.protocolType);
                soItem.itemID = dpModeL;
                if (low)
                    soItem.setByteValue(1);
                else
                    soItem.setByteValue(0);
                soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
                req.addItem(soItem);
            }
        }

        port.addToSendQueue(req);
        return true;
    }


    /**
     * These are the datapoints this actor can write: the mode ids and the setpoint.
     */
    public boolean hasReqDatapoint(int datapoint) {
        return (dpMode == datapoint ||
                dpModeH == datapoint ||
                dpModeL == datapoint ||
                dpSet == datapoint);
    }

    /**
     * These are the datapoints whose values this actor consumes. They include all three mode ids,
     * because any of them may report the mode.
     */
    public boolean hasResDatapoint(int datapoint) {
        return (dpMode == datapoint ||
                dpModeH == datapoint ||
                dpModeL == datapoint ||
                dpCurrent == datapoint ||
                dpSetRet == datapoint ||
                dpHeat == datapoint);
    }

    public void refresh() {

    }

    public boolean processResponse(ServerObjectResponse res) {
        return false;
    }

    public boolean processServerObjectItem(ServerObjectItem soItm) {
        ActorValueChangedEvent avce;
        // Each response datapoint maps to its own event name, and the first matching branch wins
        // if ids are shared. An item with any other id returns false and fires no event.
        if (soItm.itemID == dpMode)
            avce = new ActorValueChangedEvent(this, soItm, "set_heatmode");
        else if (soItm.itemID == dpModeL)
            avce = new ActorValueChangedEvent(this, soItm, "set_heatmodel");
        else if (soItm.itemID == dpModeH)
            avce = new ActorValueChangedEvent(this, soItm, "set_heatmodeh");
        else if (soItm.itemID == dpCurrent)
            avce = new ActorValueChangedEvent(this, soItm, "set_current");
        else if (soItm.itemID == dpSetRet)
            avce = new ActorValueChangedEvent(this, soItm, "set_basis");
        else if (soItm.itemID == dpHeat)
            avce = new ActorValueChangedEvent(this, soItm, "set_heatstatus");
        else
            return false;
        if (listeners != null) {
            // Loops over a copy of the listener list, so listeners may change the list during
            // notification.
            Vector vtemp = (Vector) listeners.clone();
            for (int x = 0; x < vtemp.size(); x++) {
                ActorListener target = ((ActorListener) vtemp.elementAt(x));
                target.ActorNotification(avce);
            }
        }
        return true;
    }

    public boolean setCurrent(float val) {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);

        soItem.itemID = dpSet;
        // The setpoint is always encoded as a mini float. Unlike ControlActor, this method does
        // not look at any data type.
        soItem.setMiniFloatValue(val);
        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    public void onZoneInit() {
        // The setpoint feedback, current temperature and heating status are always registered. The
        // mode datapoints are registered only when they are non-zero, since either the byte or the
        // bit pair is unused.
        port.registerValueRequest(dpSetRet);
        if (dpMode != 0)
            port.registerValueRequest(dpMode);
        if (dpModeL != 0)
            port.registerValueRequest(dpModeL);
        if (dpModeH != 0)
            port.registerValueRequest(dpModeH);
        port.registerValueRequest(dpCurrent);
        port.registerValueRequest(dpHeat);
    }

}
