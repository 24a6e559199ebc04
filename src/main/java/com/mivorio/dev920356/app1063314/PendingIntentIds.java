package com.mivorio.dev920356.app1063314;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that one PendingIntent doesn't replace
 * another.
 */
public final class PendingIntentIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
