/*
 * Gathers the inputs of an execution context in mutable fields, then passes itself to the
 * constructor of one of three context types. Methods that take maps or collections merge into the
 * existing ones, so repeated calls accumulate and a later key overwrites an earlier one.
 * Single-value setters replace their field instead. Each method returns the builder for chaining.
 * Only build() fills in a missing auth context or user auth context, and it writes that default
 * back into the builder, so a later buildForAction() or buildForSynchronization() on the same
 * builder sees it.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.AuthContext;
import com.ixsarex.services.spi.ClientPrincipal;
import com.ixsarex.services.spi.OnPremProxyConfiguration;
import com.ixsarex.services.spi.data.DataAccessor;
import com.ixsarex.services.spi.model.Entity;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Lombok's equals and hashCode cover the mutable fields, so a builder's hash changes as values are
 * added.
 */
@EqualsAndHashCode
public class ExecutionContextBuilder {

	/**
	 * Values may be null because addParameter accepts them; the same holds for context,
	 * configuration and secrets.
	 */
	protected final Map<String, Object> parameters = new HashMap<>();
	protected final Map<String, Object> context = new HashMap<>();
	protected final Map<String, Object> configuration = new HashMap<>();
	/**
	 * This is a HashSet, so adding an entity equal to one already present keeps only one.
	 */
	protected final Set<Entity> entities = new HashSet<>();
	protected final Map<String, String> entityFilters = new HashMap<>();
	protected DataAccessor dataAccessor;

	protected final Map<String, Object> secrets = new HashMap<>();
	protected AuthContext authContext;
	@Deprecated(forRemoval = true)
	protected final Map<String, Object> userSecrets = new HashMap<>();
	protected AuthContext userAuthContext;
	/**
	 * Filled by withSuccessfulSynchronizations; this field and synchronizationTypeId are left out
	 * of toString.
	 */
	protected final Map<String, Instant> synchronizationTimes = new HashMap<>();
	protected ClientPrincipal clientPrincipal;
	protected OnPremProxyConfiguration onPremProxyConfiguration;
	protected String synchronizationTypeId;
	protected ServiceMonitor serviceMonitor;

	/**
	 * Merges rather than replaces: with {a=1} already set, passing {a=2, b=3} gives {a=2, b=3}.
	 */
	public ExecutionContextBuilder withParameters(final Map<String, Object> parameters) {
		this.parameters.putAll(parameters);
		return this;
	}

	public ExecutionContextBuilder withContext(final Map<String, Object> context) {
		this.context.putAll(context);
		return this;
	}

	public ExecutionContextBuilder withSecrets(final Map<String, Object> secrets) {
		this.secrets.putAll(secrets);
		return this;
	}

	public ExecutionContextBuilder withAuthContext(final AuthContext authContext) {
		this.authContext = authContext;
		return this;
	}

	@Deprecated(forRemoval = true)
	public ExecutionContextBuilder withUserSecrets(final Map<String, Object> userSecrets) {
		this.userSecrets.putAll(userSecrets);
		return this;
	}

	public ExecutionContextBuilder withUserAuthContext(final AuthContext authContext) {
		userAuthContext = authContext;
		return this;
	}

	public ExecutionContextBuilder withConfiguration(final Map<String, Object> configuration) {
		this.configuration.putAll(configuration);
		return this;
	}

	public ExecutionContextBuilder withEntities(final Collection<? extends Entity> entities) {
		this.entities.addAll(entities);
		return this;
	}

	public ExecutionContextBuilder withEntityFilters(final Map<String, String> entityFilters) {
		this.entityFilters.putAll(entityFilters);
		return this;
	}

	public ExecutionContextBuilder withDataAccessor(final DataAccessor dataAccessor) {
		this.dataAccessor = dataAccessor;
		return this;
	}

	public ExecutionContextBuilder addParameter(final String name, @Nullable final Object value) {
		parameters.put(name, value);
		return this;
	}

	/**
	 * Stores the boxed id under the SERVICE_ID parameter key, so a later withParameters or
	 * addParameter with that key replaces it.
	 */
	public ExecutionContextBuilder setServiceId(final int serviceId) {
		return addParameter("SERVICE_ID", serviceId);
	}

	public ExecutionContextBuilder withSuccessfulSynchronizations(final Map<String, Instant> successfulSynchronizations) {
		this.synchronizationTimes.putAll(successfulSynchronizations);
		return this;
	}

	public ExecutionContextBuilder setSynchronizationTypeId(final String synchronizationTypeId) {
		this.synchronizationTypeId = synchronizationTypeId;
		return this;
	}

	public ExecutionContextBuilder addContextParameter(final String name, @Nullable final Object value) {
		context.put(name, value);
		return this;
	}

	public ExecutionContextBuilder addConfigurationParameter(final String name, @Nullable final Object value) {
		configuration.put(name, value);
		return this;
	}

	public ExecutionContextBuilder addSecret(final String name, @Nullable final Object value) {
		secrets.put(name, value);
		return this;
	}

	public ExecutionContextBuilder addUserSecret(final String name, @Nullable final Object value) {
		userSecrets.put(name, value);
		return this;
	}

	public ExecutionContextBuilder addEntity(final Entity entity) {
		entities.add(entity);
		return this;
	}

	public ExecutionContextBuilder withClientPrincipal(final ClientPrincipal clientPrincipal) {
		this.clientPrincipal = clientPrincipal;
		return this;
	}

	public ExecutionContextBuilder withOnPremProxyConfiguration(final OnPremProxyConfiguration proxyConfiguration) {
		this.onPremProxyConfiguration = proxyConfiguration;
		return this;
	}

	public ExecutionContextBuilder withServiceMonitor(final ServiceMonitor serviceMonitor) {
		this.serviceMonitor = serviceMonitor;
		return this;
	}

	/**
	 * Missing auth contexts are replaced by separate instances from getAuthContext before the
	 * constructor runs; a context set through withAuthContext or withUserAuthContext is kept as
	 * given.
	 */
	public BasicExecutionContext build() {
		if (authContext == null) {
			authContext = getAuthContext();
		}
		if (userAuthContext == null) {
			userAuthContext = getAuthContext();
		}
		return new BasicExecutionContext(this);
	}

	/**
	 * Unlike build(), passes the auth context fields as they are, and they stay null if never set
	 * and build() was not called first.
	 */
	public BasicActionExecutionContext buildForAction() {
		return new BasicActionExecutionContext(this);
	}

	public BasicSynchronizationExecutionContext buildForSynchronization() {
		return new BasicSynchronizationExecutionContext(this);
	}

	/**
	 * Parameters, context, configuration and entities are printed in full; auth contexts appear as
	 * their key sets, or as null when unset.
	 */
	@Override
	public String toString() {
		// only secret keys are printed, never their values
		return new ToStringBuilder(this)
				.append("parameters", parameters)
				.append("context", context)
				.append("secrets", secrets.keySet())
				.append("authContext", authContext == null ? null : authContext.keySet())
				.append("userSecrets", userSecrets.keySet())
				.append("userAuthContext", userAuthContext == null ? null : userAuthContext.keySet())
				.append("configuration", configuration)
				.append("entities", entities)
				.append("entityFilters", entityFilters)
				.append("dataAccessor", dataAccessor)
				.append("clientPrincipal", clientPrincipal)
				.append("onPremProxyConfiguration", onPremProxyConfiguration)
				.append("serviceMonitor", serviceMonitor)
				.toString();
	}

	// Auth context whose store discards persisted secrets
	private static AuthContext getAuthContext() {
		// Each call creates a new instance with its own empty map, so the two defaults made in
		// build() do not share secrets.
		return new PersistingAuthContext(context -> {});
	}
}
