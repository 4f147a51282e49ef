/*
 * Contract for turning a named context map into printable text.
 */
package com.pelvaro.console.runner.common.context.formatter;

import java.util.Map;

public interface ContextFormatter {
    String format(String name, Map<String, Object> context);
}
