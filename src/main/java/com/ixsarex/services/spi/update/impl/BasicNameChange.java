/*
 * An immutable holder for an id and its new id, whose toString lists both fields. Since equals is
 * not overridden, two instances with the same ids are still unequal.
 */
package com.ixsarex.services.spi.update.impl;

import com.ixsarex.services.spi.update.NameChange;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class BasicNameChange implements NameChange {
	private final String id;
	private final String newId;

	public BasicNameChange(String id, String newId) {
		this.id = id;
		this.newId = newId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getNewId() {
		return newId;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("id", id)
				.append("newId", newId)
				.toString();
	}
}
