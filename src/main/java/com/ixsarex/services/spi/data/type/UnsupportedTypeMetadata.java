/*
 * Metadata for UNSUPPORTED; each constructor call makes a distinct, identity-compared instance.
 */
package com.ixsarex.services.spi.data.type;

public class UnsupportedTypeMetadata extends SimpleTypeMetadata {

    public UnsupportedTypeMetadata() {
        super(BaseDataType.UNSUPPORTED);
    }
}
