/*
 * Request item whose setCommand writes the command state into props.
 */
package de.quaribex.iknixlib.server;

public class ServerObjectRequestItem extends ServerObjectItem {

    public ServerObjectRequestItem(ProtocolType type) {
        super(type);
    }


    public void setCommand(byte cmd){


        setCommandState(cmd);

    }

}
