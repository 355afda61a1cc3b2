/*
 * Finds devices on the local network over UDP on a background thread. search() makes the loop send
 * the lookup datagram three times to port 9600, at the broadcast address or one set by the
 * "ups.lookup.address" property. It then keeps listening, and each reply containing the report
 * prefix has its remaining text posted to the handler as a what=2 message. The volatile working
 * flag carries commands between threads: 0 stops, 1 idles, 2 sends and 3 listens.
 */
package com.drarovio.ups;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ups_lookup implements Runnable {

    private Thread mThread;
    private volatile int working;
    private DatagramSocket socket;
    private InetAddress addr;
    private DatagramPacket packet;
    private Handler handler;

    public void create(Handler mHandler) {
        this.handler = mHandler;
        try {
            this.socket = new DatagramSocket();
            this.addr = InetAddress.getByName(System.getProperty("ups.lookup.address", "255.255.255.255"));
            byte[] data = "drarovio.device.lookup".getBytes();
            this.packet = new DatagramPacket(data, data.length, addr, 9600);
        } catch (Exception e) {
        }
        this.working = 1;
        this.mThread = new Thread(this);
        this.mThread.start();

    }

    public void pause() {
        // The loop only goes idle after the current receive finishes, which can take up to the 3 s
        // timeout.
        this.working = 1;
    }

    public void search() {
        this.working = 2;
    }

    @Override
    public void run() {
        while (true) {
            if (this.working <= 0) {
                break;
            }
            if (this.working == 1) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    continue;
                }
                continue;
            }
            if (this.working == 2) {
                try {
                    this.socket.send(this.packet);
                    this.socket.send(this.packet);
                    this.socket.send(this.packet);
                } catch (Exception e) {
                    break;
                }
                // After sending, the loop stays in 3 and keeps receiving until pause or destroy
                // changes working.
                this.working = 3;
            }
            try {
                this.socket.setSoTimeout(3000);
                byte[] data = new byte[4096];
                DatagramPacket pk = new DatagramPacket(data, data.length);
                this.socket.receive(pk);
                String reply = new String(pk.getData(), pk.getOffset(), pk.getLength());
                String prefix = "drarovio.device.report ";
                int pos = reply.indexOf(prefix);
                if (pos >= 0) {
                    Message msg = new Message();
                    msg.what = 2;
                    pos += prefix.length();
                    msg.obj = reply.substring(pos);
                    this.handler.sendMessage(msg);
                }
            } catch (InterruptedIOException e) {

            } catch (IOException e) {
                // Any other socket error, including the socket being closed by destroy, ends the
                // thread.
                break;
            }
        }
    }

    public void destroy() {
        this.working = 0;
        // Closing the socket wakes a blocked receive, so join does not wait out the timeout.
        this.socket.close();
        try {
            this.mThread.join();
        } catch (Exception e) {
        }
        mThread = null;
    }

}
