/*
 * Single shared BOOLEAN metadata reached through TypeMetadata.bool(); its toString shows only the
 * class name and identity hash.
 */
package com.ixsarex.services.spi.data.type;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class BooleanTypeMetadata extends SimpleTypeMetadata {

    static final BooleanTypeMetadata INSTANCE = new BooleanTypeMetadata();

    private BooleanTypeMetadata() {
        super(BaseDataType.BOOLEAN);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).toString();
    }
}
