/*
 * Holds the state that a connection shares with its worker threads: connection flags, the target,
 * the detected protocol type, the last error text and the queue of requests to send.
 * openConnection, send and keepAlive are hooks for a subclass to replace; here they do nothing or
 * report failure. Once a socket is open, initListener and initSender start the reading and writing
 * Runnables on their own threads, and closeConnection stops both and closes the socket. Received
 * bytes and the loss of the connection are passed on to the ConnectorInterface delegate.
 */
package de.quaribex.iknixlib.connect;

import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.server.GetDatapointValueRequest;
import de.quaribex.iknixlib.server.ProtocolType;
import de.quaribex.iknixlib.server.ServerObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/* Base connector class; subclasses provide openConnection, send and keepAlive
*
* */
public class Connector {

    /**
     * connected and connecting decide whether closeConnection does anything, which lets the
     * threads report a lost connection only once.
     */
    boolean connected;
    boolean connecting;
    long localIp;
    ConnectorInterface delegate;
    String targetAddress;
    String targetPort;
    int ownerPortId;
    ProtocolType protocolType;
    String lastError;
    ConnectionState connectionState;
    /**
     * Filled by addToSendQueue and keepAlive, read at index 0 by the sender thread and shortened
     * by send; Vector synchronizes each single call, not a sequence of calls.
     */
    Vector<ServerObject> sendQueue;

    cSender senderThread;
    cListener listenerThread;
    Socket sock = null;
    byte sendFailureCount;
/**
 * Set while a sent request has had no reply; the listener clears it on any data, and the sender
 * waits for it to clear before sending the next request.
 */
boolean awaitingResonse;
boolean listening;

    public Connector(ConnectorInterface del, String address, String port, int pid){

        delegate = del;
        targetAddress = address;
        targetPort = port;
        ownerPortId = pid;
        protocolType = ProtocolType.PVOne;
        lastError = "";
        connectionState = ConnectionState.CSClosed;
        sendQueue = new Vector<ServerObject>();
    }

    /**
     * Returns true only when connected or connecting was set, so a second call, or one from
     * another thread afterwards, returns false.
     */
    public boolean closeConnection(){
        if (connected | connecting) {
            System.out.println("close connection");

            if(senderThread!= null) {
                senderThread.stop();
                senderThread = null;
            }
            if(listenerThread!= null) {
                listenerThread.stop();
                listenerThread = null;
            }
            listening = false;
            connected = false;
            connecting = false;
            if (sock != null)
                try {
                    sock.close();
                }catch (IOException e){
                }
            System.out.println("closed\n");
            connectionState = ConnectionState.CSClosed;
            return true;
        }
        return false;
    }

    /**
     * Uses the current sock, so it must run after the socket is connected; an earlier listener is
     * told to stop before the new one starts.
     */
    public void initListener() throws IOException {

        listening = true;
        if(listenerThread!= null) {
            listenerThread.stop();
            listenerThread = null;
        }
        listenerThread = new cListener(sock, this);
        Thread t = new Thread(listenerThread);
        t.start();
    }

    /**
     * Sender
     * @throws IOException
     *
     */
    public void initSender() throws IOException {

        if(senderThread!= null) {
            senderThread.stop();
            senderThread = null;
        }
        senderThread = new cSender(sock, this);
        Thread t = new Thread(senderThread);
        t.start();
        System.out.println("initSender");
    }


    public boolean openConnection(){
        return false;
    }

    /**
     * The base version reports failure; cSender treats -1 as a lost connection.
     */
    public int send(ServerObject so, DataOutputStream out){
        return -1;
    }

    protected void keepAlive(){

        return;
    }

    /**
     * With front set, the request goes to index 0 so the sender takes it next; otherwise it is
     * appended, unless it is merged below.
     */
    public void addToSendQueue(ServerObject so, boolean front){
        if (!front) {
            for (int i = 0; i < sendQueue.size(); i++) {
                if (so.getClass().getName() == "GetDatapointValueRequest") {

                    if (sendQueue.get(i).getClass().getName() == "GetDatapointValueRequest") {

                        GetDatapointValueRequest qo = (GetDatapointValueRequest) sendQueue.get(i);
                        // A queued request covering 5 to 7 (start 5, count 3) takes in a new
                        // request for 4 by becoming start 4, count 4, or one for 8 by becoming
                        // count 4; the new object is then not queued.
                        if (qo.startDatapoint == (so.startDatapoint + 1)) {
                            qo.startDatapoint = qo.startDatapoint - 1;
                            qo.numberOfDatapoints = qo.numberOfDatapoints + 1;
                            return;
                        }
                        if ((qo.startDatapoint + qo.numberOfDatapoints) == so.startDatapoint) {
                            qo.numberOfDatapoints = qo.numberOfDatapoints + 1;
                            return;
                        }
                    }
                }
            }

            sendQueue.add(so);
        }else {
            System.out.println("connector send queue add up front");
            sendQueue.add(0, so);
        }
    }

    public void setDelegate(Port del){
        delegate = del;
    }
    public void delegateMessageProcessing(byte[] data){
        delegate.processMessage(data);
    }
    public void delegateConnectionLost(){
        delegate.connectionLost();
    }
    public ConnectionState getConnectionState(){
        return connectionState;
    }
    public void setConnectionState(ConnectionState state){
        connectionState = state;
    }
    public ProtocolType getProtocolVersion(){
        return this.protocolType;
    }
    public String getLastError(){
        return lastError;
    }
}
