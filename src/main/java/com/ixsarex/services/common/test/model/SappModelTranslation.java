/*
 * Maps app IDs to key-to-text translation maps. Jackson writes it as that bare nested map and
 * reads it back through the map constructor. checksum derives a fingerprint from app IDs and
 * translation keys only, while equals and hashCode compare the whole nested map.
 */
package com.ixsarex.services.common.test.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class SappModelTranslation {

    private static final String TRANSLATION_CHECKSUM_PAD = "Citrix";

    @JsonValue
    private Map<String, Map<String, String>> appTranslations = new HashMap<>();

    /**
     * Delegating creator: Jackson reads the whole JSON object into a map and passes it here, and
     * the map is kept as given.
     */
    @JsonCreator
    public SappModelTranslation(Map<String, Map<String, String>> appTranslations) {
        this.appTranslations = appTranslations;
    }

    public Map<String, Map<String, String>> getAppTranslations() {
        return appTranslations;
    }

    public SappModelTranslation setAppTranslations(Map<String, Map<String, String>> translations) {
        this.appTranslations = translations;
        return this;
    }

    public SappModelTranslation() {
    }

    public SappModelTranslation(String appId, Map<String, String> translations) {
        appTranslations.put(appId, translations);
    }

    /**
     * Ignored by Jackson. A missing app ID gets an empty map stored under it and returned, so
     * later puts on the result stay in this object.
     */
    @JsonIgnore
    public Map<String, String> getAppTranslations(String appId) {
        return appTranslations.computeIfAbsent(appId, id -> new HashMap<>());
    }

    public SappModelTranslation setAppTranslations(String appId, Map<String, String> translations) {
        appTranslations.put(appId, translations);
        return this;
    }

    /**
     * Returns null when there are no apps. Otherwise each app ID is hashed with its sorted keys,
     * so app1 with keys b and a gives the MD5 of "app1-a,b". These hex digests are sorted and
     * concatenated, the constant pad is appended, and the whole is hashed again and upper-cased.
     * Values never affect the result, and map order does not matter.
     */
    public String checksum() {
        final StringBuilder builder = new StringBuilder();
        if (getAppTranslations().isEmpty()) {
            return null;
        }
        getAppTranslations().keySet()
                .stream()
                .map(appId -> DigestUtils.md5Hex(String.format("%s-%s",
                        appId,
                        getAppTranslations(appId).keySet()
                                .stream()
                                .sorted()
                                .collect(Collectors.joining(",")))))
                .sorted()
                .forEach(builder::append);
        builder.append(TRANSLATION_CHECKSUM_PAD);
        return DigestUtils.md5Hex(builder.toString()).toUpperCase();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("appTranslations", appTranslations)
                .toString();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof SappModelTranslation)) return false;
        SappModelTranslation that = (SappModelTranslation) object;
        return Objects.equals(appTranslations, that.appTranslations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appTranslations);
    }

}
