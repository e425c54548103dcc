/*
 * Checks the com.zalbevo.cubitv.WebSocket client against a local Java-WebSocket server on a free
 * loopback port. Standard output is teed into a buffer, so each test can compare the lines printed
 * for the client's events with the expected sequence. The second test holds Moai.sAkuLock and
 * expects no message line while it is held, then the line once the lock is released.
 */
package com.zalbevo.cubitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ziplinegames.moai.Moai;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebSocketTest {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Port 0 lets the system pick a free port, which getPort() returns once the server has
     * started.
     */
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        public void onOpen(WebSocket conn, ClientHandshake handshake) {}
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
        public void onMessage(WebSocket conn, String message) {}
        public void onError(WebSocket conn, Exception ex) {}
        public void onStart() {
            started.countDown();
        }
    };
    private final CountDownLatch closed = new CountDownLatch(1);
    private com.zalbevo.cubitv.WebSocket client;

    @Before
    public void connect() throws Exception {
        // What the native side prints is kept for the test and still shown.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                printed.write(b);
                stdout.write(b);
            }
        }, true));
        server.start();
        // start() binds on its own thread, so the client connects only after onStart has counted
        // the latch down.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        client = new com.zalbevo.cubitv.WebSocket(new URI("ws://127.0.0.1:" + server.getPort())) {
            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The override keeps the client's own close handling and also releases the latch
                // the first test waits on.
                super.onClose(code, reason, remote);
                closed.countDown();
            }
        };
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
    }

    @After
    public void stop() throws Exception {
        server.stop(1000);
        System.setOut(stdout);
    }

    private List<String> printedLines() {
        return printed.toString().lines().toList();
    }

    @Test
    public void openMessagesAndCloseReachTheNativeSideInOrder() throws Exception {
        server.broadcast("hello");
        server.broadcast("world");
        // The server closes with code 1000, so the client's line ends in true, because the close
        // came from the remote side.
        server.getConnections().iterator().next().close(1000, "bye");
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("open", "hello", "world", "close 1000 bye true"), printedLines());
    }

    @Test
    public void aMessageWaitsWhileTheEngineHoldsItsLock() throws Exception {
        synchronized (Moai.sAkuLock) {
            server.broadcast("hello");
            Thread.sleep(300);
            // Even after 300 ms, the message line has not been printed while this thread holds the
            // lock.
            assertEquals(List.of("open"), printedLines());
        }
        // Polls for up to about two seconds for the held-back line to appear after the lock is
        // released.
        for (int i = 0; i < 100 && printedLines().size() < 2; i++)
            Thread.sleep(20);
        assertEquals(List.of("open", "hello"), printedLines());
    }
}
