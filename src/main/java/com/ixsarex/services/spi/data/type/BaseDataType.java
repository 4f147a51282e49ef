/*
 * Lists the base kinds that each TypeMetadata reports through getBaseType.
 */
package com.ixsarex.services.spi.data.type;

public enum BaseDataType {
    UNSUPPORTED,
    INTEGER,
    LONG,
    FLOAT,
    BOOLEAN,
    STRING,
    DATE,
    TIME,
    DATETIME,
    BINARY
}
