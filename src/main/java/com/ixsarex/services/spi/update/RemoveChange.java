/*
 * A marker change with no members of its own, typed REMOVE by default.
 */
package com.ixsarex.services.spi.update;

public interface RemoveChange extends Change {
	@Override
	default ChangeType getType() {
		return ChangeType.REMOVE;
	}
}
