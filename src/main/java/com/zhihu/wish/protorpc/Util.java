package com.zhihu.wish.protorpc;

import java.util.Date;

public class Util {
    /**
     * Current wall-clock time in milliseconds since the epoch.
     */
    public static long getTime() {
        Date date = new Date();
        return date.getTime();
    }
}
