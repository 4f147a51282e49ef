/*
 * Holds a fixed base type for metadata that has no other parameters; no equals is overridden, so
 * instances compare by identity.
 */
package com.ixsarex.services.spi.data.type;

/*package*/ abstract class SimpleTypeMetadata implements TypeMetadata {

    private final BaseDataType baseType;
    
    SimpleTypeMetadata(BaseDataType baseType) {
        this.baseType = baseType;
    }

    @Override
    public BaseDataType getBaseType() {
        return baseType;
    }
}
