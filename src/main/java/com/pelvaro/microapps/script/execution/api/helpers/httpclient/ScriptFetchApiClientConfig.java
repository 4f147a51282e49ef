/*
 * Holds the base URL that a fetch client reports to scripts through its config member.
 */
package com.pelvaro.microapps.script.execution.api.helpers.httpclient;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class ScriptFetchApiClientConfig {

    private String baseUrl;
}
