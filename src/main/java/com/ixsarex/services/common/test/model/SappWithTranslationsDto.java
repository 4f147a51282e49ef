/*
 * Carries a stream together with an immutable map of names to parsed JSON nodes, and its fluent
 * setters return the instance for chaining. Nothing here reads or closes the stream, so whoever
 * supplies it must close it.
 */
package com.ixsarex.services.common.test.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;

public class SappWithTranslationsDto {

    private InputStream sappStream;

    private ImmutableMap<String, JsonNode> translations;

    /**
     * Leaves both fields null until the setters are called.
     */
    public SappWithTranslationsDto() {
    }

    public SappWithTranslationsDto(InputStream sappStream) {
        // Translations default to an empty immutable map.
        this(sappStream, ImmutableMap.of());
    }

    public SappWithTranslationsDto(InputStream sappStream, ImmutableMap<String, JsonNode> translations) {
        this.sappStream = sappStream;
        this.translations = translations;
    }

    public InputStream getSappStream() {
        return sappStream;
    }

    public SappWithTranslationsDto setSappStream(InputStream sappStream) {
        this.sappStream = sappStream;
        return this;
    }

    public ImmutableMap<String, JsonNode> getTranslations() {
        return translations;
    }

    public SappWithTranslationsDto setTranslations(ImmutableMap<String, JsonNode> translations) {
        this.translations = translations;
        return this;
    }
}
