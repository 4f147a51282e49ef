/*
 * Maps each member name seen by scripts to a constant, for lookup by name and for listing every
 * name.
 */
package com.pelvaro.microapps.script.api.httpclient;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Enumeration containing the members of the instance of the class: {@link ScriptFetchApiClient}
 */
public enum ScriptFetchApiClientProxyObjectMember {
    CONFIG("config"), FETCH("fetch"), FETCH_SYNC("fetchSync");

    @Getter
    private String name;

    @Getter
    private static String[] valueNames = Arrays.stream(ScriptFetchApiClientProxyObjectMember.values())
            .map(ScriptFetchApiClientProxyObjectMember::getName)
            .collect(Collectors.toList()).toArray(new String[]{});

    ScriptFetchApiClientProxyObjectMember(String name) {
        this.name = name;
    }

    public static ScriptFetchApiClientProxyObjectMember fromName(String name) {
        // Matching is exact and case-sensitive, and an unknown name gives null instead of an
        // exception.
        return Arrays.stream(ScriptFetchApiClientProxyObjectMember.values())
                .filter(val -> val.getName().equals(name))
                .findFirst()
                .orElse(null);
    }
}
