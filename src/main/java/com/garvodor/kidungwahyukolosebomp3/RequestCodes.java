package com.garvodor.kidungwahyukolosebomp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents of this process replace each other.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    static int next() {
        return lastCode.incrementAndGet();
    }
}
