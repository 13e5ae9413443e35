/*
 * Models a generic value control. Setpoints are written to one datapoint, while a returned
 * setpoint and a measured value come back on two others. setCurrent encodes a float according to
 * dataType and queues it on the port as a single set-and-send-on-bus item. processServerObjectItem
 * turns matching incoming items into "set_value" or "set_actual" events for the listeners. Fields
 * travel through a Parcel in a fixed order, and unit, limits and flags are only carried along in
 * the code shown.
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

public class ControlActor extends Actor implements Parcelable, Serializable {

    private static final long serialVersionUID = 9049633792949533461L;

    /**
     * dpSet is the only datapoint this actor writes. dpSetRet and dpAct are only read from the
     * port.
     */
    public int dpSet, dpSetRet, dpAct;
    /**
     * Decides how setCurrent encodes its value. It must not be null when the actor is written to a
     * Parcel.
     */
    public KnixDataTypes dataType;
    public String unit;
    public float minVal, maxVal;

    public boolean isAlarm, isAlarmLower, isEditable, isSliderable;

    public ControlActor() {
        super(ActorType.ATControls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the Parcel constructor.
        out.writeInt(aid);
        out.writeInt(type.getActorType());
        out.writeString(name);
        out.writeInt(portId);

        out.writeInt(dpSet);
        out.writeInt(dpSetRet);
        out.writeInt(dpAct);
        out.writeInt(dataType.getKnixDataTypes());
        out.writeString(unit);
        out.writeFloat(minVal);
        out.writeFloat(maxVal);
        // The flags are written in a different order from their declaration, and the Parcel
        // constructor reads them in this same written order.
        out.writeInt(isEditable ? 1 : 0);
        out.writeInt(isSliderable ? 1 : 0);
        out.writeInt(isAlarmLower ? 1 : 0);
        out.writeInt(isAlarm ? 1 : 0);
    }

    private ControlActor(Parcel in) {
        this.aid = in.readInt();
        this.type = ActorType.getEnum(in.readInt());
        this.name = in.readString();
        this.portId = in.readInt();
        this.dpSet = in.readInt();
        this.dpSetRet = in.readInt();
        this.dpAct = in.readInt();
        // Maps the stored code back to a data type, and an unknown code becomes DTUndefined.
        this.dataType = KnixDataTypes.getEnum(in.readInt());
        this.unit = in.readString();
        this.minVal = in.readFloat();
        this.maxVal = in.readFloat();
        this.isEditable = in.readInt() == 1;
        this.isSliderable = in.readInt() == 1;
        this.isAlarmLower = in.readInt() == 1;
        this.isAlarm = in.readInt() == 1;
    }

    public static final Parcelable.Creator<ControlActor> CREATOR = new Parcelable.Creator<ControlActor>() {
        public ControlActor createFromParcel(Parcel in) {
            return new ControlActor(in);
        }

        public ControlActor[] newArray(int size) {
            return new ControlActor[size];
        }
    };

    public void onPortInit() {
    }

    public boolean hasReqDatapoint(int datapoint) {
        return dpSet == datapoint;
    }

    public boolean hasResDatapoint(int datapoint) {
        return dpSetRet == datapoint || dpAct == datapoint;
    }

    public void refresh() {

    }

    public boolean processResponse(ServerObjectResponse res) {
        return false;
    }

    public boolean processServerObjectItem(ServerObjectItem soItm) {
        ActorValueChangedEvent avce;
        // If dpSetRet and dpAct hold the same id, the "set_value" branch wins. An item with any
        // other id returns false and fires no event.
        if (soItm.itemID == dpSetRet)
            avce = new ActorValueChangedEvent(this, soItm, "set_value");
        else if (soItm.itemID == dpAct)
            avce = new ActorValueChangedEvent(this, soItm, "set_actual");
        else
            return false;
        if (listeners != null) {
            Vector vtemp = (Vector) listeners.clone();
            for (int x = 0; x < vtemp.size(); x++) {
                ActorListener target = ((ActorListener) vtemp.elementAt(x));
                target.ActorNotification(avce);
            }
        }
        return true;
    }

    /**
     * The float is encoded for dataType as follows: DTByte rounds it, DTByteScale maps 0–100 onto
     * 0–255, so 50 becomes round(127.5) = 128, and DTByteAngel maps 0–360 onto 0–255, so 90
     * becomes round(63.75) = 64.
     */
    public boolean setCurrent(float val) {
        SetDatapointValueRequest req = new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);

        soItem.itemID = dpSet;
        if (dataType == KnixDataTypes.DTByte)
            soItem.setByteValue(Math.round(val));
        else if (dataType == KnixDataTypes.DTByteScale)
            soItem.setByteValue(Math.round(2.55f * val));
        else if (dataType == KnixDataTypes.DTByteAngel)
            soItem.setByteValue(Math.round(255f * val / 360f));
        else if (dataType == KnixDataTypes.DTFloat)
            soItem.setFloatValue(val);
        else if (dataType == KnixDataTypes.DTMini_float)
            soItem.setMiniFloatValue(val);
        else if (dataType == KnixDataTypes.DTFourByteS) {
            int sVal = Math.round(val);

            // Splits the rounded int into four big-endian bytes, for example 258 becomes 00 00 01
            // 02, and negative values keep their two's-complement bytes.
            byte[] byteVal = new byte[]{(byte) (sVal >> 24 & 0xff),
                    (byte) (sVal >> 16 & 0xff), (byte) (sVal >> 8 & 0xff),
                    (byte) (sVal & 0xff),};
            soItem.setStringValue(byteVal, 4);
        }else if (dataType == KnixDataTypes.DTFourByteU) {
            // The value is rounded as a double to a long because Math.round on a float returns an
            // int capped at 2^31-1. For example, 3000000000 becomes the bytes B2 D0 5E 00.
            long sVal = Math.round((double) val);

            byte[] byteVal = new byte[]{(byte) (sVal >> 24 & 0xff),
                    (byte) (sVal >> 16 & 0xff), (byte) (sVal >> 8 & 0xff),
                    (byte) (sVal & 0xff),};
            soItem.setStringValue(byteVal, 4);
        }

        soItem.setCommand((byte) ServerObjectDPCommand.SODCSetNewValueAndSendOnBus
                .getServerObjectDPCommand());
        req.addItem(soItem);
        port.addToSendQueue(req);
        return true;
    }

    public void onZoneInit() {
        // Both the returned setpoint and the measured value are registered, so that the port
        // reports both once the zone starts.
        port.registerValueRequest(dpSetRet);
        port.registerValueRequest(dpAct);
    }

}
