package com.zhihu.wish.protorpc;

import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

public enum StatsDLogger {

    INSTANCE;

    private StatsDClient client = null;
    private volatile boolean enable = false;

    public boolean isEnable() {
        return enable;
    }

    public synchronized void start(String prefix, String host, int port) {
        client = new NonBlockingStatsDClient(prefix, host, port);
        enable = true;
    }

    public synchronized void stop() {
        enable = false;
        if (client != null) {
            client.stop();
        }
        client = null;
    }

    /**
     * Does nothing unless start() has run and stop() hasn't run since. Because enable is volatile,
     * this check needs no lock.
     */
    public void increment(String topic) {
        if (enable) {
            client.increment(topic);
        }
    }

    public void timer(String topic, int time) {
        if (enable) {
            client.recordExecutionTime(topic, time);
        }
    }

}
