/*
 * Static request state shared by the whole process; CallRequests advances requestIdSeq only while
 * holding lock.
 */
package com.milatro.common;

public final class RequestState {
    public static int liveCalls = 0;
    public static int requestIdSeq = (int) (System.currentTimeMillis() / 1000) - 1394583259;
    public static Integer timeoutMs = 45000;
    public static final Object lock = new Object();
}
