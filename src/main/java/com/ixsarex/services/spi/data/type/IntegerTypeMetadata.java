/*
 * Describes the INTEGER base type by its bit size. Equality and hashing depend only on that size
 * and on an exact class match. A shared 32-bit instance serves as a ready default.
 */
package com.ixsarex.services.spi.data.type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class IntegerTypeMetadata extends SimpleTypeMetadata {

    /**
     * Package-private shared instance; since equals compares bit size, a new 32-bit instance
     * equals this one.
     */
    static final IntegerTypeMetadata INSTANCE = new IntegerTypeMetadata(BitSize.x32);

    private final BitSize bitSize;

    IntegerTypeMetadata(BitSize bitSize) {
        super(BaseDataType.INTEGER);
        this.bitSize = bitSize;
    }

    @Override
    public BitSize getBitSize() {
        return bitSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntegerTypeMetadata that = (IntegerTypeMetadata) o;

        return new EqualsBuilder()
            .append(getBitSize(), that.getBitSize())
            .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes only the bit size, the same field equals compares, so equal instances give equal
        // hashes.
        return new HashCodeBuilder(17, 37)
            .append(getBitSize())
            .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("bitSize", bitSize)
            .toString();
    }
}
