/*
 * Static value list whose primary-key id column is an integer; keys read from text are trimmed and
 * parsed as decimal integers.
 */
package com.ixsarex.services.common.model.staticlist;

import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.model.impl.BasicAttribute;

public class IntegerStaticListEntity extends StaticListEntity<Integer> {

    public IntegerStaticListEntity(String entityName) {
        super(entityName, new BasicAttribute.Builder(StaticListEntity.ATTRIBUTE_ID, TypeMetadata.integer()).primaryKey().build());
    }

    @Override
    public Integer parseKeyFromText(String text) {
        // A non-numeric key throws NumberFormatException, which addValuesFromText catches so that
        // it skips that line.
        return Integer.valueOf(text.trim());
    }
}
