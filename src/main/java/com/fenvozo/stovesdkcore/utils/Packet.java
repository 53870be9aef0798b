/*
 * An atomic counter makes ids like "req-1" and "req-2" distinct across threads.
 */
package com.fenvozo.stovesdkcore.utils;

import java.util.concurrent.atomic.AtomicLong;

public class Packet {
    private static final AtomicLong counter = new AtomicLong();

    public static String nextID() {
        return "req-" + counter.incrementAndGet();
    }
}
