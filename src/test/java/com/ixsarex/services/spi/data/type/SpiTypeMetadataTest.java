/*
 * Checks TypeMetadata factories and in(), which tells whether every value of one type fits in
 * another. Integers default to x32 bits; decimals carry precision and scale but no bit size;
 * fromBaseParameters rebuilds the same metadata from a base type and its sizes. As the assertions
 * show, in() holds only within one kind and only when the target is at least as wide.
 */
package com.ixsarex.services.spi.data.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpiTypeMetadataTest {

    @Test
    void numericTypesAnswerTheirOwnSizes() {
        assertEquals(BitSize.x16, TypeMetadata.integer(BitSize.x16).getBitSize());
        assertEquals(BitSize.x32, TypeMetadata.integer().getBitSize());
        // An integer carries a bit size instead of a precision, so its precision is 0.
        assertEquals(0, TypeMetadata.integer().getPrecision());

        TypeMetadata decimal = TypeMetadata.decimal(12, 3);
        assertEquals(12, decimal.getPrecision());
        assertEquals(3, decimal.getScale());
        assertNull(decimal.getBitSize());
        assertEquals(TypeMetadata.decimal(12, 3), decimal);
        assertFalse(TypeMetadata.decimal(12, 2).equals(decimal));

        // A FLOAT base with precision 12 and scale 3 equals decimal(12, 3).
        assertEquals(decimal, TypeMetadata.fromBaseParameters(BaseDataType.FLOAT, null, 0, 12, 3));
        assertEquals(TypeMetadata.integer(BitSize.x8), TypeMetadata.fromBaseParameters(BaseDataType.INTEGER, BitSize.x8, 0, 0, 0));
        // A STRING with length 0 gives the very same unlimited-text instance.
        assertSame(TypeMetadata.unlimitedText(), TypeMetadata.fromBaseParameters(BaseDataType.STRING, null, 0, 0, 0));
    }

    @Test
    void aTypeFitsInAWiderTypeOfItsKind() {
        assertTrue(TypeMetadata.integer(BitSize.x8).in(TypeMetadata.integer(BitSize.x16)));
        // The default integer is x32 bits, which does not fit in x16.
        assertFalse(TypeMetadata.integer().in(TypeMetadata.integer(BitSize.x16)));
        assertTrue(TypeMetadata.integer().in(TypeMetadata.longInteger()));
        assertFalse(TypeMetadata.longInteger().in(TypeMetadata.integer()));
        assertFalse(TypeMetadata.integer(BitSize.x8).in(TypeMetadata.decimal(10, 0)));

        // It fits because both precision (10 <= 12) and scale (2 <= 4) are no larger.
        assertTrue(TypeMetadata.decimal(10, 2).in(TypeMetadata.decimal(12, 4)));
        assertFalse(TypeMetadata.decimal(10, 2).in(TypeMetadata.decimal(8, 2)), "less precision");
        assertFalse(TypeMetadata.decimal(10, 4).in(TypeMetadata.decimal(12, 2)), "less scale");
        assertFalse(TypeMetadata.decimal(10, 2).in(TypeMetadata.integer()));

        assertTrue(TypeMetadata.text(10).in(TypeMetadata.text(20)));
        assertFalse(TypeMetadata.text(30).in(TypeMetadata.text(20)));
        assertTrue(TypeMetadata.text(30).in(TypeMetadata.unlimitedText()));
        // Unlimited text never fits a bounded length.
        assertFalse(TypeMetadata.unlimitedText().in(TypeMetadata.text(4000)));

        assertFalse(TypeMetadata.dateTime().in(TypeMetadata.date()), "a date drops the time");
        assertTrue(TypeMetadata.date().in(TypeMetadata.dateTime()));
        assertFalse(TypeMetadata.bool().in(TypeMetadata.integer()));
    }
}
