/*
 * Holds secrets in its own map and hands that map to an AuthStore after each change that alters
 * it. Reads go straight to the map, and getSecrets returns a copy. Each mutator compares the old
 * and new contents first and skips persisting when nothing would differ.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.AuthContext;
import com.ixsarex.services.spi.auth.AuthStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class PersistingAuthContext implements AuthContext {

	private final Map<String, Object> secrets;
	private final AuthStore authStore;

	/**
	 * Create a new persisting auth context
	 * @param authStore Auth store to use to persist container after modifications
	 */
	public PersistingAuthContext(final AuthStore authStore) {
		this.secrets = new HashMap<>();
		this.authStore = authStore;
	}

	/**
	 * Create new persisting auth context
	 * @param secrets Initial secrets, copied into the container
	 * @param authStore Auth store to use to persist the container after modifications
	 */
	public PersistingAuthContext(final Map<String, Object> secrets, final AuthStore authStore) {
		this.secrets = new HashMap<>(secrets);
		this.authStore = authStore;
	}

	@Override
	public Object get(final String secretKey) {
		return secrets.get(secretKey);
	}

	@Override
	public Map<String, Object> getSecrets() {
		return new HashMap<>(secrets);
	}

	@Override
	public Object put(final String secretKey, final Object value) {
		// Persists when the key is new or its value differs: putting a=1 over a=1 does nothing,
		// while putting a=null on an absent key still persists.
		final boolean updateNeeded = !secrets.containsKey(secretKey) || !Objects.equals(secrets.get(secretKey), value);
		final Object result = secrets.put(secretKey, value);
		if (updateNeeded) {
			authStore.persist(secrets);
		}
		return result;
	}

	@Override
	public void putAll(final Map<String, Object> secrets) {
		// Compares whole maps, so adding {a=1} to {a=1, b=2} still persists even though no entry
		// changes.
		final boolean updateNeeded = !Objects.equals(this.secrets, secrets);
		this.secrets.putAll(secrets);
		if (updateNeeded) {
			authStore.persist(this.secrets);
		}
	}

	@Override
	public Set<String> keySet() {
		return secrets.keySet();
	}

	@Override
	public void replace(final Map<String, Object> secrets) {
		if (!Objects.equals(secrets, this.secrets)) {
			this.secrets.clear();
			this.secrets.putAll(secrets);
			authStore.persist(this.secrets);
		}
	}

	@Override
	public Object remove(final String secretKey) {
		// Removing an absent key leaves the store untouched; a key mapped to null counts as
		// present, so removing it persists.
		final boolean updateNeeded = secrets.containsKey(secretKey);
		final Object value = secrets.remove(secretKey);
		if (updateNeeded) {
			authStore.persist(secrets);
		}
		return value;
	}

	@Override
	public AuthStore getAuthStore() {
		return authStore;
	}
}
