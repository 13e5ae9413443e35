/*
 * Connects to the target host over TCP, finds out which protocol version the device answers to,
 * and then starts the listener and sender threads on that socket. openConnection steps through the
 * ConnectionState values and calls the delegate's progress callbacks along the way; the delegate
 * must be a Port or a ParameterLoader, since error texts and the network service are reached
 * through casts to those types. send frames each queued request for the detected version, adding a
 * 10-byte header for version 2, while keepAlive only queues a request for the sender thread.
 */
package de.quaribex.iknixlib.connect;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.config.ParameterLoader;
import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.server.GetServerItemRequest;
import de.quaribex.iknixlib.server.ProtocolType;
import de.quaribex.iknixlib.server.ServerItemID;
import de.quaribex.iknixlib.server.ServerObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class TCPConnector extends Connector {

    public TCPConnector(ConnectorInterface del, String address, String port, int pid){
        super(del, address, port, pid);
    }

    public boolean openConnection(){
        // Stops the previous sender and listener and closes their socket before a new one is made.
        if (this.connected ) closeConnection();
        // A socket left over from a failed attempt is closed here too, since closeConnection does
        // nothing when neither flag is set.
        if (sock != null) {
            try {
                sock.close();
            }catch (IOException e){
            }
        }
        connectionState = ConnectionState.CSStartUp;
        connecting = true;
        delegate.connectionBegin();
        delegate.connectionProgress();
        connected = false;
        try {

            System.out.printf("try to open Socket Port:%s on  %s\n " , targetPort, targetAddress);
            // InetSocketAddress resolves the host name; if that fails, connect throws and the
            // catch below reports the failure.
            SocketAddress sockaddr = new InetSocketAddress(targetAddress, Integer.parseInt(targetPort));
            sock = new Socket();

            sock.connect(sockaddr, 2500);
        } catch (IOException e){
            // The error text comes from the Android resources reached through the delegate, and
            // the delegate's type decides which message is used.
            if (delegate instanceof ParameterLoader){
                lastError = ((ParameterLoader)delegate).getDelegate().getString(R.string.err_resolve_address);
            }else{
                lastError = ((Port)delegate).getDelegate().getString(R.string.err_create_socket);
            }
            connecting = false;
            connectionState = ConnectionState.CSFailed;
            delegate.connectionFailed();
            System.out.printf("open Socket failed Port:%s on  %s\n " , targetPort, targetAddress);
            return false;
        }

        connectionState = ConnectionState.CSOpenSocket;
        delegate.connectionProgress();

        connectionState = ConnectionState.CSResolveAddress;
        delegate.connectionProgress();

        ConnectivityManager cm;
        if (delegate instanceof Port) {
            cm = (ConnectivityManager) ((Activity)((Port)delegate).getDelegate()).getSystemService(Context.CONNECTIVITY_SERVICE);
        }else {
            cm = (ConnectivityManager)((ParameterLoader)delegate).getDelegate().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo ani = cm.getActiveNetworkInfo();

        // Read time-out for the protocol probe in ms: 250 on Wi-Fi, otherwise 1000; a failed probe
        // is repeated with twice that, 500 or 2000 ms. If both probes fail, protocolType keeps its
        // earlier value, which the constructor sets to PVOne.
        int tout = 1000;
        if (ani.getType() == ConnectivityManager.TYPE_WIFI)
            tout = 250;

           if (!detectProtocolVersion(tout)) {
               detectProtocolVersion(tout*2);
           }

        connectionState = ConnectionState.CSConnect;
        delegate.connectionProgress();

        // connected must be true before the threads start, because their failure handling calls
        // closeConnection, which does nothing unless a flag is set.
        connected = true;
        connecting = false;

        // Failures to start the threads are only logged; openConnection still returns true.
        try {
            initListener();
        } catch (IOException e) {
            System.out.printf("initListener failed");
            e.printStackTrace();
        }
        try {
            initSender();
        } catch (IOException e) {
            System.out.printf("initSender failed");
            e.printStackTrace();
        }

        connectionState = ConnectionState.CSDone;
        delegate.connectionProgress();

        return true;
    }

    /*      Sending to Server
     * If the connection is done, the runLoop waits for a message to occur and sends the first one of the waiting-list.
     * The message clause is neccessary, to ensure, that the last message is answered and you are not pushing nonsense to the server.
    */
    public int send(ServerObject so, DataOutputStream out) {

        boolean success = false;

        // For PVTwo the request body follows a 10-byte header of fixed bytes, with the total
        // length big-endian in bytes 4 and 5: a body of 7 bytes gives msgLen 17, msg[4] 0 and
        // msg[5] 17.
        byte[] msg = new byte[128];
        int msgLen = 10;
        if (this.protocolType == ProtocolType.PVTwo) {
            msg[0] = 6;
            msg[1] = 32;
            msg[2] = (byte) 240;
            msg[3] = (byte) 128;
            msg[6] = 4;
            msg[9] = 0;
            msg[8] = 0;
            msg[7] = 0;
            // The request is switched to the detected version before it builds its bytes, so
            // requests made for PVOne, such as keepAlive's, go out in the current format.
            if (so.getType() != protocolType) {
                so.setType(this.protocolType);
            }
            byte[] body = new byte[100];
            int l = so.assembleMessage(body);
            System.arraycopy(body, 0, msg, 10, l);

            msgLen = msgLen + l;
            msg[4] = (byte) ((msgLen & 0xff00) >> 8);
            msg[5] = (byte) (msgLen & 0xFF);

        }else{
            // PVOne requests write themselves into msg and return their own length, with no extra
            // header.
            msgLen = so.assembleMessage(msg);
        }

        // Set before the write, so that a reply read by the listener, which clears the flag,
        // cannot arrive before it is set; the sender waits for the flag to clear and gives up
        // after 5 seconds.
        awaitingResonse = true;

        try {
            out.write(msg, 0, msgLen);
       } catch (IOException e) {
            System.out.printf( "TCP send %d failed\n",msgLen);
            // After a failed write the flag is cleared, and -1 tells cSender to close the
            // connection.
            awaitingResonse = false;
            return -1;
        }

        success = true;

        for(int i=0; i< msgLen;i++) {
            if (msg[i] != 0) success = true;
        }
            if (success == true) {
                // Index 0 is the request cSender took with get(0), so removing it lets the next
                // request go out once the reply has arrived.
                sendQueue.remove(0);
            }
        return success == true ?1:-1;
    }

    /**
     * Only queues a serial-number request; the sender thread sends it on a later pass.
     */
    protected void keepAlive(){
        GetServerItemRequest req = new GetServerItemRequest(ProtocolType.PVOne);
        req.startDatapoint = ServerItemID.SIIDSerialNumber.getServerItemID();
        req.numberOfDatapoints = 1;
        sendQueue.add(req);

        return;
    }

    /**
     * Sends a PVOne request for the protocol-version item and reads the reply with the given
     * time-out; five matching bytes mean PVOne. Only if that read throws, as on a time-out, does
     * it send the same request framed for PVTwo and check the reply at fixed offsets after the
     * 10-byte header. A reply that arrives but does not match ends with false and no PVTwo probe.
     * Each path resets the read time-out to 0 before returning.
     */
    private boolean detectProtocolVersion(int timeout){
        GetServerItemRequest req = new GetServerItemRequest(ProtocolType.PVOne);
        req.startDatapoint = ServerItemID.SIIDProtocolVersion.getServerItemID();
        req.numberOfDatapoints = 1;

        byte[] msg;
        DataOutputStream out = null;
        DataInputStream in = null;
            try {
                out = new DataOutputStream(sock.getOutputStream());
            } catch (IOException e) {
                System.out.println("out failed");
            }
            try {
                in = new DataInputStream(sock.getInputStream());
            } catch (IOException e) {
                System.out.println("in failed");
            }
            msg = new byte[128];
            int msgLen = req.assembleMessage(msg);
            try {
                out.write(msg, 0, msgLen);
            } catch (IOException e) {
                System.out.printf("out write failed \n ");
            }
            try {
                    // This time-out also covers the PVTwo read in the catch block, as nothing
                    // changes it before that read.
                    sock.setSoTimeout(timeout);
                    if (in.read(msg, 0, 128) != -1) {

                        // Bytes are masked with 0xff so they compare as 0 to 255: (byte)0xF0 is
                        // -16, but masked it is 240 and matches 0xF0.
                        if ((msg[0] & 0xff) == 0xF0 &&
                                (msg[1] & 0xff) == 0x81 &&
                                (msg[2] & 0xff) == ServerItemID.SIIDProtocolVersion.getServerItemID() &&
                                (msg[3] & 0xff) == 0 &&
                                (msg[4] & 0xff) == 2) {
                            // valid version 1 response
                            protocolType = ProtocolType.PVOne;
                            System.out.println("ProtocolVersion 1");
                            msg = null;
                            try {
                                // A time-out of 0 lets reads block without limit; otherwise an
                                // idle listener read on this socket would time out, throw and
                                // close the connection.
                                sock.setSoTimeout(0);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return true;

                        }
                    }
            } catch (IOException e) {
                System.out.printf("TCP invalid response, try Version 2 at %s\n", targetAddress);

                    GetServerItemRequest req1 = new GetServerItemRequest(ProtocolType.PVTwo);
                    req1.startDatapoint = ServerItemID.SIIDProtocolVersion.getServerItemID();
                    req1.numberOfDatapoints = 1;
                    // The same 10-byte header that send builds for PVTwo, with the total length in
                    // bytes 4 and 5.
                    msg[0] = 6;
                    msg[1] = 32;
                    msg[2] = (byte) 240;
                    msg[3] = (byte) 128;
                    msg[6] = 4;
                    msg[9] = 0;
                    msg[8] = 0;
                    msg[7] = 0;

                    byte[] body = new byte[100];
                    int l = req1.assembleMessage(body);
                    System.arraycopy(body, 0, msg, 10, l);

                    msgLen = 10 + l;
                    msg[4] = (byte) ((msgLen & 0xff00) >> 8);
                    msg[5] = (byte) (msgLen & 0xFF);

                try {
                    out.write(msg,0,msgLen);
                } catch (IOException e1) {
                    System.out.printf("Write V2 failed\n");
                }
                try {
                    if (in.read(msg,0,128)==-1)
                        System.out.printf("TCP invalid response at %s\n",targetAddress);
                    else {
                        if ((msg[10] & 0xff) == 0xf0 &&
                                (msg[11] & 0xff) == 0x81 &&
                                (msg[13] & 0xff) == ServerItemID.SIIDProtocolVersion.getServerItemID() &&
                                (msg[15] & 0xff) == 1 &&
                                (msg[17] & 0xff) == ServerItemID.SIIDProtocolVersion.getServerItemID() &&
                                (msg[18] & 0xff) == 1 &&
                                (msg[19] & 0xff) == 32) {
                            protocolType = ProtocolType.PVTwo;
                            System.out.println("ProtocolVersion 2");
                            try {
                                sock.setSoTimeout(0);
                            } catch (SocketException ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        }
                    }
                } catch (IOException e1) {
                    System.out.printf("read v2 failed at %s\n ",targetAddress);
                }
}
        // Reached when neither probe matched; the time-out is cleared here as on the success
        // paths.
        try {
            sock.setSoTimeout(0);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

}
