/*
 * Common view of a value type. Each implementation reports a BaseDataType, and default methods
 * cast to the parameterised subtypes to read bit size, text length, precision and scale, returning
 * null or 0 when the base type does not match. Static factories hand out shared singletons for
 * parameterless types and new objects otherwise, and fromBaseParameters picks a factory from raw
 * fields. The in method decides whether this type fits within another.
 */
package com.ixsarex.services.spi.data.type;

public interface TypeMetadata {

    BaseDataType getBaseType();

    default boolean is(BaseDataType baseType) {
        return getBaseType() == baseType;
    }

    /**
     * Returns false when called with no arguments.
     */
    default boolean isOneOf(BaseDataType ... baseDataTypes) {
        for(BaseDataType baseDataType : baseDataTypes) {
            if(is(baseDataType)) return true;
        }
        return false;
    }

    default StringTypeMetadata asString() {
        return StringTypeMetadata.class.cast(this);
    }

    default IntegerTypeMetadata asInteger() {
        return IntegerTypeMetadata.class.cast(this);
    }

    default FloatTypeMetadata asDecimal() {
        return FloatTypeMetadata.class.cast(this);
    }

    default BitSize getBitSize() {
        return getBaseType() == BaseDataType.INTEGER ? asInteger().getBitSize() : null;
    }

    /**
     * Unlimited strings return -1 here, since StringTypeMetadata stores that marker; non-string
     * types return 0.
     */
    default int getTextSize() {
        return getBaseType() == BaseDataType.STRING ? asString().getSize() : 0;
    }

    default int getPrecision() {
        return getBaseType() == BaseDataType.FLOAT ? asDecimal().getPrecision() : 0;
    }

    default int getScale() {
        return getBaseType() == BaseDataType.FLOAT ? asDecimal().getScale() : 0;
    }

    static TypeMetadata integer() {
        return IntegerTypeMetadata.INSTANCE;
    }

    /**
     * x32 reuses the shared integer() instance instead of building a new one; other widths get a
     * new IntegerTypeMetadata.
     */
    static TypeMetadata integer(BitSize bitSize) {
        if(bitSize == BitSize.x32) return integer();
        return new IntegerTypeMetadata(bitSize);
    }

    static TypeMetadata longInteger() {
        return LongTypeMetadata.INSTANCE;
    }

    static TypeMetadata decimal(int precision, int scale) {
        return new FloatTypeMetadata(precision, scale);
    }

    static TypeMetadata bool() {
        return BooleanTypeMetadata.INSTANCE;
    }

    static TypeMetadata text(Integer size) {
        if(size == null) return unlimitedText();
        return text(size.intValue());
    }

    static TypeMetadata text(int size) {
        return new StringTypeMetadata(size);
    }

    /**
     * For null this returns unlimitedText(), which has binary collation off; only a non-null size
     * yields a binary-sorted instance.
     */
    static TypeMetadata textWithBinarySort(Integer size) {
        if(size == null) return unlimitedText();
        return textWithBinarySort(size.intValue());
    }

    static TypeMetadata textWithBinarySort(int size) {
        return new StringTypeMetadata(size, true);
    }

    static TypeMetadata unlimitedText() {
        return StringTypeMetadata.UNLIMITED;
    }

    static TypeMetadata date() {
        return DateTypeMetadata.INSTANCE;
    }

    static TypeMetadata time() {
        return TimeTypeMetadata.INSTANCE;
    }

    static TypeMetadata dateTime() {
        return DateTimeTypeMetadata.INSTANCE;
    }

    static TypeMetadata binary() {
        return BinaryTypeMetadata.INSTANCE;
    }

    /**
     * Reads only the fields that match baseType: bitSize for INTEGER, size for STRING, and
     * precision and scale for FLOAT. UNSUPPORTED falls out of the switch and raises
     * IllegalArgumentException; a null baseType throws NullPointerException at the switch.
     */
    static TypeMetadata fromBaseParameters(BaseDataType baseType,
                                           BitSize bitSize, int size,
                                           int precision, int scale) {
        switch (baseType) {
            case INTEGER -> {
                return integer(bitSize);
            }
            case LONG -> {
                return longInteger();
            }
            case FLOAT -> {
                return decimal(precision, scale);
            }
            case BOOLEAN -> {
                return bool();
            }
            case STRING -> {
                if (size > 0) return text(size);
                return unlimitedText();
            }
            case DATE -> {
                return date();
            }
            case TIME -> {
                return time();
            }
            case DATETIME -> {
                return dateTime();
            }
            case BINARY -> {
                return binary();
            }
        }
        throw new IllegalArgumentException("Unsupported base data type: " + baseType);
    }

    /**
     * Unsupported types never fit; other types need a matching target base type, with integer and
     * date/time widening and size checks.
     */
    default boolean in(TypeMetadata other) {
        return switch (getBaseType()) {
            case INTEGER -> {
                // Precedence groups this as (INTEGER with a bit size no larger) or LONG. For
                // example, x16 in x32 is true, x32 in x16 is false, and any integer in LONG is
                // true.
                yield other.is(BaseDataType.INTEGER) && getBitSize().getSize() <= other.getBitSize().getSize() || other.is(BaseDataType.LONG);
            }
            case LONG -> other.is(BaseDataType.LONG);
            case FLOAT -> {
                // Both scale and precision must be no larger than the target's; for example,
                // (10,2) in (12,2) is true and (10,4) in (12,2) is false.
                yield other.is(BaseDataType.FLOAT) && getScale() <= other.getScale() && getPrecision() <= other.getPrecision();
            }
            case BOOLEAN -> other.is(BaseDataType.BOOLEAN);
            case STRING -> {
                // Non-positive sizes, including the -1 unlimited marker, count as
                // Integer.MAX_VALUE. For example, text(100) fits in text(200) and in
                // unlimitedText(), but unlimited does not fit in text(4000).
                final var length = getTextSize() > 0 ? getTextSize() : Integer.MAX_VALUE;
                final var otherLength = other.getTextSize() > 0 ? other.getTextSize() : Integer.MAX_VALUE;
                yield other.is(BaseDataType.STRING) && length <= otherLength;
            }
            case DATE -> other.isOneOf(BaseDataType.DATE, BaseDataType.DATETIME);
            case TIME -> other.isOneOf(BaseDataType.TIME, BaseDataType.DATETIME);
            case DATETIME -> other.is(BaseDataType.DATETIME);
            case BINARY -> other.is(BaseDataType.BINARY);
            default -> false;
        };
    }
}
