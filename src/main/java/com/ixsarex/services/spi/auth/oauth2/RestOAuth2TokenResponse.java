/*
 * JSON body of a token endpoint reply, mapped from snake_case keys. Unknown keys are ignored when
 * reading and null fields are dropped when writing. Lombok generates chaining getters and setters.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestOAuth2TokenResponse {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("refresh_token")
    private String refreshToken;

    @JsonProperty
    private String scope;

    /**
     * Stays "bearer" when the reply omits token_type.
     */
    @JsonProperty("token_type")
    private String tokenType = "bearer";

    @JsonProperty("expires_in")
    private Long expiresIn;
}
