package com.pelvaro.microapps.script.execution.api.helpers.httpclient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The response of a fetch request, handed to the script as a fetch-api {@code Response}.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FetchApiResponse {

    private int status;
    private String statusText;
    private String type;
    private String body;
    /**
     * Each header name maps to all of its values. The map starts empty, not null.
     */
    private Map<String, List<Object>> headers = new HashMap<>();
    private boolean redirected;
    private boolean useFinalURL;
}
