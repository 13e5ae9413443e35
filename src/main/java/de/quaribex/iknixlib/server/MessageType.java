package de.quaribex.iknixlib.server;

/**
 * Message type codes of the Object Server protocol.
 */
public enum MessageType {
    MTServerObject(0x80),
    MTAcknowledgement(0x81);

    private int code;

    MessageType(int c) {
        code = c;
    }

    public int getMessageType() {
        return code;
    }
}
