/*
 * An immutable value holding an update's two versions and its three step lists. Its constructor is
 * package-private and is reached through ServiceUpdateBuilder.build. equals and hashCode cover all
 * five fields. Comparing the lists relies on each UpdateStep's own equals, and for lambdas that is
 * identity, so two updates built from separately written lambdas are unequal.
 */
package com.ixsarex.services.spi.update.impl;

import com.ixsarex.services.spi.update.ServiceUpdate;
import com.ixsarex.services.spi.update.UpdateStep;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class BasicServiceUpdate implements ServiceUpdate {

	private final String fromVersion;
	private final String toVersion;

	private final List<UpdateStep> parameterUpdates;
	private final List<UpdateStep> contextUpdates;
	private final List<UpdateStep> entityFilterUpdates;

	BasicServiceUpdate(String fromVersion, String toVersion, @Nullable List<UpdateStep> parameterUpdates, @Nullable List<UpdateStep> contextUpdates, @Nullable List<UpdateStep> entityFilterUpdates) {
		this.fromVersion = fromVersion;
		this.toVersion = toVersion;
		// A null list becomes an empty one. Any other list is wrapped in a read-only view over the
		// caller's list rather than copied, and build hands over fresh copies so nothing else
		// holds them.
		this.parameterUpdates = (parameterUpdates != null) ? Collections.unmodifiableList(parameterUpdates) : Collections.emptyList();
		this.contextUpdates = (contextUpdates != null) ? Collections.unmodifiableList(contextUpdates) : Collections.emptyList();
		this.entityFilterUpdates = (entityFilterUpdates != null) ? Collections.unmodifiableList(entityFilterUpdates) : Collections.emptyList();
	}

	@Override
	public String fromVersion() {
		return fromVersion;
	}

	@Override
	public String toVersion() {
		return toVersion;
	}

	@Override
	public List<UpdateStep> parameterUpdates() {
		return parameterUpdates;
	}

	@Override
	public List<UpdateStep> contextUpdates() {
		return contextUpdates;
	}

	@Override
	public List<UpdateStep> entityFilterUpdates() {
		return entityFilterUpdates;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass means a subclass instance never equals a BasicServiceUpdate, which
		// keeps equals symmetric.
		if (o == null || getClass() != o.getClass()) return false;
		BasicServiceUpdate that = (BasicServiceUpdate) o;
		return Objects.equals(fromVersion, that.fromVersion) &&
				Objects.equals(toVersion, that.toVersion) &&
				Objects.equals(parameterUpdates, that.parameterUpdates) &&
				Objects.equals(contextUpdates, that.contextUpdates) &&
				Objects.equals(entityFilterUpdates, that.entityFilterUpdates);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal updates always hash alike.
		return Objects.hash(fromVersion, toVersion, parameterUpdates, contextUpdates, entityFilterUpdates);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("fromVersion", fromVersion)
				.append("toVersion", toVersion)
				.append("parameterUpdates", parameterUpdates)
				.append("contextUpdates", contextUpdates)
				.append("entityFilterUpdates", entityFilterUpdates)
				.toString();
	}
}
