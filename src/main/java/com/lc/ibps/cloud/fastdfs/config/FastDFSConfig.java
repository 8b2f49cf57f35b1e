/*
 * Builds the Properties handed to the FastDFS client by copying a fixed list of keys from the
 * Spring Environment under a fastdfs. prefix. It also exposes a retry count that is read
 * separately through @Value and defaults to 3.
 */
package com.lc.ibps.cloud.fastdfs.config;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * FastDFS客户端配置，取自Spring环境
 */
@Component
public class FastDFSConfig {

    /**
     * Only these keys are copied, so fastdfs.pool.* and fastdfs.retry_count never reach the client
     * Properties.
     */
    private static final String[] KEYS = { "tracker_servers", "connect_timeout_in_seconds",
            "network_timeout_in_seconds", "charset", "http_anti_steal_token", "http_secret_key",
            "http_tracker_http_port", "connection_pool.enabled", "connection_pool.max_count_per_entry",
            "connection_pool.max_idle_time", "connection_pool.max_wait_time_in_ms" };

    @Autowired
    private Environment environment;

    @Value("${fastdfs.retry_count:3}")
    private int retryCount;

    /**
     * ClientGlobal.initByProperties所用的fastdfs.*配置，tracker默认为本机
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        // This is put first so that a configured fastdfs.tracker_servers overwrites it in the
        // loop. Keys with no value are skipped, which leaves the client its own defaults for them.
        properties.setProperty("fastdfs.tracker_servers", "127.0.0.1:22122");
        for (String key : KEYS) {
            String value = environment.getProperty("fastdfs." + key);
            if (value != null) {
                properties.setProperty("fastdfs." + key, value);
            }
        }
        return properties;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
