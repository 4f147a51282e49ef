/*
 * Describes STRING types by a length limit and a binary-collation flag. Both constructors fold any
 * non-positive size into the -1 unlimited marker. isUnlimited also treats lengths above
 * MAX_STRING_SIZE as unlimited, while getSize still returns the stated value. Equality and hashing
 * use both size and collation and require an exact class match.
 */
package com.ixsarex.services.spi.data.type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class StringTypeMetadata implements TypeMetadata {

    private static final int UNLIMITED_STRING_SIZE = -1;

    public static final int MAX_STRING_SIZE = 4_000;
    /**
     * Shared unlimited instance returned by TypeMetadata.unlimitedText(); it equals any instance
     * built with a non-positive size and no binary collation.
     */
    static final StringTypeMetadata UNLIMITED = new StringTypeMetadata(UNLIMITED_STRING_SIZE, false);
    private final int size;
    private final boolean binaryCollation;

    StringTypeMetadata(int size) {
        this(size, false);
    }

    StringTypeMetadata(int size, boolean binaryCollation) {
        if (size <= 0) {
            this.size = UNLIMITED_STRING_SIZE;
        } else {
            this.size = size;
        }
        this.binaryCollation = binaryCollation;
    }

    @Override
    public BaseDataType getBaseType() {
        return BaseDataType.STRING;
    }

    public int getSize() {
        return size;
    }

    public boolean isUnlimited() {
        // Two cases count as unlimited: the -1 marker, or a length over 4,000. For example, size
        // 5000 is stored as 5000 but reports unlimited, and it is still not equal to UNLIMITED.
        return size == UNLIMITED_STRING_SIZE || size > MAX_STRING_SIZE;
    }

    public boolean isBinaryCollation() {
        return binaryCollation;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        StringTypeMetadata that = (StringTypeMetadata) o;
        
        return new EqualsBuilder()
            .append(getSize(), that.getSize())
            .append(isBinaryCollation(), that.isBinaryCollation())
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(getSize())
            .append(isBinaryCollation())
            .toHashCode();
    }
    
    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("size", size)
            .append("binaryCollation", binaryCollation)
            .toString();
    }
}
