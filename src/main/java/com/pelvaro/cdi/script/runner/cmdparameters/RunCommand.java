/*
 * Builds the picocli command line for the run command, registers converters for script sources and
 * configuration files, allows repeated options and @file argument expansion, and wraps the default
 * parameter and execution exception handlers before executing and exiting with the result code.
 * The real work is done by the execution subcommand.
 */
package com.pelvaro.cdi.script.runner.cmdparameters;

import com.pelvaro.cdi.script.runner.cmdparameters.config.ConsoleScriptConfiguration;
import com.pelvaro.cdi.script.runner.cmdparameters.execution.ExecutionCommand;
import com.pelvaro.console.runner.common.ScriptExecutionExceptionHandler;
import com.pelvaro.console.runner.common.cmdparams.CliConstants;
import com.pelvaro.console.runner.common.cmdparams.MessageReplacingParameterExceptionHandler;
import com.pelvaro.console.runner.common.cmdparams.ScriptSourceCode;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Top-level command for Console script parameters declaration
 */
@CommandLine.Command(
        name = "run",
        description = "Run the script",
        mixinStandardHelpOptions = true,
        version = CliConstants.CLI_VERSION,
        sortOptions = false,
        subcommands = {
                ExecutionCommand.class
        })
public class RunCommand implements Callable<Integer> {

    public static void main(String[] args) {
        CommandLine commandLine = new CommandLine(new RunCommand());
        // Converters must be registered before execute, so an option typed
        // ConsoleScriptConfiguration, such as --config path, is built by passing its string to
        // ConsoleScriptConfiguration.load.
        commandLine.registerConverter(ScriptSourceCode.class, ScriptSourceCode::from);
        commandLine.registerConverter(ConsoleScriptConfiguration.class, ConsoleScriptConfiguration::load);

        // to allow providing execution parameters multiple times
        commandLine.setOverwrittenOptionsAllowed(true);

        // to support argument files
        commandLine.setExpandAtFiles(true);

        // exception handlers
        commandLine.setParameterExceptionHandler(new MessageReplacingParameterExceptionHandler(commandLine.getParameterExceptionHandler()));
        // Each wrapper is given picocli's current default handler when it is built, so these calls
        // have to come after the command line is created and before execute.
        commandLine.setExecutionExceptionHandler(new ScriptExecutionExceptionHandler(commandLine.getExecutionExceptionHandler()));
        
        // Picocli runs the last matched subcommand, so for "run execution ..." only
        // ExecutionCommand.call runs, and its integer becomes the process exit status.
        int exitCode = commandLine.execute(args);
        System.exit(exitCode);
    }

    @Override
    public Integer call() {
        // Reached only when no subcommand is given, and it reports success without doing anything.
        return 0;
    }
}
