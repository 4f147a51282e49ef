package com.ixsarex.services.common.utils;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

public final class CachedUtil {

    private CachedUtil() {
    }

    /**
     * Lazily computes the value on the first call and returns the same value afterwards; thread-safe.
     */
    public static <T> Supplier<T> cached(Supplier<T> supplier) {
        // Guava's memoize calls the supplier at most once per successful result. If the supplier
        // throws, the next call tries again.
        return Suppliers.memoize(supplier::get);
    }
}
