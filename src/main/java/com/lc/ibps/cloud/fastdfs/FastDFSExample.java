/*
 * Starts a Spring context over the whole com.lc.ibps.cloud.fastdfs package so the configuration
 * and pool factory are wired. It then borrows one TrackerServer, prints its address and hands it
 * back before the context closes.
 */
package com.lc.ibps.cloud.fastdfs;

import org.csource.fastdfs.TrackerServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.lc.ibps.cloud.fastdfs.factory.ConnectionCommonsPool2Factory;

/**
 * 示例：从连接池借一个TrackerServer连接，打印其地址后归还
 */
public class FastDFSExample {

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.lc.ibps.cloud.fastdfs")) {
            ConnectionCommonsPool2Factory factory = context.getBean(ConnectionCommonsPool2Factory.class);
            TrackerServer trackerServer = factory.getConnection();
            // A null means no connection could be had, as the pool test shows with nothing
            // listening on the tracker port; nothing was borrowed, so nothing is released.
            if (trackerServer == null) {
                System.out.println("没有取到TrackerServer连接");
                return;
            }
            System.out.println("TrackerServer: " + trackerServer.getInetSocketAddress());
            factory.releaseConnection(trackerServer);
        }
    }
}
