/*
 * Singleton DATETIME metadata returned by TypeMetadata.dateTime(); TypeMetadata.in also lets DATE
 * and TIME types fit into it.
 */
package com.ixsarex.services.spi.data.type;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class DateTimeTypeMetadata extends SimpleTypeMetadata {

    static final DateTimeTypeMetadata INSTANCE = new DateTimeTypeMetadata();

    private DateTimeTypeMetadata() {
        super(BaseDataType.DATETIME);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).toString();
    }
}
