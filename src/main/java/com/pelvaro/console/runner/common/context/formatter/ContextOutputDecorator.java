/*
 * Frames any inner formatter's text between a header naming the context and an end marker.
 */
package com.pelvaro.console.runner.common.context.formatter;

import java.util.Map;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ContextOutputDecorator implements ContextFormatter {
    private final ContextFormatter innerFormatter;

    @Override
    public String format(String name, Map<String, Object> context) {
        String formattedContext = innerFormatter.format(name, context);
        return formatContent(name,formattedContext);
    }

    private String formatContent(String contextName, String formattedContext) {
        // The line separator is the first element and is followed by the delimiter, which puts a
        // blank line before the header, and for the name "auth" the header reads "--- Context
        // 'auth' content ---".
        return new StringJoiner(System.lineSeparator())
                .add(System.lineSeparator())
                .add("--- Context '" + contextName + "' content ---")
                .add(formattedContext)
                .add("--- End of context content ---")
                .toString();

    }
}
