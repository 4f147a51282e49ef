/*
 * Collects everything the execute command needs: the shared runner parameters, the required
 * execute option group and an optional port. It also chooses the script data source from the data
 * store type.
 */
package com.pelvaro.cdi.script.runner.cmdparameters.execution;

import com.pelvaro.cdi.script.runner.cmdparameters.RunnerCommonParameters;
import com.pelvaro.cdi.script.runner.datastore.ConsoleScriptDataSource;
import com.pelvaro.cdi.script.runner.datastore.FileScriptDataSource;
import com.pelvaro.cdi.script.runner.datastore.ScriptDataSource;
import com.pelvaro.console.runner.common.cmdparams.datastore.DataStoreType;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.graalvm.polyglot.Context;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Option;

/**
 * Parameters for when executing scripts without UI
 */
@Getter
@Setter
@Accessors(chain = true)
public class ScriptExecutionParameters extends RunnerCommonParameters {

    /**
     * Parameters entered in CLI for script execution
     */
    @ArgGroup(heading = "%nParameters for execute command%n", exclusive = false, multiplicity = "1")
    private ScriptExecutionOptions commandOptions;

    /**
     * Port for listening requests
     */
    @Option(
            names = "--port",
            description = "Listen for requests on specified port")
    private Integer port;

    /**
     * Builds a new data source for the given polyglot context on every call, and the caller should
     * close it so that file storage is written.
     */
    public ScriptDataSource toScriptDataSource(Context context) {
        // Only FILE selects the file store, and any other type, including the default CONSOLE,
        // falls through to the console store.
        if (this.getDataStoreParameters().getDataStoreType() == DataStoreType.FILE) {
            // The file store receives the whole parameter object so that it can read the directory
            // and file name.
            return new FileScriptDataSource(this.getDataStoreParameters(), context);
        }

        return new ConsoleScriptDataSource(context);
    }
}
