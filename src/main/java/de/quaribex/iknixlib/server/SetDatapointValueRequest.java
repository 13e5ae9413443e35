/*
 * Builds a set-datapoint-value request. message() writes the main service and subservice, then a
 * start datapoint and a count, then every added item in order; assembleMessage copies the result
 * into a caller buffer. Start and count come from the items' IDs, so all items must be added
 * before assembling.
 */
package de.quaribex.iknixlib.server;

public class SetDatapointValueRequest extends ServerObjectRequest {

    public SetDatapointValueRequest(ProtocolType version){
        typeName = "SetDatapointValueRequest";

        subService = ServerObjectServiceType.SOSTSetDataPointValueRequest;
        setType(version);

    }

    /**
     * msg needs room for messageLen bytes, and the message is rebuilt from scratch on each call.
     */
    public int assembleMessage(byte[] msg){

        byte[] tmp = message();
        System.arraycopy(tmp, 0, msg, 0, messageLen);
        return messageLen;
    }

    protected byte[] message() {

        int sdp = 0xffff;
        int edp = 0;

        // The header is 6 bytes in PVTwo (two-byte start and count) and 4 bytes otherwise; the
        // start and count written here are placeholders until the item IDs are known.
        messageLen = (type == ProtocolType.PVTwo) ? 6 : 4;
        message = new byte[messageLen];

        message[0] = mainService;
        message[1] = (byte) subService.getServerObjectServiceType();

        if (type == ProtocolType.PVTwo) {
            message[2] = message[3] = message[4] = 0;
            message[5] = 1;
        }
        else{
            message[2] = 0;
            message[3] = 1;

        }
        for (int i = 0; i < serverObjectItems.size(); i++) {
            ServerObjectItem item = serverObjectItems.get(i);

            if (item.itemID < sdp) sdp = item.itemID;
            if (item.itemID > edp) edp = item.itemID;

            int pos = messageLen;

            // The array grows by copying once per item, sized by item.len, so len must match what
            // the item's assembleMessage writes.
            byte[] copy = new byte[messageLen + item.len];

            System.arraycopy(message, 0, copy, 0, messageLen);

            messageLen += item.len;
            message = null;
            message = copy;
            byte[] itemBytes = new byte[item.len];
            item.assembleMessage(itemBytes);
            System.arraycopy(itemBytes, 0, copy, pos, item.len);
        }

        // The count is the ID span, not the number of items: IDs 5 and 7 give start 5 and count 3.
        numberOfDatapoints = edp - sdp + 1;

        if (type == ProtocolType.PVTwo) {
            message[2] = (byte) ((sdp >> 8) & 0xff);
            message[3] = (byte) (sdp & 0xff);
            message[4] = (byte) ((numberOfDatapoints >> 8) & 0xff);
            message[5] = (byte) (numberOfDatapoints & 0xff);
        }
        else {
            message[2] = (byte) sdp;
            message[3] = (byte) numberOfDatapoints;
        }
        return message;
    }
}
