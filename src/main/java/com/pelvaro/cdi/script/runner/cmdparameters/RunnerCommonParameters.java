/*
 * Holds the options that every runner subcommand shares: data store settings, an optional
 * configuration file and a factory for auth stores. Subclasses supply the execution options
 * through getCommandOptions, and ExecutionCommand reads both sources when it merges parameters.
 */
package com.pelvaro.cdi.script.runner.cmdparameters;

import com.pelvaro.cdi.script.runner.cmdparameters.config.ConsoleScriptConfiguration;
import com.pelvaro.cdi.script.runner.cmdparameters.datastore.DataStoreParameters;
import com.pelvaro.cdi.script.runner.cmdparameters.execution.ScriptExecutionOptions;
import com.pelvaro.console.runner.common.cmdparams.common.CommonParameters;
import com.pelvaro.console.runner.common.context.auth.DummyScriptAuthStore;
import com.pelvaro.console.runner.common.context.auth.RecoverableAuthStore;

import lombok.Getter;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Option;

/**
 * Parent class for all sub-commands
 */
public abstract class RunnerCommonParameters extends CommonParameters {

    /**
     * The group is non-exclusive, so type, directory and file name can be combined, and the field
     * starts with a default instance.
     */
    @ArgGroup(heading = "%nParameters for execution data store%n", exclusive = false)
    @Getter
    private final DataStoreParameters dataStoreParameters = new DataStoreParameters();

    /**
     * The path given here is turned into a configuration by the converter registered in
     * RunCommand.main. Without the option, the default instance holds an empty execution
     * parameters map.
     */
    @Option(
            names = {"--configuration-file", "--config", "-c"},
            paramLabel = "path/to/configurationFile.json",
            description = "Configuration file with parameters. Everything like "
                    + "script execution context, data store, authentication parameters can be specified in this file.")
    @Getter
    private final ConsoleScriptConfiguration consoleScriptConfiguration = new ConsoleScriptConfiguration();

    /**
     * Returns an object that contains runner options, such as input scripts, source
     * of scripts execution etc.
     * @return an object that contains runner options
     */
    public abstract ScriptExecutionOptions getCommandOptions();

    /**
     * Creates a new DummyScriptAuthStore named storeName on every call, and subclasses may
     * override this to return another store.
     */
    public RecoverableAuthStore getAuthContextStore(String storeName) {
        return new DummyScriptAuthStore(storeName);
    }
}
