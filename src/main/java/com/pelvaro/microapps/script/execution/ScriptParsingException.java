/*
 * Reports that a script failed to evaluate, naming the language id and keeping the cause.
 */
package com.pelvaro.microapps.script.execution;

public class ScriptParsingException extends AbstractScriptException {

    public ScriptParsingException(final Throwable cause, final String languageId) {
        super(String.format("Could not parse provided script(type='%s').", languageId), cause);
    }
}
