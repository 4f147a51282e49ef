/*
 * Checks the data SPI through ReactiveEntityQuery over a Person bean, with PeopleAccessor as an
 * in-memory store of four person rows. The accessor records each DataFilter it receives and
 * answers it by matching every condition, nested ones included, and the limit. The tests can
 * therefore check both the typed beans a query returns and the filter it built. Other tests cover
 * nested condition evaluation, EntityDataWrapper snapshots and the not-found errors.
 */
package com.ixsarex.services.spi.data.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsarex.services.common.model.EntityBean;
import com.ixsarex.services.common.model.EntityModelHandler;
import com.ixsarex.services.common.model.PrimaryKey;
import com.ixsarex.services.common.service.ReactiveEntityQuery;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.data.Condition;
import com.ixsarex.services.spi.data.Condition.Operator;
import com.ixsarex.services.spi.data.DataAccessor;
import com.ixsarex.services.spi.data.DataFilter;
import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.NestedCondition;
import com.ixsarex.services.spi.data.OrderBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

class SpiDataFilterTest {

    @EntityBean("person")
    @Getter
    @Setter
    public static class Person {
        @PrimaryKey
        private String id;
        private String name;
        private Integer age;
    }

    private static EntityData person(String id, String name, int age) {
        // Map.of rejects nulls, so every field must be given.
        return new BasicEntityData("person", Map.of("id", id, "name", name, "age", age));
    }

    /** A platform store that answers filters by their conditions (with nested AND/OR) and limit. */
    static final class PeopleAccessor implements DataAccessor {
        /**
         * Ages 17, 30, 45 and 31; only Ann is under 18.
         */
        final List<EntityData> rows = List.of(person("1", "Ann", 17), person("2", "Bob", 30), person("3", "Cid", 45), person("4", "Dee", 31));
        final List<DataFilter> filters = new ArrayList<>();

        @Override
        public Mono<EntityData> getEntityDataById(String entityName, Object id) {
            // next() gives the first matching row, or an empty Mono when none matches.
            return Flux.fromIterable(rows).filter(row -> row.name().equals(entityName) && row.values().get("id").equals(id)).next();
        }

        @Override
        public Flux<EntityData> getEntityData(DataFilter filter) {
            filters.add(filter);
            // Top-level conditions must all hold; orderBy is ignored here, so results come back in
            // row order.
            var found = Flux.fromIterable(rows).filter(row -> row.name().equals(filter.entity())
                    && filter.conditions().stream().allMatch(c -> matches(c, row.values())));
            // A limit of 0 means no limit.
            return filter.limit() > 0 ? found.take(filter.limit()) : found;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        static boolean matches(Condition condition, Map<String, Object> values) {
            // Compares the row value with the condition value as raw Comparables, so both must be
            // of one type (Integer with Integer); a missing field gives null and a
            // NullPointerException.
            int cmp = ((Comparable) values.get(condition.field())).compareTo(condition.value());
            boolean own = switch (condition.comparisonOperator()) {
                case EQ -> cmp == 0;
                case NE -> cmp != 0;
                case LT -> cmp < 0;
                case LE -> cmp <= 0;
                case GT -> cmp > 0;
                case GE -> cmp >= 0;
            };
            NestedCondition nested = condition.nestedCondition();
            if (nested == null) {
                return own;
            }
            // The nested condition is evaluated recursively as a Condition: AND needs both
            // results, OR needs either.
            return nested.operator() == NestedCondition.ConditionOperator.AND ? own && matches(nested, values) : own || matches(nested, values);
        }
    }

    private final EntityModelHandler model = new EntityModelHandler(Person.class);
    /**
     * The query maps the accessor's EntityData rows into Person beans through the model built from
     * the annotations.
     */
    private final ReactiveEntityQuery<Person> people = new ReactiveEntityQuery<>(model, Person.class);
    private final PeopleAccessor accessor = new PeopleAccessor();

    @Test
    void queryHandsItsFilterToTheDataAccessorAndReturnsTypedBeans() {
        // age >= 18 and name != Cid leaves Bob (30) and Dee (31); they come back in row order,
        // because the accessor ignores the orderBy.
        var adults = people.filter().addCondition("age", Operator.GE, 18).addCondition("name", Operator.NE, "Cid")
                .addOrderBy("age", OrderBy.Direction.DESC).addOrderBy("name")
                .getList(accessor).collectList().block();
        assertEquals(List.of("Bob", "Dee"), adults.stream().map(Person::getName).collect(Collectors.toList()));
        assertEquals(31, adults.get(1).getAge());

        var filter = accessor.filters.get(0);
        assertEquals("person", filter.entity());
        assertEquals(List.of(BasicCondition.instance("age", Operator.GE, 18), BasicCondition.instance("name", Operator.NE, "Cid")), filter.conditions());
        assertEquals(List.of("age DESC", "name ASC"), filter.orderBy().stream().map(o -> o.attribute() + " " + o.direction()).collect(Collectors.toList()));
        assertEquals(0, filter.limit(), "no limit unless asked");

        // The two-argument addCondition compares with EQ; getFirst sends a filter with limit 1.
        assertEquals("Bob", people.filter().addCondition("age", 30).getFirst(accessor).block().getName());
        assertEquals(1, accessor.filters.get(1).limit());
        assertEquals("Ann", people.getById(accessor, "1").block().getName());
    }

    @Test
    void nestedConditionsDelegateToTheirConditionAndCombineByTheirOperator() {
        // age < 18 OR (age > 40 AND name = Cid)
        Condition youngOrCid = BasicCondition.withNestedCondition("age", Operator.LT, 18, BasicNestedCondition.or(
                BasicCondition.withNestedCondition("age", Operator.GT, 40, BasicNestedCondition.and(BasicCondition.instance("name", "Cid")))));
        var filter = new BasicDataFilterImpl("person").addConditions(List.of(youngOrCid));
        // Tracing the rows: Ann (17 < 18) matches; Bob (30) and Dee (31) fail both parts; Cid (45
        // > 40 and name Cid) matches through the OR, giving ids 1 and 3.
        assertEquals(List.of("1", "3"), accessor.getEntityData(filter).map(row -> row.values().get("id")).collectList().block());

        // The form without an operator defaults to EQ, and a null nested condition is accepted.
        assertEquals(Operator.EQ, BasicCondition.withNestedCondition("name", "Ann", null).comparisonOperator());
    }

    @Test
    void entityDataKeepsTheValuesItsWrapperHadWhenItWasTaken() {
        var wrapper = new EntityDataWrapper(model.getEntity(Person.class)).set("id", "1").set("name", "Ann");
        // toEntityData takes a snapshot, so a later set on the wrapper does not reach it.
        EntityData ann = wrapper.toEntityData();
        wrapper.set("name", "Bob");
        assertEquals(Map.of("id", "1", "name", "Ann"), ann.values());
    }

    @Test
    void missingRowsFailWithTheEntityAndTheirLookup() {
        // getByIdOrThrow turns an empty lookup into a ServiceException naming the entity and the
        // id.
        var byId = assertThrows(ServiceException.class, () -> people.getByIdOrThrow(accessor, "9").block());
        assertEquals("Entity person by id=9 not found.", byId.getMessage());
        var byFilter = assertThrows(ServiceException.class, () -> people.filter().addCondition("name", "Zed").getFirstOrThrow(accessor).block());
        assertTrue(byFilter.getMessage().startsWith("Entity person using filter=") && byFilter.getMessage().contains("Zed"), byFilter.getMessage());
        // The plain lookup stays empty for a missing row, so block() gives null.
        assertNull(people.getById(accessor, "9").block());
    }
}
