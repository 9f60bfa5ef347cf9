/*
 * Uses a process-wide atomic counter, so concurrent callers never get the same code; the first
 * call returns 1.
 */
package com.calsavia.simi;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new PendingIntent request code on each call. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
