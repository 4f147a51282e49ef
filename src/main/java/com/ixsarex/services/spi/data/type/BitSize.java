/*
 * Integer bit widths; TypeMetadata.in compares their sizes to test integer widening.
 */
package com.ixsarex.services.spi.data.type;

public enum BitSize {
    x8(8), x16(16), x32(32);

    private final int size;

    BitSize(final int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
