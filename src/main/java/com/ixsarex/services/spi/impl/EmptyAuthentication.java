package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.Authentication;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A dummy impl of {@link Authentication} of type SIMPLE, returning a fixed
 * authentication URI and an empty authentication result.
 */
public final class EmptyAuthentication implements Authentication {

	@Override
	public Type getType() {
		return Type.SIMPLE;
	}

	@Override
	public URI getAuthenticationUri(Map<String, Object> configuration, String redirectUri, String state) {
		// The arguments are ignored; every call returns the same fixed URI.
		return URI.create("http://www.pelvaro.com");
	}

	@Override
	public Map<String, Object> getAuthenticationResult(
			Map<String, Object> configuration, @Nullable String authCode, @Nullable String redirectUri) {
		// An immutable empty map; callers cannot add entries to it.
		return Collections.emptyMap();
	}
}
