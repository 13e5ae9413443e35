/*
 * Runs on its own thread and, every 50 ms, sends the head of the connector's sendQueue through
 * Connector.send, one request at a time: a new one goes out only after a reply has cleared
 * awaitingResonse. It counts the seconds since the last successful send; a reply missing for over
 * 5 seconds, or a failed send, closes the connection and reports the loss. After more than 60 idle
 * seconds with an empty queue it calls keepAlive.
 */
package de.quaribex.iknixlib.connect;

import de.quaribex.iknixlib.server.ServerObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

class cSender implements Runnable{

    volatile Boolean interrupted = false;
    private Socket socket;
    Connector del;
    /**
     * Time of the last successful send; the 5-second and 60-second checks both count from it.
     */
    Date lastSent;

    cSender(Socket sock, Connector del){

        socket = sock;
        this.del = del;
        lastSent = null;
    }
    public void stop(){
        interrupted = true;
    }

    public void run(){
        DataOutputStream out = null;
        float interv;
       lastSent = new Date();

    if (socket != null) {
        try {
            out = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            System.out.println("out failed");
            interrupted = true;
        }
    }
        while (!interrupted) {
            try {
                Thread.sleep(50);

                    Date now = new Date();
                    // Elapsed time in seconds as a float, for example 5300 ms gives 5.3, which is
                    // past the 5-second limit.
                    interv = (float)(now.getTime() - lastSent.getTime())/1000;
                    // kill connection if no response after 5 seconds
                    if (del.awaitingResonse && (interv > 5)) {
                        del.awaitingResonse = false;

                        // The queue is emptied so that old requests are not sent on a later
                        // connection; closeConnection also stops this sender, so the continue ends
                        // the loop.
                        del.sendQueue.removeAllElements();
                        del.closeConnection();
                        del.connected = false;
                        System.out.println("connection lost");
                        del.delegateConnectionLost();
                        continue ;
                    }

                    if (!del.awaitingResonse) {
                        if (del.sendQueue.size() > 0) {
                            int r = -1;
                            try {
                                // If the queue was emptied after the size check, get throws, r
                                // stays -1 and the failure branch below runs.
                                ServerObject so = del.sendQueue.get(0);
                                r = del.send(so, out);
                            } catch (ArrayIndexOutOfBoundsException e){
                            }
                            if (r == 1) {
                                lastSent = null;
                                lastSent = new Date();
                            } else if (r == -1 && !interrupted) {
                                // A sender stopped meanwhile failed on its own closed socket;
                                // a connection opened since is not its to close.
                                boolean wasOpen = del.closeConnection();
                                del.sendQueue.removeAllElements();
                                System.out.println("connection lost");
                                if (wasOpen) {
                                    del.delegateConnectionLost();
                                }
                            }
                        } else {
                            // keepAlive only queues a request; lastSent moves on when that request
                            // is sent, so one idle minute queues one request.
                            if (interv > 60) {
                                del.keepAlive();
                            }
                        }
                    } else if (interv > 60) {
                        del.keepAlive();
                    }
                } catch (InterruptedException e) {
                System.out.println("Send failed");
            }
        }
        System.out.println("Send exit");
        return;
    }
}
