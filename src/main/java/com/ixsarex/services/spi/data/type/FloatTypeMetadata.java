/*
 * Describes the FLOAT base type with a precision and a scale. Equality and hashing use only these
 * two numbers and require the exact same class. Instances can only be created from this package.
 */
package com.ixsarex.services.spi.data.type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class FloatTypeMetadata extends SimpleTypeMetadata {

    private final int precision;
    private final int scale;

    FloatTypeMetadata(int precision, int scale) {
        super(BaseDataType.FLOAT);
        this.precision = precision;
        this.scale = scale;
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    public int getScale() {
        return scale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FloatTypeMetadata that = (FloatTypeMetadata) o;

        // For example, (10, 2) equals another (10, 2), but not (10, 3).
        return new EqualsBuilder()
            .append(getPrecision(), that.getPrecision())
            .append(getScale(), that.getScale())
            .isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal instances share a hash code. The
        // seeds 17 and 37 only need to stay fixed.
        return new HashCodeBuilder(17, 37)
            .append(getPrecision())
            .append(getScale())
            .toHashCode();
    }

    @Override
    public String toString() {
        // Prints only precision and scale, not the base type.
        return new ToStringBuilder(this)
            .append("precision", precision)
            .append("scale", scale)
            .toString();
    }
}
