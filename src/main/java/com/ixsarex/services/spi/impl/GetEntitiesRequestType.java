/*
 * Kinds of entity request, each recording whether attributes are returned; only LIST leaves them
 * out.
 */
package com.ixsarex.services.spi.impl;

public enum GetEntitiesRequestType {
	LIST(false),
	DETAIL(true),
	DEFINITION(true),
	ALL(true);

	private final boolean returnAttributes;

	GetEntitiesRequestType(final boolean returnAttributes) {
		this.returnAttributes = returnAttributes;
	}

	public boolean isReturnAttributes() {
		return returnAttributes;
	}
}
