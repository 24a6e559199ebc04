/*
 * Equality helpers; the Object overload treats two nulls as equal and otherwise delegates to the
 * first argument's equals.
 */
package com.mivorio.dev920356.app1063314;

public final class Comparisons {
    public static boolean areEqual(long a, long b) {
        return a == b;
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
