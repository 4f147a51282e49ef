package com.pelvaro.microapps.script.execution.util.convert.polyglot;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The host copy of a fetch-api {@code FormData} of a script: field name to its values ({@code String},
 * {@link Blob} or {@link com.pelvaro.microapps.script.execution.spi.definition.File}), in the order of appending.
 */
public class FormData extends LinkedHashMap<String, List<Object>> {

    /**
     * Names keep the order of their first append. Repeated names share one list.
     */
    private static final long serialVersionUID = 1L;
}
