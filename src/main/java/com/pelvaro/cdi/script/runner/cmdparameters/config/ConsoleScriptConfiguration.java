package com.pelvaro.cdi.script.runner.cmdparameters.config;

import com.pelvaro.console.runner.common.config.CommonConsoleScriptConfiguration;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Class that represents configuration for Console script execution
 */
public class ConsoleScriptConfiguration extends CommonConsoleScriptConfiguration {
    /**
     * Execution parameters provided by user in configuration file
     */
    @Setter
    @Getter
    @Accessors(chain = true)
    private Map<String, Object> executionParametersValues = new HashMap<>();

    /**
     * Registered as the picocli converter for --config. It parses into this subclass so that
     * executionParametersValues is filled as well.
     */
    public static ConsoleScriptConfiguration load(String filePath) {
        return load(filePath, ConsoleScriptConfiguration.class);
    }
}
