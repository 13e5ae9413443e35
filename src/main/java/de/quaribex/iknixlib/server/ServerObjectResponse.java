/*
 * Base for response messages. It adds an error code that defaults to no error, a 10-byte header,
 * and a body that holds either the items or the error byte.
 */
package de.quaribex.iknixlib.server;

public class ServerObjectResponse extends ServerObject {

    public ServerObjectErrorCode errorCode;
    
    public ServerObjectResponse(){

        typeName = "ServerObjectResponse";
        errorCode = ServerObjectErrorCode.SOECNoError;

    }


    /**
     * Same layout as the request header apart from bytes 3 and 5; h needs 10 bytes.
     */
    @Override
    public void getHeader(byte[] h, byte seqNo) {
        this.sequenceNumber = seqNo;

        h[0] = 0x06;
        h[1] = 0x10;
        h[2] = (byte) 0xf0;
        h[3] = (byte) 0x81;

        h[4] = 0;
        h[5] = 0x0a;
        h[6] = 0x04;
        h[7] = 0x37;
        h[8] = seqNo;
        h[9] = 0x00;

    }

    /**
     * Writes the main service, the subservice, then the start datapoint and count (two bytes each
     * in PVTwo, one byte otherwise). Items follow only when there is no error and at least one
     * item; otherwise a single error-code byte follows. For example, a non-PVTwo response with no
     * items is 5 bytes.
     */
    public int assembleMessage(byte[] msg){

        int pos =1;

        msg[0] = mainService;
        msg[pos++] = (byte) subService.getServerObjectServiceType();

        if (type == ProtocolType.PVTwo){
            msg[pos++] = (byte) ((startDatapoint >> 8) & 0xff);
            msg[pos++] = (byte) (startDatapoint & 0xff);
            msg[pos++] = (byte) ((numberOfDatapoints >> 8) & 0xff);
            msg[pos++] = (byte) (numberOfDatapoints & 0xff);
        }
        else {
            msg[pos++] = (byte) startDatapoint;
            msg[pos++] = (byte) numberOfDatapoints;
        }
        if ((errorCode == ServerObjectErrorCode.SOECNoError) && (serverObjectItems.size() !=0)){
            for (int i = 0; i < serverObjectItems.size(); i++){
                ServerObjectItem itm = serverObjectItems.get(i);
                // Each item is built in a 16-byte scratch array, so one item's encoding must fit
                // in 16 bytes.
                byte[] soMsg = new byte[16];
                int len = itm.assembleMessage(soMsg);
                System.arraycopy(soMsg, 0, msg, pos, len);
                pos += len;
            }
        }
        else {
            msg[pos++] = (byte) errorCode.getServerObjectErrorCode();
        }
        return pos;
    }
}
