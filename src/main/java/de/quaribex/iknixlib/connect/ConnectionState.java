/*
 * Lists the connection states with fixed integer codes 0 to 11, in declaration order, and converts
 * between a state and its code in both directions.
 */
package de.quaribex.iknixlib.connect;

public enum ConnectionState  {
    CSClosed (0),
    CSStartUp (1),
    CSResolveAddress (2),
    CSOpenSocket (3),
    CSSearchPort (4),
    CSHandshake (5),
    CSConnect (6),
    CSDone (7),
    CSHWCheck (8),
    CSOK (9),
    CSFailed (10),
    CSRetry (11);

    /**
     * Numeric code given in the constructor; getConnectionState returns it unchanged.
     */
    private int code;

    private ConnectionState(int ref){
        this.code = ref;
    }

    public int getConnectionState(){
        return this.code;
    }

    /**
     * Maps a code back to its state through the switch; any code outside 0 to 11, such as 12 or
     * -1, matches no case and yields CSClosed, the initial value of rv.
     */
    public static ConnectionState getEnum(int code){
        ConnectionState rv = CSClosed;
        switch (code) {
            case 0:
                rv = CSClosed;
                break;
            case 1:
                rv = CSStartUp;
                break;
            case 2:
                rv = CSResolveAddress;
                break;
            case 3:
                rv = CSOpenSocket;
                break;
            case 4:
                rv = CSSearchPort;
                break;
            case 5:
                rv = CSHandshake;
                break;
            case 6:
                rv = CSConnect;
                break;
            case 7:
                rv = CSDone;
                break;
            case 8:
                rv = CSHWCheck;
                break;
            case 9:
                rv = CSOK;
                break;
            case 10:
                rv = CSFailed;
                break;
            case 11:
                rv = CSRetry;
                break;

        }

        return rv;
    }
}
