/*
 * Model holding a translation checksum and a map of translations that stays out of JSON. The
 * fluent setters return the instance for chaining, and toJsonString writes it with the shared
 * JsonUtil mapper.
 */
package com.ixsarex.services.common.test.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.ixsarex.services.common.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped when reading instead of raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SappModel {

    private String translationChecksum;

    /**
     * Ignored by Jackson, so toJsonString output carries the checksum but never this map.
     */
    @JsonIgnore
    private Map<String, SappModelTranslation> translations = new HashMap<>();

    public Map<String, SappModelTranslation> getTranslations() {
        return translations;
    }

    public SappModel setTranslations(Map<String, SappModelTranslation> translations) {
        this.translations = translations;
        return this;
    }

    public String getTranslationChecksum() {
        return translationChecksum;
    }

    public SappModel setTranslationChecksum(String translationChecksum) {
        this.translationChecksum = translationChecksum;
        return this;
    }

    public String toJsonString() {
        try {
            return JsonUtil.objectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // The checked Jackson exception is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException("Error while write Sapp model: " + this, e);
        }
    }
}
