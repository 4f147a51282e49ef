/*
 * An immutable holder for an id and a new value that may be null, whose toString prints both.
 * Since equals is not overridden, equality is identity.
 */
package com.ixsarex.services.spi.update.impl;

import com.ixsarex.services.spi.update.ValueChange;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class BasicValueChange implements ValueChange {

	private final String id;
	private final Object newValue;

	public BasicValueChange(String id, @Nullable Object newValue) {

		this.id = id;
		this.newValue = newValue;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Object getNewValue() {
		// May return null, because the constructor accepts a null value.
		return newValue;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("id", id)
				.append("newValue", newValue)
				.toString();
	}
}
