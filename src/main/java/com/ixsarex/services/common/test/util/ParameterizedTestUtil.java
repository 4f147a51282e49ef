/*
 * Builds a stream of JUnit parameterized-test arguments from suppliers, calling each supplier only
 * when the stream reaches it.
 */
package com.ixsarex.services.common.test.util;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.params.provider.Arguments;

public class ParameterizedTestUtil {

    private ParameterizedTestUtil(){}

    @SafeVarargs
    public static Stream<Arguments> testCases(Supplier<Arguments>... testCases) {
        return Stream.of(testCases)
                .map(Supplier::get);
    }
}
