/*
 * Counts up from 1000 for the life of the process; the atomic counter keeps codes distinct even
 * when callers run on different threads.
 */
package net.calsazo.khaledrachid3mp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh request code per call, so PendingIntents with equal intents stay apart. */
public final class RequestCodes {

    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
