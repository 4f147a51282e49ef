/*
 * A change that carries a new value, possibly null, typed VALUE by default.
 */
package com.ixsarex.services.spi.update;

import javax.annotation.Nullable;

public interface ValueChange extends Change {
	@Nullable
	Object getNewValue();

	@Override
	default ChangeType getType() {
		return ChangeType.VALUE;
	}
}
