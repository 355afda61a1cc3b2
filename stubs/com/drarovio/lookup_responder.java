// Stand-in for the devices' answer to the app's LAN lookup (ups/ups_lookup.java): the devices
// cannot be had here, so this binds UDP 127.0.0.1:9600 and answers each "drarovio.device.lookup"
// datagram, to its sender, with one "drarovio.device.report {type:..;uid:..;name:..;trademark:..;}"
// per stand-in device of stubs/devices (see shadow_linker.reports()).
package com.drarovio;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class lookup_responder implements Runnable {

    public static final int port = 9600;
    private static DatagramSocket socket;
    private static int lookups;
    private final DatagramSocket s;

    private lookup_responder(DatagramSocket s) {
        this.s = s;
    }

    /**
     * Binds 127.0.0.1:9600 and answers on a daemon thread; a second call returns the same socket.
     * Returns null when the port is already taken (another responder already answers there).
     */
    public static synchronized DatagramSocket start() {
        if (socket != null && !socket.isClosed()) {
            return socket;
        }
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (BindException e) {
            System.err.println("lookup_responder: 127.0.0.1:" + port + " already in use");
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Thread t = new Thread(new lookup_responder(socket), "lookup_responder");
        t.setDaemon(true);
        t.start();
        return socket;
    }

    public static synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /** How many lookup datagrams were answered. */
    public static synchronized int lookups() {
        return lookups;
    }

    public void run() {
        byte[] buf = new byte[4096];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
                if (!text.contains("drarovio.device.lookup")) {
                    continue;
                }
                synchronized (lookup_responder.class) {
                    lookups++;
                }
                for (String report : shadow_linker.reports()) {
                    byte[] b = report.getBytes(StandardCharsets.UTF_8);
                    s.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or a failed send: the loop condition decides
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        if (start() == null) {
            System.exit(1);
        }
        System.out.println("lookup_responder: answering on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
