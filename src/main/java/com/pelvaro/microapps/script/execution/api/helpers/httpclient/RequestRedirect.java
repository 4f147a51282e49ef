/*
 * Redirect modes a fetch request can carry; mapCommonProperties picks one by upper-casing the
 * script's redirect string.
 */
package com.pelvaro.microapps.script.execution.api.helpers.httpclient;

/**
 * Redirect modes of a fetch request.
 */
public enum RequestRedirect {
    FOLLOW("follow"),
    ERROR("error"),
    MANUAL("manual");

    private String value;

    RequestRedirect(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }
}
