package com.pelvaro.microapps.script.execution.api.helpers.httpclient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A fetch request made by a script.
 *
 * @param <T> body type: a {@code String}, a FormData or a File
 */
@Getter
@Setter
@Accessors(chain = true)
public class FetchApiRequest<T> {

    private String url;
    /**
     * Defaults to GET, as fetch does when no method is given.
     */
    private String method = "GET";
    /**
     * One header name may carry several values. The map starts empty, not null.
     */
    private Map<String, List<Object>> headers = new HashMap<>();
    private T body;
    private String mode;
    private String referrer;
    private String referrerPolicy;
    private RequestRedirect redirect;
}
