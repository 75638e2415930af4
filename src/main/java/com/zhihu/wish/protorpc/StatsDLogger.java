package com.zhihu.wish.protorpc;

import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

public enum StatsDLogger {

    INSTANCE;

    private volatile StatsDClient client = null;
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
     * Does nothing unless start() has run and stop() hasn't run since. Because enable and client
     * are volatile, this check needs no lock; client is read once, as stop() may null it meanwhile.
     */
    public void increment(String topic) {
        StatsDClient client = this.client;
        if (enable && client != null) {
            client.increment(topic);
        }
    }

    public void timer(String topic, int time) {
        StatsDClient client = this.client;
        if (enable && client != null) {
            client.recordExecutionTime(topic, time);
        }
    }

}
