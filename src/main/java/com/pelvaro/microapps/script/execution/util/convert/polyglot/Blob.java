package com.pelvaro.microapps.script.execution.util.convert.polyglot;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The host copy of a fetch-api {@code Blob} of a script: its MIME type and its text parts.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class Blob {

    /**
     * Empty when the script blob has no string type.
     */
    private String type;
    /**
     * One element for each _parts entry, in order.
     */
    private String[] content;
}
