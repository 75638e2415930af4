/*
 * Tracks request rate and uptime in static fields refreshed by a once-per-second background task,
 * and formats them with JVM memory and thread counts into a plain-text status report. start must
 * run before the report shows anything but zeros, and stop requires start to have run, since the
 * executor is created only there.
 */
package com.zhihu.wish.protorpc;

import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServerInfo {

    static long maxQps;
    static long qps;
    /**
     * Request total seen at the last tick; each tick's qps is the change since then.
     */
    static long requestCount;
    static long startSecond;
    static long nowSecond;
    static ScheduledExecutorService executorService;

    private static final String SERVER_INFO = "# GREETING FROM WISH4J!\n" +
            "wish_version:0.2.2\n" +
            "qps:%d\n" +
            "max_qps_since_up:%d\n" +
            "uptime_in_seconds:%d\n" +
            "uptime_in_days:%d\n\n" +
            "# JVM INFO\n" +
            "total_memory_size:%d\n" +
            "free_memory_size:%d\n" +
            "max_memory_size:%d\n" +
            "active_thread_num:%d\n";

    public static String getServerInfo() {
        StringBuffer sb = new StringBuffer();
        Formatter formatter = new Formatter(sb, Locale.US);
        formatter.format(SERVER_INFO,
                getQps(),                                    //qps
                getMaxQps(),                                 //max_qps_since_up
                getUpSeconds(),                              //uptime_in_seconds
                getUpdays(),                                 //uptime_in_days
                Runtime.getRuntime().totalMemory(),          //total_memory_size
                Runtime.getRuntime().freeMemory(),           //free_memory_size
                Runtime.getRuntime().maxMemory(),            //max_memory_size
                Thread.activeCount()                         //active_thread_num
        );
        return sb.toString();
    }


    static long getQps() {
        return qps;
    }

    static long getMaxQps() {
        return maxQps;
    }

    /**
     * Advances only on ticks, so it reads 0 before the first tick and lags the clock by up to a
     * second.
     */
    static long getUpSeconds() {
        return nowSecond - startSecond;
    }

    static long getUpdays() {
        // Integer division truncates: 200000 seconds gives 2 days.
        return getUpSeconds() / 24 / 3600;
    }

    static void start() {
        startSecond = new Date().getTime() / 1000;
        nowSecond = startSecond;
        executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                nowSecond = new Date().getTime() / 1000;
                long currentCount = RpcServerHandler.requestCount.longValue();
                // For example, counts of 1500 then 1730 at consecutive ticks give qps 230.
                qps = currentCount - requestCount;
                requestCount = currentCount;
                if (qps > maxQps) {
                    maxQps = qps;
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    static void stop() {
        executorService.shutdown();
    }
}
