package com.pelvaro.console.runner.common.cmdparams.datastore;

/**
 * Two kinds of data store, told apart only by name.
 */
public enum DataStoreType {

	/**
	 * Console data store.
	 */
	CONSOLE,

	/**
	 * File based data store.
	 */
	FILE

}
