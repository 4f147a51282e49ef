/*
 * Contract for turning one value of type T into a JAX-RS request body entity.
 */
package com.pelvaro.microapps.script.commons.httpclient.entitymapper;

import javax.ws.rs.client.Entity;

public interface EntityMapper<T> {

    Entity<?> map(T value);

}
