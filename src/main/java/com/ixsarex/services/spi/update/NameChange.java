/*
 * A change that carries a new id, typed RENAME by default.
 */
package com.ixsarex.services.spi.update;

public interface NameChange extends Change {
	String getNewId();

	@Override
	default ChangeType getType() {
		return ChangeType.RENAME;
	}
}
