/*
 * Carries the data store options parsed from the command line. The type chooses the data source,
 * and the directory and file name are used when the file store is built.
 */
package com.pelvaro.cdi.script.runner.cmdparameters.datastore;

import com.pelvaro.console.runner.common.cmdparams.datastore.DataStoreType;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import picocli.CommandLine.Option;

/**
 * Parameters for data store usage
 */
@Getter
public class DataStoreParameters {

    /**
     * Defaults to CONSOLE, and toScriptDataSource switches to the file store only when FILE is
     * given.
     */
    @Option(
            names = {"--data-store-type", "-dst"},
            description = "Type of the data store to use. Valid values: ${COMPLETION-CANDIDATES}, default: ${DEFAULT-VALUE}.")
    private final DataStoreType dataStoreType = DataStoreType.CONSOLE;

    /**
     * Stays null unless the option is given or the public chained setter is called.
     */
    @Option(names = {"--output-files-directory", "--output-directory", "-od"})
    @Setter(AccessLevel.PUBLIC)
    @Accessors(chain = true)
    private String dataStoreDirectory;

    @Option(names = {"--store-file-name", "-sf"})
    @Accessors(chain = true)
    @Setter(AccessLevel.PUBLIC)
    private String dataStoreFileName;
}
