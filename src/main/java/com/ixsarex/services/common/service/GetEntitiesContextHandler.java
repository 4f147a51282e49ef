/*
 * Wraps an ExecutionContext for a get-entities request and exposes which entities were asked for
 * and what kind of request it is. The requested entity names are computed once in the constructor.
 * getRequestType reads the GET_ENTITIES parameter that createGetEntitiesParameters writes.
 */
package com.ixsarex.services.common.service;

import com.ixsarex.services.spi.ExecutionContext;
import com.ixsarex.services.spi.impl.GetEntitiesRequestType;
import com.ixsarex.services.spi.model.Entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class GetEntitiesContextHandler {
    private final ExecutionContext context;
    private final Set<String> requestedEntityNames;

    public GetEntitiesContextHandler(ExecutionContext context) {
        this.context = context;
        // A null or empty entity list yields an empty name set rather than null.
        if (context.entities() != null && !context.entities().isEmpty()) {
            this.requestedEntityNames = context.entities().stream().map(Entity::name).collect(Collectors.toSet());
        } else {
            this.requestedEntityNames = Collections.emptySet();
        }
    }

    public ExecutionContext getContext() {
        return context;
    }

    public Set<String> getRequestedEntityNames() {
        return requestedEntityNames;
    }

    public GetEntitiesRequestType getRequestType() {
        // A missing parameter means DEFINITION, and a value that is not a constant name makes
        // valueOf throw IllegalArgumentException.
        String val = (String) context.parameters().getOrDefault("GET_ENTITIES", GetEntitiesRequestType.DEFINITION.name());
        return GetEntitiesRequestType.valueOf(val);
    }

    public static Map<String, Object> createGetEntitiesParameters(GetEntitiesRequestType reqType) {
        Map<String, Object> map = new HashMap<>();
        map.put("GET_ENTITIES", reqType.name());
        return map;
    }

    public Optional<Entity> getEntity(String entityName) {
        // findAny returns one entity with a matching name even if several match.
        return context.entities().stream().filter(e -> e.name().equals(entityName)).findAny().map(Entity.class::cast);
    }
}
