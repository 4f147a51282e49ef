/*
 * Describes an update between two version strings as three lists of update steps. Each list is
 * empty unless an implementation overrides it.
 */
package com.ixsarex.services.spi.update;

import java.util.Collections;
import java.util.List;

public interface ServiceUpdate {
	String fromVersion();

	String toVersion();

	default List<UpdateStep> parameterUpdates() {
		return Collections.emptyList();
	}

	default List<UpdateStep> contextUpdates() {
		return Collections.emptyList();
	}

	default List<UpdateStep> entityFilterUpdates() {
		return Collections.emptyList();
	}
}
