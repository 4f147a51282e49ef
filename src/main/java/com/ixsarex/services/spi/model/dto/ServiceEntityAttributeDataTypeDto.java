/*
 * Mutable, comparable holder that ServiceEntityAttributeDto uses to keep an attribute's data type
 * as five plain fields. copyOf reads a TypeMetadata into these fields, and fromDtoType rebuilds a
 * TypeMetadata from them, so a round trip goes through both methods. Setters return this so calls
 * can be chained. equals and hashCode cover all five fields.
 */
package com.ixsarex.services.spi.model.dto;

import com.google.common.base.MoreObjects;
import com.ixsarex.services.spi.data.type.BaseDataType;
import com.ixsarex.services.spi.data.type.BitSize;
import com.ixsarex.services.spi.data.type.TypeMetadata;

import java.util.Objects;

public class ServiceEntityAttributeDataTypeDto {

    private BaseDataType baseDataType;
    private BitSize bitSize;
    /**
     * Filled from TypeMetadata.getTextSize in copyOf and passed back as the size argument of
     * fromBaseParameters.
     */
    private int size;
    private int precision;
    private int scale;

    public ServiceEntityAttributeDataTypeDto() {
    }

    public BaseDataType getBaseDataType() {
        return baseDataType;
    }

    public ServiceEntityAttributeDataTypeDto setBaseDataType(final BaseDataType baseDataType) {
        this.baseDataType = baseDataType;
        return this;
    }

    public BitSize getBitSize() {
        return bitSize;
    }

    public ServiceEntityAttributeDataTypeDto setBitSize(final BitSize bitSize) {
        this.bitSize = bitSize;
        return this;
    }

    public int getSize() {
        return size;
    }

    public ServiceEntityAttributeDataTypeDto setSize(final int size) {
        this.size = size;
        return this;
    }

    public int getPrecision() {
        return precision;
    }

    public ServiceEntityAttributeDataTypeDto setPrecision(final int precision) {
        this.precision = precision;
        return this;
    }

    public int getScale() {
        return scale;
    }

    public ServiceEntityAttributeDataTypeDto setScale(final int scale) {
        this.scale = scale;
        return this;
    }

    /**
     * Reads the type field by field, so a null type throws NullPointerException at the first
     * getter.
     */
    public static ServiceEntityAttributeDataTypeDto copyOf(TypeMetadata type) {
        final ServiceEntityAttributeDataTypeDto result = new ServiceEntityAttributeDataTypeDto();

        result.baseDataType = type.getBaseType();
        result.bitSize = type.getBitSize();
        result.size = type.getTextSize();
        result.precision = type.getPrecision();
        result.scale = type.getScale();

        return result;
    }

    /**
     * An INTEGER with no bit size is given BitSize.x32, so a DTO built without setBitSize comes
     * back as a 32-bit integer. Any other base type passes its bit size through unchanged, null
     * included. For example, INTEGER with a null bit size becomes INTEGER with x32, while a
     * non-integer type with a null bit size keeps null.
     */
    public static TypeMetadata fromDtoType(final ServiceEntityAttributeDataTypeDto type) {
        return TypeMetadata.fromBaseParameters(type.baseDataType,
                type.baseDataType == BaseDataType.INTEGER && type.bitSize == null ? BitSize.x32 : type.bitSize,
                type.size, type.precision, type.scale);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ServiceEntityAttributeDataTypeDto that = (ServiceEntityAttributeDataTypeDto) o;
        // The x32 default from fromDtoType is not applied here. An INTEGER with a null bit size
        // and one with x32 therefore compare unequal, even though both rebuild the same
        // TypeMetadata.
        return size == that.size
               && precision == that.precision
               && scale == that.scale
               && baseDataType == that.baseDataType
               && bitSize == that.bitSize;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the two consistent.
        return Objects.hash(baseDataType, bitSize, size, precision, scale);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("baseDataType", baseDataType)
                .add("bitSize", bitSize)
                .add("size", size)
                .add("precision", precision)
                .add("scale", scale)
                .toString();
    }
}
