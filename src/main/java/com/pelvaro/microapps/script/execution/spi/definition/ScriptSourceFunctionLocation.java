/*
 * Value object holding a script function's start and end line, compared by both fields. The public
 * no-argument constructor leaves both at 0; otherwise instances are created through of.
 */
package com.pelvaro.microapps.script.execution.spi.definition;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ScriptSourceFunctionLocation {
    private int startLine;
    private int endLine;

    public static ScriptSourceFunctionLocation of(int startLine, int endLine) {
        return new ScriptSourceFunctionLocation(startLine, endLine);
    }
}
