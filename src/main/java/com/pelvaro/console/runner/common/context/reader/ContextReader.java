/*
 * Contract for parsing a stream into a context map and naming its format.
 */
package com.pelvaro.console.runner.common.context.reader;

import java.io.InputStream;
import java.util.Map;

public interface ContextReader {
    Map<String, Object> read(InputStream inputStream);
    String getFormatName();
}
