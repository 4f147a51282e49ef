/*
 * Collects update steps into three lists, in call order, and produces a BasicServiceUpdate. Each
 * update method appends and returns this, so calls chain. The single and varargs forms can be
 * mixed, and a varargs call with no arguments appends nothing. For example,
 * updateParameter(a).updateParameter(b, c) leaves parameter steps a, b, c in that order.
 */
package com.ixsarex.services.spi.update.impl;

import com.ixsarex.services.spi.update.ServiceUpdate;
import com.ixsarex.services.spi.update.UpdateStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceUpdateBuilder {

	private final String fromVersion;
	private final String toVersion;

	private final List<UpdateStep> parameterUpdates;
	private final List<UpdateStep> contextUpdates;
	private final List<UpdateStep> entityFilterUpdates;

	public ServiceUpdateBuilder(String fromVersion, String toVersion) {
		this.fromVersion = fromVersion;
		this.toVersion = toVersion;
		this.parameterUpdates = new ArrayList<>();
		this.contextUpdates = new ArrayList<>();
		this.entityFilterUpdates = new ArrayList<>();
	}

	public ServiceUpdateBuilder updateParameter(UpdateStep update) {
		parameterUpdates.add(update);
		return this;
	}

	public final ServiceUpdateBuilder updateParameter(UpdateStep... updates) {
		parameterUpdates.addAll(Arrays.asList(updates));
		return this;
	}

	public ServiceUpdateBuilder updateContext(UpdateStep update) {
		contextUpdates.add(update);
		return this;
	}

	public final ServiceUpdateBuilder updateContext(UpdateStep... updates) {
		contextUpdates.addAll(Arrays.asList(updates));
		return this;
	}

	public ServiceUpdateBuilder updateEntityFilter(UpdateStep update) {
		entityFilterUpdates.add(update);
		return this;
	}

	public final ServiceUpdateBuilder updateEntityFilter(UpdateStep... updates) {
		entityFilterUpdates.addAll(Arrays.asList(updates));
		return this;
	}

	/**
	 * Passes copies because the BasicServiceUpdate constructor only wraps its lists. With copies,
	 * steps added after build do not show up in an update already returned, and the builder can be
	 * reused for further builds.
	 */
	public ServiceUpdate build() {
		return new BasicServiceUpdate(fromVersion, toVersion,
				new ArrayList<>(parameterUpdates),
				new ArrayList<>(contextUpdates),
				new ArrayList<>(entityFilterUpdates));
	}
}
