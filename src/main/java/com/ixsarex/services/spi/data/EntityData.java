/*
 * One record of a named entity, held as pairs of attribute name and value.
 */
package com.ixsarex.services.spi.data;

import java.util.Map;

public interface EntityData {
    String name();

    Map<String, Object> values();

}
