/*
 * Provides typed, reactive reads of one entity type through a DataAccessor. The constructor
 * resolves the entity definition for the Java class once from EntityModelHandler. Lookups by id
 * and filtered queries then use its name and convert each returned record back into the class
 * through the same handler. The inner FilterBuilder gathers conditions, attributes, ordering and a
 * limit in a mutable filter, then runs it as a Flux or takes its first result as a Mono.
 */
package com.ixsarex.services.common.service;

import com.ixsarex.services.common.model.EntityModelHandler;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.data.Condition;
import com.ixsarex.services.spi.data.DataAccessor;
import com.ixsarex.services.spi.data.OrderBy;
import com.ixsarex.services.spi.data.impl.BasicDataFilterImpl;
import com.ixsarex.services.spi.model.Entity;

import java.util.Collection;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class ReactiveEntityQuery<T> {
    private final EntityModelHandler entityModelHandler;
    private final Entity entity;
    private final Class<T> entityClass;

    public ReactiveEntityQuery(EntityModelHandler entityModelHandler, Class<T> entityClass) {
        this.entityModelHandler = entityModelHandler;
        this.entity = entityModelHandler.getEntity(entityClass);
        this.entityClass = entityClass;
    }

    public Mono<T> getById(DataAccessor dataAccessor, Object id) {
        // Completes empty when no record has that id, and conversion runs only for a found record.
        return dataAccessor.getEntityDataById(entity.name(), id).map(entityData -> entityModelHandler.convertToEntity(entityClass, entityData));
    }

    public Mono<T> getByIdOrThrow(DataAccessor dataAccessor, Object id) {
        // Turns the empty case into an error that names the entity and the id.
        return getById(dataAccessor, id).switchIfEmpty(Mono.error(new ServiceException(String.format("Entity %s by id=%s not found." , entity.name(), id))));
    }

    /**
     * Each call returns a new builder with its own filter, so separate queries do not share
     * conditions.
     */
    public FilterBuilder filter() {
        return new FilterBuilder();
    }

    /**
     * An inner, non-static class, so it can use the enclosing query's entity, class and model
     * handler.
     */
    public class FilterBuilder {
        /**
         * Every builder method changes this filter in place, and the builder can run the same
         * filter more than once.
         */
        BasicDataFilterImpl filter;

        public FilterBuilder() {
            filter = new BasicDataFilterImpl(entity.name());
        }

        public FilterBuilder addResultAttribute(String attributeName) {
            filter.addResultAttribute(attributeName);
            return this;
        }

        public FilterBuilder addResultAttributes(Collection<String> attributeNames) {
            filter.addResultAttributes(attributeNames);
            return this;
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

        public Flux<T> getList(DataAccessor dataAccessor) {
            return dataAccessor.getEntityData(filter).map(entityData -> entityModelHandler.convertToEntity(entityClass, entityData));
        }

        public Mono<T> getFirst(DataAccessor dataAccessor) {
            // This changes the builder's own filter, so later getList calls on the same builder
            // are also limited to one result.
            setLimit(1);
            return getList(dataAccessor).next();
        }

        public Mono<T> getFirstOrThrow(DataAccessor dataAccessor) {
            // The error message includes the filter's string form to show which query came back
            // empty.
            return getFirst(dataAccessor).switchIfEmpty(Mono.error(new ServiceException(String.format("Entity %s using filter=%s not found." , entity.name(), filter))));
        }
    }
}
