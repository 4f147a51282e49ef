/*
 * Checks that a scripted column pair has both a foreign and a primary column and that both have
 * equal types. Because the constructor is private, the shared COLUMN_PAIR_VALIDATOR is the only
 * instance.
 */
package com.pelvaro.microapps.script.execution.validation;

import com.pelvaro.microapps.script.execution.spi.model.ScriptedColumn;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedColumnPair;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ColumnPairValidator implements Validator<ScriptedColumnPair> {

    public static final Validator<ScriptedColumnPair> COLUMN_PAIR_VALIDATOR = new ColumnPairValidator();

    @Override
    public void validateOrThrow(String identifier, ScriptedColumnPair scriptedColumnPair) {
        ScriptedColumn foreignColumn = scriptedColumnPair.getForeignColumn();
        // Validate.isTrue throws IllegalArgumentException with this message, so both presence
        // checks run before getType is called on either column.
        Validate.isTrue(foreignColumn != null, "The foreign column is missing.");

        ScriptedColumn primaryColumn = scriptedColumnPair.getPrimaryColumn();
        Validate.isTrue(primaryColumn != null, "The primary column is missing.");

        // Types are compared with equals; the error names both columns as name(type), the primary
        // column first.
        if (!foreignColumn.getType().equals(primaryColumn.getType())) {
            throw new IllegalArgumentException(String.format("The primary column '%s(%s)' is not the same type as foreign column '%s(%s)'.",
                primaryColumn.getName(), primaryColumn.getType(), foreignColumn.getName(), foreignColumn.getType()));
        }
    }
}
