package de.quaribex.iknixlib.server;

/**
 * ProtocolInterface defines the Object Server protocol version as
 * either PVOne or PVTwo. This is to switch between value encodings.
 */
public interface ProtocolInterface {

    public final static int PVOne = 0x10;
    public final static int PVTwo = 0x20;

    public static final ProtocolType protType = ProtocolType.PVOne;  // default
}
