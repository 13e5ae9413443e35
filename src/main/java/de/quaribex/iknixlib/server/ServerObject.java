/*
 * Holds the state shared by every server object message: the main and sub service bytes, the
 * protocol version, the item and parameter lists, the message length and the datapoint range.
 * Request subclasses override assembleMessage and getHeader, while response subclasses fill the
 * lists and the range as they parse received bytes. It also maps error codes to readable text.
 */
package de.quaribex.iknixlib.server;

import java.util.ArrayList;

/**
 * ServerObject
 *
 * Base class for all Objectserver data and request/response classes.
 */

public class ServerObject implements ProtocolInterface {

    /**
     * Responses compare byte 0 of the received data with this value before reading further.
     */
    byte mainService = (byte) 0xF0;
    public ServerObjectServiceType subService = ServerObjectServiceType.SOSTUndefined;
    ProtocolType type = ProtocolType.PVOne;

    byte[] message;
    /**
     * The datapoint value parsers add to serverObjectItems, the parameter byte parser adds to
     * serverObjectParameters and the server item parser adds to serverItems.
     */
    public ArrayList<ServerObjectItem> serverObjectItems = new ArrayList<ServerObjectItem>(); // Data
    public ArrayList<ServerObjectParameter> serverObjectParameters = new ArrayList<ServerObjectParameter>(); // Data
    public ArrayList<ServerItem> serverItems = new ArrayList<ServerItem>();         // Parameter
    public int messageLen = 0;
    public int startDatapoint;
    public int numberOfDatapoints;
    String typeName = "ServerObject";
    byte sequenceNumber = 0;
    boolean waitingForResponse = false;


    public void setType(ProtocolType type) {
        this.type = type;
    }

    public ProtocolType getType() {
        return type;
    }

    // Simple version, only add items, no parameter.
    public void addItem(ServerObjectItem item) {
        // startDatapoint tracks the lowest ID, and numberOfDatapoints counts the items added
        // rather than the span of IDs: adding IDs 5, 3 and 9 gives a start of 3 and a count of 3.
        if (serverObjectItems.size() == 0) {
            startDatapoint = item.itemID;
            numberOfDatapoints = 1;
        }
        else{
            if (item.itemID < startDatapoint)
                startDatapoint = item.itemID;
            numberOfDatapoints++;
        }
        serverObjectItems.add(item);
        return;
    }

    public String ServerObjectErrorString(ServerObjectErrorCode code){
        String s;

        switch (code) {
            case SOECInternalError:
                s = "Internal error";
                break;
            case SOECNoItemFound:
                s = "Item not found";
                break;
            case SOECBufferIsTooSmall:
                s = "Buffer too small";
                break;
            case SOECItemIsNotWriteable:
                s = "Item is not writable";
                break;
            case SOECServiceIsNotSupported:
                s = "Service not supported";
                break;
            case SOECBadServiceParameter:
                s = "Bad service parameter";
                break;
            case SOECWrongDatapointID:
                s = "Wrong datapoint ID";
                break;
            case SOECBadDatapointCommand:
                s = "Bad datapoint command";
                break;
            case SOECBadLengthOfTheDatapointValue:
                s = "Bad length of datapoint value";
                break;
            case SOECMessageInconsistent:
                s = "Message inconsistent";
                break;
            case SOECObjectServerBusy:
                s = "ObjectServer is busy";
                break;
            // Any code without a case, SOECNoError among them, yields an empty string.
            default:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Assemble a message for later transmission.
     *
     * @param   msg    The buffer the message is written to
     * @return  The length of the message (byte count)
     */
    public int assembleMessage(byte[] msg) {
        // The base class writes nothing and reports a length of 0.
        return 0;
    }

    /**
     * Subclasses call this first and then overwrite individual header bytes.
     */
    public void getHeader(byte[] h, byte seqNo) { sequenceNumber = seqNo; }

}
