/*
 * Creates, checks and closes pooled TrackerServer connections for Commons Pool2. create opens a
 * tracker connection and rejects one whose tracker offers no storage server. It also turns known
 * connect-timeout messages into one timeout error, and makeObject wraps the result for the pool.
 * validateObject runs an active test on the connection, and destroyObject closes it, logging close
 * failures rather than throwing them.
 */
package com.lc.ibps.cloud.fastdfs.factory;

import java.io.IOException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.csource.common.MyException;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.csource.fastdfs.pool.Connection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ConnectionFactory extends BasePooledObjectFactory<TrackerServer> {

    private final static Logger LOGGER = LoggerFactory.getLogger(ConnectionFactory.class);

    @Override
    public TrackerServer create() throws Exception {
        TrackerClient trackerClient = new TrackerClient();
        // A null tracker skips the storage check below and is returned as is.
        TrackerServer trackerServer = trackerClient.getTrackerServer();
        try {
            // A tracker that returns no storage server is closed, and create throws.
            if (trackerServer != null && trackerClient.getStoreStorage(trackerServer) == null) {
                trackerServer.getConnection().close();
                throw new MyException("没有可用的storage server");
            }
            return trackerServer;
        } catch (Exception e) {
            // Some messages become a single timeout error: "connect to server host:port fail,
            // emsg:connect timed out", where the ending is matched ignoring case, and "connect to
            // server host:port fail, wait_time > 3000ms". Any other exception is rethrown
            // unchanged, including the no-storage error above and one with a blank message.
            trackerServer = null;
            LOGGER.error("ConnectionFactory creat()", e);
            String error = e.getMessage();
            String startError = "connect to server ";
            String endError0 = "fail, emsg:connect timed out";
            String midError1 = "fail, wait_time > ";
            String endError1 = "ms";
            if (StringUtils.hasText(error)) {
                if (error.trim().startsWith(startError) && StringUtils.endsWithIgnoreCase(error.trim(), endError0)) {
                    throw new MyException("Fastdfs网络连接超时");
                } else if (error.trim().startsWith(startError) && error.trim().contains(midError1) && error.trim().endsWith(endError1)) {
                    throw new MyException("Fastdfs网络连接超时");
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    @Override
    public PooledObject<TrackerServer> wrap(TrackerServer trackerServer) {
        return new DefaultPooledObject<TrackerServer>(trackerServer);
    }

    @Override
    public PooledObject<TrackerServer> makeObject() throws Exception {
        return wrap(create());
    }

    @Override
    public void destroyObject(PooledObject<TrackerServer> p) throws Exception {
        try {
            TrackerServer obj = p.getObject();
            // A pooled null has nothing to close.
            if (obj != null) {
                obj.getConnection().close();
                LOGGER.info("关闭trackerServer正常");
            }
        } catch (IOException e) {
            // Close failures are only logged, so destroying a connection does not throw an
            // IOException.
            LOGGER.error("关闭trackerServer异常", e);
        }
    }

    @Override
    public boolean validateObject(PooledObject<TrackerServer> p) {
        TrackerServer trackerServer = p.getObject();
        try {
            // A false result or a caught exception marks the connection invalid, so the pool
            // destroys it. The checked connection is closed, so it frees its place in the client's pool.
            Connection connection = trackerServer.getConnection();
            try {
                // The finally closes the connection whether activeTest returns or throws.
                return connection.activeTest();
            } finally {
                connection.close();
            }
        } catch (IOException e) {
            LOGGER.error("验证trackerServer异常", e);
        } catch (MyException e) {
            LOGGER.error("验证trackerServer异常", e);
        }
        return false;
    }
}
