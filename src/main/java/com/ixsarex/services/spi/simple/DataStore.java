/*
 * Interface through which code records inserts, updates, deletes and replacements of entity
 * objects, and opens typed queries.
 */
package com.ixsarex.services.spi.simple;

public interface DataStore {
    void insert(Object data);
    void update(Object data);
    void delete(Object data);
    void deleteAll();
    void replace(Object data);
    <T> SimpleEntityQuery<T> query(Class<T> entity);
}
