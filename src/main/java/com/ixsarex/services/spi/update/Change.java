/*
 * A change names its target by id and reports its kind. EMPTY is one shared instance whose type is
 * ChangeType.EMPTY.
 */
package com.ixsarex.services.spi.update;

public interface Change {
	Change EMPTY = new Change() {
		@Override
		public String getId() {
			return "";
		}

		@Override
		public ChangeType getType() {
			return ChangeType.EMPTY;
		}
	};

	String getId();

	ChangeType getType();
}
