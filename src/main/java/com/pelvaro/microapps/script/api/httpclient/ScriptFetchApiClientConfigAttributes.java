/*
 * Lists the keys read from the fetch client's config object, where "baseUrl" is the only one.
 */
package com.pelvaro.microapps.script.api.httpclient;

import lombok.Getter;

public enum ScriptFetchApiClientConfigAttributes {
    BASE_URL("baseUrl");

    @Getter
    private String name;


    ScriptFetchApiClientConfigAttributes(String name) {
        this.name = name;
    }
}
