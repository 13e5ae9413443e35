/*
 * Reads data for a Connector on its own thread and passes each message to
 * delegateMessageProcessing. Built with a socket, it blocks on reads of up to 512 bytes; built
 * with a Vector for a DemoConnector, it takes byte arrays from the front of that Vector instead.
 * Any non-empty socket read clears awaitingResonse, which lets cSender send the next request. The
 * loop ends when stop() sets interrupted, or after a read fails.
 */
package de.quaribex.iknixlib.connect;

import de.quaribex.iknixlib.server.ProtocolType;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

class cListener  implements Runnable{

    /**
     * Set by stop() on another thread and checked by run before each read; volatile makes that
     * change visible to this thread.
     */
    volatile Boolean interrupted = false;
    private Socket socket;
    Connector del;
    byte[] buf;
    Vector<byte[]> inc;
    cListener(Socket sock, Connector del){

        socket = sock;
        this.del = del;
    }

    cListener(Vector<byte[]> incoming, Connector del){
        this.del = del;
        inc = incoming;
    }

    public void stop(){
        interrupted = true;
    }
    @Override
    public void run(){

        // Demo mode polls the Vector in a loop without sleeping; an IndexOutOfBoundsException,
        // thrown if the Vector empties between the size check and get or remove, is ignored and
        // the loop goes on.
        if (del instanceof DemoConnector){
            while(!interrupted) {
                try{
                    if (inc.size() > 0) {
                        byte[] data = inc.get(0);
                        del.delegateMessageProcessing(data);
                        inc.remove(0);
                    }
                }catch (IndexOutOfBoundsException e){

                }catch (Throwable t) {
                    throw t;
                }
            }
        }else {

            DataInputStream in = null;

            int length;
            try {
                in = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {

                System.out.println("in failed");
                interrupted = true;
            }
            while (!interrupted) {

                try {
                    {
                        byte[] msg;
                            byte[] buf = new byte[512];
                            int bufStart;

                            // The read blocks until data arrives, because the probe left the
                            // time-out at 0; closeConnection closes the socket, so a blocked read
                            // throws and the catch ends the loop without a loss report.
                            length = in.read(buf, 0, 512);
                            // -1: the device closed the connection, handled as a failed read
                            if (length == -1) throw new EOFException();

                            if (length > 0) {
                                del.awaitingResonse = false;

                                // For PVOne each read is handed on whole as one message, however
                                // the network split the bytes.
                                if (del.protocolType == ProtocolType.PVOne) {

                                    msg = new byte[length];
                                    System.arraycopy(buf, 0, msg, 0, length);

                                    del.delegateMessageProcessing(msg);
                                    msg = null;

                                } else {
                                    // a read may hold several version 2 frames, each with a 10 byte header
                                    int processedBytes = 0;
                                    int msgSize;

                                    // Example: a 30-byte read holding two 15-byte frames gives
                                    // msgSize 15, payload buf[10..14], processedBytes 15 and
                                    // bufStart 25; the second frame yields buf[25..29], and the
                                    // loop stops at 30.
                                    bufStart = 10;
                                    while (processedBytes < length) {

                                        if (length - processedBytes < 10) {
                                            break;
                                        }
                                        // Frame size, header included, is read big-endian from
                                        // bytes 4 and 5 of the current frame.
                                        msgSize = (buf[processedBytes + 4] & 0xff) << 8;
                                        msgSize += buf[processedBytes + 5] & 0xff;
                                        // A size under the header length, or one reaching past the
                                        // end of the read, stops the split; the remaining bytes
                                        // are dropped, as the next read starts with a new buffer.
                                        if (msgSize < 10 || msgSize > length - processedBytes) {
                                            break;
                                        }
                                        msg = new byte[msgSize - 10];
                                        System.arraycopy(buf, bufStart, msg, 0, msgSize - 10);
                                        del.delegateMessageProcessing(msg);
                                        msg = null;
                                        processedBytes += msgSize;
                                        bufStart = processedBytes + 10;
                                    }
                                }
                            }
                        }
                }catch (IOException e){
                    // Unless stop() closed it, the connection is lost: close and report it once,
                    // no longer awaiting a reply, as the sender's time-out does, and end the loop.
                    if (!interrupted && del.closeConnection()) {
                        del.awaitingResonse = false;
                        del.delegateConnectionLost();
                    }
                    interrupted = true;
                }
            }
        }
        return;
    }
}
