/*
 * Reads entity records reactively, either one record by entity name and id or a stream of records
 * matching a filter.
 */
package com.ixsarex.services.spi.data;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface DataAccessor {

    Mono<EntityData> getEntityDataById(String entityName, Object id);

    Flux<EntityData> getEntityData(DataFilter dataFilter);

}
