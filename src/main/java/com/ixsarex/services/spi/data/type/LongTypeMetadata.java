/*
 * Singleton LONG metadata returned by TypeMetadata.longInteger(); in TypeMetadata.in, an integer
 * of any bit width fits into it.
 */
package com.ixsarex.services.spi.data.type;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class LongTypeMetadata extends SimpleTypeMetadata {
    
    static final LongTypeMetadata INSTANCE = new LongTypeMetadata();

    private LongTypeMetadata() {
        super(BaseDataType.LONG);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).toString();
    }
}
