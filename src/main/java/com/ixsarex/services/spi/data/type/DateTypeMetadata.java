/*
 * Singleton DATE metadata returned by TypeMetadata.date(); the private constructor keeps INSTANCE
 * as the only object of this class.
 */
package com.ixsarex.services.spi.data.type;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class DateTypeMetadata extends SimpleTypeMetadata {

    static final DateTypeMetadata INSTANCE = new DateTypeMetadata();

    private DateTypeMetadata() {
        super(BaseDataType.DATE);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).toString();
    }
}
