/*
 * Singleton TIME metadata returned by TypeMetadata.time(); TypeMetadata.in accepts it into TIME or
 * DATETIME targets.
 */
package com.ixsarex.services.spi.data.type;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class TimeTypeMetadata extends SimpleTypeMetadata {

    static final TimeTypeMetadata INSTANCE = new TimeTypeMetadata();

    private TimeTypeMetadata() {
        super(BaseDataType.TIME);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).toString();
    }
}
