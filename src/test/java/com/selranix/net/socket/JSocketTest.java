/*
 * Connects two JSocket ends over a loopback socket. It checks that data bytes, backslashes
 * included, cross unchanged, that control characters reach the listener, and that closing, end of
 * stream and an unanswered heartbeat each close a socket. Only ends built with the listener report
 * events; local has none.
 */
package com.selranix.net.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JSocketTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private JSocket local, peer;
    private final JSocketListener listener = new JSocketListener() {
        public void onSocketConnected() { events.add("connected"); }
        public void onSocketError(Exception e) { events.add("error"); }
        public void onSocketClosed() { events.add("closed"); }
        public void onControlCharReceived(int i) { events.add("control " + i); }
    };

    @Before
    public void join() throws Exception {
        // The listening socket can be closed once accept has returned; the accepted connection
        // stays open.
        try (ServerSocket server = new ServerSocket(0)) {
            local = new JSocket(new Socket("localhost", server.getLocalPort()));
            peer = new JSocket(server.accept(), listener);
        }
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
    }

    @After
    public void close() {
        local.close();
        peer.close();
    }

    @Test(timeout = 10000)
    public void bytesCrossIntactBothWays() throws Exception {
        byte[] data = new byte[70000];     // more than the 64 KiB that the reader keeps, written before any read
        // Every seventh byte is a backslash and the others run through all byte values, so escaped
        // and plain bytes mix: bytes 0, 7 and 14 are backslashes.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 7 == 0 ? '\\' : i);
        local.getOutputStream().write(data);
        // The pause lets all bytes arrive before readNBytes starts.
        Thread.sleep(500);
        assertArrayEquals(data, peer.getInputStream().readNBytes(data.length));

        // Six bytes, a, \, b, \, \, c: a lone backslash and a doubled one, sent the other way.
        byte[] back = "a\\b\\\\c".getBytes();
        peer.getOutputStream().write(back);
        assertArrayEquals(back, local.getInputStream().readNBytes(back.length));
    }

    @Test
    public void controlCharReachesPeerListener() throws Exception {
        // sent from two threads at once, as a heartbeat and its reply are: each escape pair stays whole
        Runnable send = () -> {
            try {
                for (int i = 0; i < 20000; i++) local.sendControlChar(5);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        Thread other = new Thread(send);
        other.start();
        send.run();
        other.join();
        // Two senders of 20000 each must yield exactly 40000 control 5 events.
        for (int i = 0; i < 40000; i++) assertEquals("control 5", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void closeReachesPeer() throws Exception {
        assertFalse(local.isClose());
        local.close();
        // The event comes from peer, the only end with the listener, so closing one end reaches
        // the other.
        assertEquals("closed", events.poll(5, TimeUnit.SECONDS));
        assertTrue(local.isClose());
        assertTrue(peer.isClose());
    }

    @Test(timeout = 10000)
    public void peerEndingTheStreamClosesTheSocket() throws Exception {
        // raw is a plain Socket, not a JSocket, so the accepted end sees only the stream ending.
        try (ServerSocket server = new ServerSocket(0); Socket raw = new Socket("localhost", server.getLocalPort())) {
            JSocket socket = new JSocket(server.accept(), listener);
            assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
            raw.close();
            // read() gives -1 at end of stream, and the listener then reports the close.
            assertEquals(-1, socket.getInputStream().read());
            assertEquals("closed", events.poll(5, TimeUnit.SECONDS));
            assertTrue(socket.isClose());
        }
    }

    @Test
    public void heartbeatIsAnsweredAndASilentPeerIsDropped() throws Exception {
        // Short timeouts on all three ends; local and peer staying open shows that they answered
        // each other's heartbeats within 500 ms.
        local.setReceivedOOBTimeout(500);
        peer.setReceivedOOBTimeout(500);
        try (ServerSocket server = new ServerSocket(0); Socket silent = new Socket("localhost", server.getLocalPort())) {
            JSocket socket = new JSocket(server.accept(), listener);
            socket.setReceivedOOBTimeout(500);
            assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
            // the first heartbeat goes out after 10 s; only the silent one leaves it unanswered
            assertEquals("closed", events.poll(15, TimeUnit.SECONDS));
            assertTrue(socket.isClose());
            assertFalse(local.isClose());
            assertFalse(peer.isClose());
        }
    }
}
