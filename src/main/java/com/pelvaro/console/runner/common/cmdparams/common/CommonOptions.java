/*
 * Declares the picocli options shared by commands: a base URL and two debug flags. Only baseUrl
 * has a setter, and it returns this for chaining.
 */
package com.pelvaro.console.runner.common.cmdparams.common;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import picocli.CommandLine.Option;

@Getter
@Accessors(chain = true)
public class CommonOptions {

    @Option(names = {"--url", "--base-url", "-u"}, description = "Base URL for HTTP client")
    @Setter
    private String baseUrl;

    @Option(names = {"--debug", "-d"}, description = "Debug")
    private boolean debug;

    @Option(names = "--dap", description = "Debug via Debug Adapter Protocol")
    private boolean dap;

}
