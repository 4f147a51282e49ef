package com.pelvaro.microapps.script.execution.spi.definition;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A stored file, its bytes read by {@code dataId}. FILES parameters reach scripts as files, which go back as fetch
 * bodies or FormData values.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class File {

    /**
     * Key by which the bytes are read. This object holds only the reference, never the content.
     */
    private String dataId;
    private String mimeType;
    private String name;
}
