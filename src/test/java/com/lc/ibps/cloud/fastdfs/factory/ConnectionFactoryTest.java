/*
 * Tests ConnectionFactory directly, without Spring. Each case resets the FastDFS client's global
 * settings with ClientGlobal.initByProperties for a chosen port. It then checks how create reports
 * network failures, and how validateObject answers while the tracker runs and after it has exited.
 * Stub tracker processes are launched from source with the java launcher and destroyed in finally
 * blocks.
 */
package com.lc.ibps.cloud.fastdfs.factory;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.csource.common.MyException;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.TrackerServer;
import org.junit.jupiter.api.Test;

class ConnectionFactoryTest {

    private final ConnectionFactory factory = new ConnectionFactory();

    /** Starts the stand-in tracker as the README does and waits for its listening line. */
    static Process startTracker(String... args) throws Exception {
        Process tracker = new ProcessBuilder(args).redirectErrorStream(true).start();
        // Reading one line blocks until the stub prints its listening message, so the port accepts
        // connections before the test goes on. Merged stderr means a startup error also ends the
        // wait.
        new BufferedReader(new InputStreamReader(tracker.getInputStream())).readLine();
        return tracker;
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for an unused port; the socket is closed on return so the stub
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** One connection per tracker in the client's pool, so a connection that is kept blocks the next. */
    private static void init(int port) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("fastdfs.tracker_servers", "127.0.0.1:" + port);
        properties.setProperty("fastdfs.connect_timeout_in_seconds", "1");
        properties.setProperty("fastdfs.connection_pool.max_count_per_entry", "1");
        properties.setProperty("fastdfs.connection_pool.max_wait_time_in_ms", "100");
        ClientGlobal.initByProperties(properties);
    }

    @Test
    void createTurnsBothTimeoutsIntoOneErrorAndRethrowsOthers() throws Exception {
        // This is a backlog of 1 on a socket that never accepts. The two client sockets fill the
        // queue, so the connect from create is not answered within the 1 second connect timeout.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket first = new Socket(full.getInetAddress(), full.getLocalPort());
                Socket second = new Socket(full.getInetAddress(), full.getLocalPort())) {
            init(full.getLocalPort());
            assertEquals("Fastdfs网络连接超时", assertThrows(MyException.class, factory::create).getMessage());
        }
        int port = freePort();
        init(port);
        // With nothing on the port the connect is refused, and that error keeps its own message
        // instead of the timeout text.
        assertTrue(assertThrows(MyException.class, factory::create).getMessage().endsWith("Connection refused"));
        Process tracker = startTracker("java", "stubs/StubTracker.java", "" + port);
        try {
            // This takes the only connection the client pool allows for this tracker and never
            // returns it. create then waits 100 ms for the pool, and that timeout must give the
            // same message.
            new TrackerServer(new InetSocketAddress("127.0.0.1", port)).getConnection();
            assertEquals("Fastdfs网络连接超时", assertThrows(MyException.class, factory::create).getMessage());
        } finally {
            tracker.destroy();
        }
    }

    @Test
    void createFailsWithoutStorageServerAndValidateObjectFreesItsConnection() throws Exception {
        int port = freePort();
        Process tracker = startTracker("java", "stubs/StubTracker.java", "" + port);
        DefaultPooledObject<TrackerServer> pooled = new DefaultPooledObject<>(
                new TrackerServer(new InetSocketAddress("127.0.0.1", port)));
        try {
            init(port);
            // The stub was started without storage arguments, so the store query is answered with
            // ENOENT and create fails.
            assertThrows(MyException.class, factory::create);
            // The second call can only succeed if the first gave its connection back, since the
            // pool holds one connection per tracker.
            assertTrue(factory.validateObject(pooled));
            assertTrue(factory.validateObject(pooled));
        } finally {
            tracker.destroy();
        }
        // waitFor ensures the stub has exited and its port is closed, so validation must now fail.
        tracker.waitFor();
        assertFalse(factory.validateObject(pooled));
    }
}
