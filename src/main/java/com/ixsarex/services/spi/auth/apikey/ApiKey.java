package com.ixsarex.services.spi.auth.apikey;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A single API key: the header or query parameter name ({@code key}), its secret {@code value} and where it is sent.
 * @see ApiKeyConfiguration
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Accessors(chain = true)
public class ApiKey {
    private String key;
    /**
     * Left out of toString so that logging an ApiKey does not print the secret; equals and
     * hashCode still compare it.
     */
    @ToString.Exclude
    private String value;
    /**
     * A key is sent as a header unless another method is set.
     */
    private ApiKeyAuthenticationMethod authenticationMethod = ApiKeyAuthenticationMethod.HEADER;
}
