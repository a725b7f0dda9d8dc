package com.garvodor.kidungwahyukolosebomp3;

final class ObjectUtils {

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
