/*
 * Returns the current wall-clock time in epoch milliseconds.
 */
package com.zhihu.wish.protorpc;

import java.util.Date;

public class Util {
    public static long getTime() {
        return new Date().getTime();
    }
}
