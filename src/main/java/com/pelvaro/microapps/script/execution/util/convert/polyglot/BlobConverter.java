/*
 * Copies a script Blob into the host Blob. The convert method assumes that isApplicable has
 * already found a _parts array.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot;

import org.graalvm.polyglot.Value;

/**
 * Converts a fetch-api {@code Blob} of a script (its {@code _parts} strings and {@code type}) to a {@link Blob}.
 */
public class BlobConverter {

    private static final String MEMBER_PARTS = "_parts";
    private static final String MEMBER_TYPE = "type";

    public boolean isApplicable(Value value) {
        try {
            // Any polyglot error while probing counts as not a blob, so callers can test values of
            // any kind.
            return value != null && value.hasMember(MEMBER_PARTS) && value.getMember(MEMBER_PARTS).hasArrayElements();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public Blob convert(Value value) {
        Value parts = value.getMember(MEMBER_PARTS);
        String[] content = new String[(int) parts.getArraySize()];
        for (int i = 0; i < content.length; i++) {
            // Each part must be a script string; a part that is not a string makes asString throw.
            content[i] = parts.getArrayElement(i).asString();
        }
        Value type = value.getMember(MEMBER_TYPE);
        // A missing or non-string type becomes an empty type rather than null.
        return new Blob(type != null && type.isString() ? type.asString() : "", content);
    }
}
