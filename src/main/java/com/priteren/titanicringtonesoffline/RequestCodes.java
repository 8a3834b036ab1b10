/*
 * Hands out codes from one shared atomic counter masked to 16 bits, so after 65536 calls the codes
 * start again at 0.
 */
package com.priteren.titanicringtonesoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so that each PendingIntent stays distinct. */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    /** The next code, within 16 bits. */
    public static int nextRequestCode() {
        return counter.incrementAndGet() & 0xFFFF;
    }
}
