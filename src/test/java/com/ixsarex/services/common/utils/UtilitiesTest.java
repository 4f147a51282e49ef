/*
 * Checks small static helpers: name case conversion, entity filter parsing through an
 * ExecutionContext, and per-entity merging of insert mutators and how that merging keeps order. It
 * also covers language detection from i18n file names, property access on a bean with a fluent
 * setter, and the bounded cached thread pool.
 */
package com.ixsarex.services.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsarex.services.spi.ExecutionContext;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.data.impl.BasicEntityData;
import com.ixsarex.services.spi.data.impl.BasicStateMutator;
import com.ixsarex.services.spi.impl.ExecutionContextBuilder;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.impl.BasicEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import reactor.core.publisher.Flux;

class UtilitiesTest {

    @Test
    void namingUtilsSplitsWordsAndKeepsSmallWordsLowerCase() {
        // The digit is split off as a word of its own.
        assertEquals("first_name_2", NamingUtils.convertToUnderscore("FirstName2"));
        // Short words such as "of" and "the" stay lower case, while the others are capitalized.
        assertEquals("Name of the Account", NamingUtils.convertToDisplayName("nameOfTheAccount"));
    }

    @Test
    void entityFiltersAreReadAndInsertMutatorsAreMergedPerEntity() {
        // Spaces around "=" and "&" must be trimmed, "flag" has no value, and "tag" appears twice.
        ExecutionContext context = new ExecutionContextBuilder()
                .withEntityFilters(Map.of("order", "limit=5 & status = open&flag&tag=a&tag=b")).build();
        assertEquals(5, EntityFilterUtils.getFilterParameterIntegerValue(context, "order", "limit", 10));
        // "open" is not an integer, so the default of 10 is returned.
        assertEquals(10, EntityFilterUtils.getFilterParameterIntegerValue(context, "order", "status", 10), "unparsable gives the default");
        assertEquals("open", EntityFilterUtils.getFilterParameterStringValue(context, "order", "status", null));
        // A key without a value yields no entry, so the default of true is returned.
        assertTrue(EntityFilterUtils.getFilterParameterBooleanValue(context, "order", "flag", true), "a key without value is skipped");
        // No filter is set for "customer", so the default is returned.
        assertEquals("all", EntityFilterUtils.getFilterParameterStringValue(context, "customer", "status", "all"));
        assertEquals(List.of("a", "b"), EntityFilterUtils.parseParameterValueMap("tag=a&tag=b").get("tag"));
        // The same parser with ":" as the key-value separator; repeated keys collect their values
        // in order.
        assertEquals(Map.of("a", List.of("1", "2")), EntityFilterUtils.parseParameterValueMap("a:1&a:2", ":"));

        Entity a = new BasicEntity("a", "", List.of());
        Entity b = new BasicEntity("b", "", List.of());
        List<StateMutator> input = new ArrayList<>();
        // 150 single-row inserts for a, then a delete-all for a, then two single-row inserts for
        // b.
        for (int i = 0; i < 150; i++) {
            input.add(BasicStateMutator.forInsert(a, List.of(new BasicEntityData("a", Map.of("id", i)))));
        }
        input.add(BasicStateMutator.forDeleteAll(a));
        input.add(BasicStateMutator.forInsert(b, List.of(new BasicEntityData("b", Map.of("id", 1)))));
        input.add(BasicStateMutator.forInsert(b, List.of(new BasicEntityData("b", Map.of("id", 2)))));
        // Sorted because the output order across entities is not fixed. The 150 inserts for a are
        // expected in chunks of 100 and 50, the delete-all keeps its empty data, and b's two
        // inserts become one.
        List<String> grouped = SynchronizationUtils.groupAndBufferMutators(Flux.fromIterable(input))
                .map(m -> m.entity().name() + ":" + m.mutationType() + ":" + m.data().size())
                .collectList().block().stream().sorted().collect(Collectors.toList());
        assertEquals(List.of("a:DELETE:0", "a:INSERT:100", "a:INSERT:50", "b:INSERT:2"), grouped);
        // Only b is merged: 150 + 1 + 1 = 152 mutators.
        assertEquals(152, SynchronizationUtils.groupAndBufferMutators(Flux.fromIterable(input), List.of("b")).count().block(),
                "only the named entities are merged");
    }

    @Test
    void mergedInsertsStayBeforeALaterMutatorOfTheirEntity() {
        Entity a = new BasicEntity("a", "", List.of());
        // Both inserts must come out merged and ahead of the delete-all; if they came after it,
        // the delete would no longer precede them.
        List<StateMutator> input = List.of(
                BasicStateMutator.forInsert(a, List.of(new BasicEntityData("a", Map.of("id", 1)))),
                BasicStateMutator.forInsert(a, List.of(new BasicEntityData("a", Map.of("id", 2)))),
                BasicStateMutator.forDeleteAll(a));
        assertEquals(List.of("INSERT:2", "DELETE:0"), SynchronizationUtils.groupAndBufferMutators(Flux.fromIterable(input))
                .map(m -> m.mutationType() + ":" + m.data().size()).collectList().block());
    }

    /**
     * The setter returns this instead of void, so PropertyUtils must handle fluent setters.
     */
    public static class Fluent {
        private String name;

        public String getName() {
            return name;
        }

        public Fluent setName(String name) {
            this.name = name;
            return this;
        }
    }

    @Test
    void smallHelpersKeepTheirRules() throws Exception {
        // A language code with a region is kept whole.
        assertEquals("pt-BR", I18nUtil.getLanguageFromFileName("app/i18n/pt-BR.json"));
        assertEquals("de", I18nUtil.getLanguageFromFileName("de.json"));
        // A file in a folder other than i18n is rejected, while a bare file name is accepted.
        assertNull(I18nUtil.getLanguageFromFileName("docs/de.json"), "only files in an i18n folder");
        assertNull(I18nUtil.getLanguageFromFileName("i18n/xx.json"), "only supported languages");

        Fluent fluent = new Fluent();
        PropertyUtils.setProperty(fluent, "name", "chained");
        assertEquals(Map.of("name", "chained"), PropertyUtils.getPropertyValues(fluent));

        // A maximum size of 0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> ThreadPoolUtil.createCachedBoundedExecutor(0, "w"));
        ThreadPoolExecutor executor = ThreadPoolUtil.createCachedBoundedExecutor(2, "worker");
        try {
            // Threads take the given prefix with an index from 0 and are daemons. get() waits for
            // the task to finish.
            assertEquals("worker-0:true", executor.submit(() -> Thread.currentThread().getName() + ":" + Thread.currentThread().isDaemon()).get());
            assertEquals(2, executor.getMaximumPoolSize());
        } finally {
            // shutdownNow ends the pool even when an assertion fails.
            executor.shutdownNow();
        }
    }
}
