/*
 * Holds the connection pool settings read from fastdfs.pool.* properties and exposes them through
 * plain getters. Each setting has a default for when the property is missing. No range is checked
 * here, so any parsed value reaches whoever reads it.
 */
package com.lc.ibps.cloud.fastdfs.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * TrackerServer连接池配置
 */
@Component
public class CommonsPool2Config {

    @Value("${fastdfs.pool.test_on_borrow:true}")
    private boolean testOnBorrow;

    @Value("${fastdfs.pool.max_total:8}")
    private int maxTotal;

    @Value("${fastdfs.pool.max_idle:8}")
    private int maxIdle;

    @Value("${fastdfs.pool.min_idle:0}")
    private int minIdle;

    /**
     * The default -1 is a non-positive interval, which as a Commons Pool 2 setting leaves idle
     * eviction off, so the idle time below only matters once this is positive.
     */
    @Value("${fastdfs.pool.time_between_eviction_runs_millis:-1}")
    private long timeBetweenEvictionRunsMillis;

    /**
     * 1800000 ms is 30 minutes.
     */
    @Value("${fastdfs.pool.min_evictable_idle_time_millis:1800000}")
    private long minEvictableIdleTimeMillis;

    /**
     * 3000 ms is three seconds.
     */
    @Value("${fastdfs.pool.max_wait_millis:3000}")
    private long maxWaitMillis;

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public long getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }

    public long getMinEvictableIdleTimeMillis() {
        return minEvictableIdleTimeMillis;
    }

    public long getMaxWaitMillis() {
        return maxWaitMillis;
    }
}
