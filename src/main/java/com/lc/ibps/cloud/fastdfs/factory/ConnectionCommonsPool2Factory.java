/*
 * Hands out FastDFS tracker connections from one Commons Pool2 pool that every instance shares
 * through a static field. The first getConnection call loads the FastDFS client settings into
 * ClientGlobal, then builds the pool over ConnectionFactory under a class-wide lock. Callers
 * borrow with getConnection and give each connection back with releaseConnection, which needs the
 * pool to have been built already.
 */
package com.lc.ibps.cloud.fastdfs.factory;

import com.lc.ibps.cloud.fastdfs.config.CommonsPool2Config;
import com.lc.ibps.cloud.fastdfs.config.FastDFSConfig;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.TrackerServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 使用Apache Common Pool2连接池管理TrackerServer连接
 * 
 */
@Component
public class ConnectionCommonsPool2Factory {

    private final static Logger LOGGER = LoggerFactory.getLogger(ConnectionFactory.class);

    @Autowired
    private FastDFSConfig fastDFSConfig;

    @Autowired
    private CommonsPool2Config poolConfig;

    private static GenericObjectPool<TrackerServer> pool = null;

    public TrackerServer getConnection() throws Exception {
        // The null check sits inside the lock so two first callers cannot both build a pool; the
        // client settings are loaded before the pool because the pool creates tracker connections
        // from them.
        synchronized (ConnectionCommonsPool2Factory.class) {
            if (pool == null) {
                initClientGlobal(); // 自定义初始化了
                initPool();
            }
        }
        TrackerServer trackerServer = null;
        int count = 0;
        // Tries up to the retry count, and count rises in finally, so failed borrows count too.
        // With a count of 3 and three failures, three errors are logged and null is returned; with
        // 0 or less, no borrow is tried.
        while (trackerServer == null && count < fastDFSConfig.getRetryCount()) {
            try {
                trackerServer = pool.borrowObject();
            } catch (Exception e) {
                LOGGER.error("connectionCommonsPool2Factory.getConnection()错误", e);
            } finally {
                count++;
            }
        }
        return trackerServer;
    }

    public void releaseConnection(TrackerServer client) {
        try {
            // Errors are logged, not thrown, so a failed return never reaches the caller.
            pool.returnObject(client);
        } catch (Exception e) {
            LOGGER.error("释放连接错误:", e);
        }
    }

    private void initPool() {
        pool = new GenericObjectPool<TrackerServer>(new ConnectionFactory());
        pool.setTestOnBorrow(poolConfig.isTestOnBorrow());
        pool.setMaxTotal(poolConfig.getMaxTotal());
        pool.setMaxIdle(poolConfig.getMaxIdle());
        pool.setMinIdle(poolConfig.getMinIdle());
        pool.setTimeBetweenEvictionRunsMillis(poolConfig.getTimeBetweenEvictionRunsMillis());
        pool.setMinEvictableIdleTimeMillis(poolConfig.getMinEvictableIdleTimeMillis());
        pool.setMaxWaitMillis(poolConfig.getMaxWaitMillis());// 当 pool 耗尽时, borrow 一个 client 的最大等待时间
    }

    private void initClientGlobal() throws Exception {
        LOGGER.debug("{}", fastDFSConfig.getProperties());
        ClientGlobal.initByProperties(fastDFSConfig.getProperties());
        LOGGER.info(ClientGlobal.configInfo());
    }

}
