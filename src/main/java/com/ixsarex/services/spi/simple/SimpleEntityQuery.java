/*
 * Reads entities of one class through a DataAccessor and converts each raw record into an instance
 * of that class with EntityModelHandler. Lookups by id go straight to the accessor. FilterBuilder
 * gathers conditions, ordering and a limit into one BasicDataFilterImpl, then lists the matches or
 * takes the first. Every read blocks on the reactive result, so callers get plain values back
 * rather than Mono or Flux.
 */
package com.ixsarex.services.spi.simple;

import com.ixsarex.services.common.model.EntityModelHandler;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.data.Condition;
import com.ixsarex.services.spi.data.DataAccessor;
import com.ixsarex.services.spi.data.OrderBy;
import com.ixsarex.services.spi.data.impl.BasicDataFilterImpl;
import com.ixsarex.services.spi.model.Entity;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class SimpleEntityQuery<T> {
    private final EntityModelHandler entityModelHandler;
    private final Entity entity;
    private final Class<T> entityClass;
    private DataAccessor dataAccessor;

    public SimpleEntityQuery(EntityModelHandler entityModelHandler, Class<T> entityClass, DataAccessor dataAccessor) {
        this.entityModelHandler = entityModelHandler;
        // The Entity model is resolved once here, and its name keys every accessor call and every
        // filter built later.
        this.entity = entityModelHandler.getEntity(entityClass);
        this.entityClass = entityClass;
        this.dataAccessor = dataAccessor;
    }

    /**
     * Blocks until the accessor's Mono completes. An empty Mono gives Optional.empty, not null.
     */
    public Optional<T> getById(Object id) {
        return dataAccessor.getEntityDataById(entity.name(), id)
                .map(e -> entityModelHandler.convertToEntity(entityClass, e))
                .blockOptional();
    }

    /**
     * For an entity named Order and id 7, the message reads "Entity Order by id=7 not found."
     */
    public T getByIdOrThrow(Object id) {
        return getById(id)
                .orElseThrow(() -> new ServiceException(String.format("Entity %s by id=%s not found.", entity.name(), id)));
    }

    public FilterBuilder filter() {
        return new FilterBuilder();
    }

    /**
     * Inner class, so it shares the enclosing query's entity, class and accessor. Each filter()
     * call starts a new filter, and each builder method changes that same filter and returns this
     * for chaining.
     */
    public class FilterBuilder {
        BasicDataFilterImpl filter;

        public FilterBuilder() {
            this.filter = new BasicDataFilterImpl(entity.name());
        }

        public FilterBuilder addCondition(String attributeName, Object value) {
            filter.addCondition(attributeName, value);
            return this;
        }

        public FilterBuilder addCondition(String attributeName, Condition.Operator operator, Object value) {
            filter.addCondition(attributeName, operator, value);
            return this;
        }
        public FilterBuilder addOrderBy(String attributeName) {
            filter.addOrderBy(attributeName);
            return this;
        }

        public FilterBuilder addOrderBy(String attributeName, OrderBy.Direction direction) {
            filter.addOrderBy(attributeName, direction);
            return this;
        }

        public FilterBuilder setLimit(int limit) {
            filter.setLimit(limit);
            return this;
        }

        /**
         * blockOptional is empty only if the Mono completes with no value, and that case becomes
         * an empty list instead of null.
         */
        public List<T> getList() {
            return dataAccessor.getEntityData(filter)
                    .map((e) -> entityModelHandler.convertToEntity(entityClass, e))
                    .collectList()
                    .blockOptional()
                    .orElse(Collections.emptyList());
        }

        public Optional<T> getFirst() {
            // Writes the limit into the builder's own filter. It replaces any earlier setLimit,
            // and it stays at 1 if the same builder is later used for getList.
            this.setLimit(1);
            return dataAccessor.getEntityData(filter)
                    .map((e) -> entityModelHandler.convertToEntity(entityClass, e))
                    .next()
                    .blockOptional();
        }

        /**
         * The message embeds the filter's string form, so it shows what that object's toString
         * prints.
         */
        public T getFirstOrThrow() {
            return getFirst()
                    .orElseThrow(() -> new ServiceException(String.format("Entity %s using filter=%s not found.", entity.name(), filter)));
        }

    }
}
