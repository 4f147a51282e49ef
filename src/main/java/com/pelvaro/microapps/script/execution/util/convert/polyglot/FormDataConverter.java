/*
 * Walks the entries of a script FormData in order and groups the values by field name, so a
 * repeated name keeps every value in append order. Each value becomes a String, a Blob, a host
 * object or its toString text, tried in that order.
 */
package com.pelvaro.microapps.script.execution.util.convert.polyglot;

import java.util.ArrayList;

import org.graalvm.polyglot.Value;

/**
 * Converts a fetch-api {@code FormData} of a script (its {@code _entries} {@code [name, value]} pairs) to a
 * {@link FormData}.
 */
public class FormDataConverter {

    private static final String MEMBER_ENTRIES = "_entries";

    private final BlobConverter blobConverter = new BlobConverter();

    public boolean isApplicable(Value value) {
        try {
            // As in BlobConverter, an error while probing is treated as not applicable instead of
            // being thrown.
            return value != null && value.hasMember(MEMBER_ENTRIES) && value.getMember(MEMBER_ENTRIES).hasArrayElements();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public FormData convert(Value value) {
        FormData formData = new FormData();
        Value entries = value.getMember(MEMBER_ENTRIES);
        for (long i = 0; i < entries.getArraySize(); i++) {
            Value entry = entries.getArrayElement(i);
            // Element 0 of each pair is the name and element 1 is the value. For example, the
            // entries ["a","x"] and ["a","y"] give a -> [x, y].
            formData.computeIfAbsent(entry.getArrayElement(0).asString(), name -> new ArrayList<>())
                    .add(convertFieldValue(entry.getArrayElement(1)));
        }
        return formData;
    }

    private Object convertFieldValue(Value value) {
        // Strings are checked first, so a plain string is never handed to the blob probe.
        if (value.isString()) {
            return value.asString();
        }
        if (blobConverter.isApplicable(value)) {
            return blobConverter.convert(value);
        }
        if (value.isHostObject()) {
            // e.g. a File of a FILES parameter
            return value.asHostObject();
        }
        // The last fallback keeps any other script value, such as a number, as its text form.
        return value.toString();
    }
}
