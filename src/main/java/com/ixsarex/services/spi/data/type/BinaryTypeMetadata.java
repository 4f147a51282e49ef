/*
 * Singleton metadata for the BINARY base type; the private constructor keeps INSTANCE as the only
 * object, and TypeMetadata.binary() returns it.
 */
package com.ixsarex.services.spi.data.type;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class BinaryTypeMetadata extends SimpleTypeMetadata {

    static final BinaryTypeMetadata INSTANCE = new BinaryTypeMetadata();

    private BinaryTypeMetadata() {
        super(BaseDataType.BINARY);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).toString();
    }
}
