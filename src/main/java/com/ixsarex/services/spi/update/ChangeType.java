/*
 * The kinds of change a step can report. Change.EMPTY reports EMPTY.
 */
package com.ixsarex.services.spi.update;

public enum ChangeType {
	EMPTY,
	RENAME,
	VALUE,
	REMOVE
}
