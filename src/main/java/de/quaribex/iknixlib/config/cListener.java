/*
 * Sends one search request from the given socket and then loops receiving replies, parsing each as
 * a SearchResponse and passing its make, address and type to the KnixDetector until stop() sets
 * the flag. If the local address cannot be resolved, it reports an error and returns at once. A
 * send failure also reports an error, but the receive loop still runs.
 */
package de.quaribex.iknixlib.config;

import de.quaribex.iknixlib.server.ProtocolType;
import de.quaribex.iknixlib.server.SearchRequest;
import de.quaribex.iknixlib.server.SearchResponse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * sendet einen SearchRequest und meldet eingehende
 * Antworten an den KnixDetector
 */
class cListener implements Runnable {

    private DatagramSocket socket;
    KnixDetector del;
    byte[] buf;

    Vector<byte[]> inc;

    /**
     * Volatile so a stop() call from another thread is seen here; it is checked only between
     * receives, so the loop ends after the current receive returns or fails.
     */
    volatile Boolean interrupted = false;

    /**
     * Konstruktor
     * @param sock der ReceiveSocket, von dem erwartet wird, daß dort
     * Antwortpakete eingehen
     */
    cListener(DatagramSocket sock, KnixDetector del) {
        socket = sock;
        this.del = del;
    }

    public void stop() {
        interrupted = true;
    }

    public void run() {
        InetAddress myAddr = null;
        try {
            myAddr = InetAddress.getByName(this.del.getLocalIpAddress());
        } catch (UnknownHostException e2) {
            e2.printStackTrace();
            this.del.didEndWithError();
            return;
        }

        // The request carries this host's address and the socket's local port, so replies come
        // back to the socket this loop reads.
        SearchRequest sr = new SearchRequest(myAddr.getAddress(), this.socket.getLocalPort());
        byte[] msg = sr.message();

        try {
            // The request goes to a fixed multicast group and port; the system property
            // iknix.search.address names another address instead.
            DatagramPacket pack = new DatagramPacket(msg,sr.messageLen, InetAddress.getByName(System.getProperty("iknix.search.address", "224.0.23.12")), 3671);
            socket.send(pack);
        } catch (NumberFormatException e2) {
            // Send failures report an error but fall through to the receive loop below.
            this.del.didEndWithError();
            e2.printStackTrace();
        } catch (UnknownHostException e2) {
            this.del.didEndWithError();
            e2.printStackTrace();
        } catch (IOException e2) {
            System.out.printf("send SearchRequest failed \n ");
            this.del.didEndWithError();
            e2.printStackTrace();
        }

        while (!interrupted) {
               try {
                // A fresh buffer each pass keeps the array handed to SearchResponse from being
                // overwritten by the next receive; datagrams longer than 84 bytes are cut off.
                byte[] buf = new byte[84];

                DatagramPacket in = new DatagramPacket(buf, 84);
                socket.receive(in);

                if (in.getLength() > 0) {
                    SearchResponse s_resp = new SearchResponse(in.getData(),ProtocolType.PVTwo);
                    this.del.processSearchMessage(s_resp.make,s_resp.ipAddress,s_resp.getType());
                }

                System.out.printf("got response with %d\n ",in.getLength());
               }
               catch (IOException e) {
                // Any receive IOException, including a timeout if the socket has one, is only
                // logged, and the loop continues.
                System.out.printf("Read failed");
               }
        }
        System.out.println("Listen exit");

    }

}
