/*
 * Runs the pool factory inside a real Spring context against a free local port. With nothing
 * listening, getConnection gives null. Once the stub tracker with a storage server is up, it lends
 * a connection to that port, and after release it lends the very same object again.
 */
package com.lc.ibps.cloud.fastdfs.factory;

import static org.junit.jupiter.api.Assertions.*;

import org.csource.fastdfs.TrackerServer;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ConnectionCommonsPool2FactoryTest {

    @Test
    void borrowsAfterRetriesAndLendsTheReleasedConnectionAgain() throws Exception {
        int port = ConnectionFactoryTest.freePort();
        // These are set before the context starts, because the Spring Environment includes system
        // properties and FastDFSConfig reads them at that point.
        System.setProperty("fastdfs.tracker_servers", "127.0.0.1:" + port);
        System.setProperty("fastdfs.retry_count", "2");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.lc.ibps.cloud.fastdfs")) {
            ConnectionCommonsPool2Factory factory = context.getBean(ConnectionCommonsPool2Factory.class);
            assertNull(factory.getConnection());
            Process tracker = ConnectionFactoryTest.startTracker("java", "stubs/StubTracker.java", "" + port, "group1", "127.0.0.1", "23000");
            try {
                TrackerServer trackerServer = factory.getConnection();
                assertEquals(port, trackerServer.getInetSocketAddress().getPort());
                factory.releaseConnection(trackerServer);
                // assertSame shows the pool reuses the released object rather than creating a new
                // one.
                assertSame(trackerServer, factory.getConnection());
            } finally {
                tracker.destroy();
            }
        }
    }
}
