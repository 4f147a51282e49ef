/*
 * Rewrites each outgoing request URI so that "%24" and "%3B" in query parameter names become "$"
 * and ";", leaving parameter values encoded. For example, "a%24b=1&x%3By=%24" becomes
 * "a$b=1&x;y=%24". The filter runs at user priority.
 */
package com.ixsarex.services.common.client.jersey;

import java.net.URI;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

/**
 * This filter decodes some of the reserved characters in the query param names <p>
 *
 * %24 - $
 * %3B - ;
 */
@Priority(Priorities.USER)
public class ReservedQueryParamDecoderFilter implements ClientRequestFilter {
    private static final String[] ENCODED_CHARS = {"%24", "%3B"};
    private static final String[] DECODED_CHARS = {"$", ";"};

    public ReservedQueryParamDecoderFilter() {
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        final String rawQuery = requestContext.getUri().getRawQuery();
        if (rawQuery == null) {
            return;
        }
        // The -1 limit keeps empty trailing parameters, so joining them back reproduces the
        // original separators.
        final String[] queryParams = rawQuery.split("&", -1);
        for (int i = 0; i < queryParams.length; i++) {
            final String paramName = getParamName(queryParams[i]);
            final String decodedParamName = decodeReservedChars(paramName);
            // Only the name prefix is replaced, and everything from the first "=" on is appended
            // unchanged.
            queryParams[i] = decodedParamName + queryParams[i].substring(paramName.length());
        }
        final String newQuery = String.join("&", queryParams);
        // Substitutes the rewritten query text into the full URI string.
        requestContext.setUri(URI.create(requestContext.getUri().toString().replace(rawQuery, newQuery)));
    }

    private String getParamName(String queryParam) {
        final String[] tokens = queryParam.split("=");
        String paramName;
        // A parameter made only of "=" characters splits into no tokens, so the whole text is kept
        // as its name.
        if (tokens.length == 0) {
            paramName = queryParam;
        } else {
            paramName = tokens[0];
        }
        return paramName;
    }

    private String decodeReservedChars(String paramName) {
        String decodedParamName = paramName;
        for (int i = 0; i < ENCODED_CHARS.length; i++) {
            final String encodedChar = ENCODED_CHARS[i];
            if (decodedParamName.contains(encodedChar)) {
                decodedParamName = decodedParamName.replace(encodedChar, DECODED_CHARS[i]);
            }
        }
        return decodedParamName;
    }
}
