/*
 * Enumerates the data types a parameter can declare. Each constant is paired with its Java class
 * and three converters: one turns a Java value into a script value using the ScriptContext, one
 * reads a value coming back from the script, and one reads a JSON node. Callers pick a constant,
 * often by name through of, and call the matching method. Each method only delegates to that
 * constant's converter, so null handling and the result type come from the converter.
 */
package com.pelvaro.microapps.script.execution.spi.definition;

import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.util.PolyglotValue;
import com.pelvaro.microapps.script.execution.util.convert.node.AbstractNodeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.node.BigDecimalNodeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.node.BinaryNodeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.node.BooleanNodeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.node.DateNodeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.node.DateTimeNodeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.node.FileNodeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.node.IntegerNodeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.node.LongNodeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.node.StringNodeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from.BigDecimalPolyglotValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from.BinaryPolyglotValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from.BooleanPolyglotValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from.DatePolyglotValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from.DateTimePolyglotValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from.FilesPolyglotValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from.IntegerPolyglotValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from.LongPolyglotValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from.PolyglotValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.from.StringPolyglotValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.AbstractValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.BinaryValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.BooleanValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.DateTimeValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.DateValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.DoubleValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.FilesValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.IntegerValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.LongValueConverter;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.StringValueConverter;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok adds getters for the class and all three converters. The constructor takes them in field
 * order: class, to-script, from-script, JSON node.
 */
@Getter
@RequiredArgsConstructor
public enum DataTypeDefinition {
    /**
     * Each constant creates its converters once, when the enum is initialized, so every caller
     * shares the same converter instances.
     */
    INTEGER(Integer.class, new IntegerValueConverter(), new IntegerPolyglotValueConverter(), new IntegerNodeValueConverter()),
    LONG(Long.class, new LongValueConverter(), new LongPolyglotValueConverter(), new LongNodeValueConverter()),
    /**
     * DOUBLE pairs Double.class and a Double converter toward the script with BigDecimal-named
     * converters for values read back from the script or from JSON.
     */
    DOUBLE(Double.class, new DoubleValueConverter(), new BigDecimalPolyglotValueConverter(), new BigDecimalNodeValueConverter()),
    BOOLEAN(Boolean.class, new BooleanValueConverter(), new BooleanPolyglotValueConverter(), new BooleanNodeValueConverter()),
    STRING(String.class, new StringValueConverter(), new StringPolyglotValueConverter(), new StringNodeValueConverter()),
    DATE(LocalDate.class, new DateValueConverter(), new DatePolyglotValueConverter(), new DateNodeValueConverter()),
    DATETIME(ZonedDateTime.class, new DateTimeValueConverter(), new DateTimePolyglotValueConverter(), new DateTimeNodeValueConverter()),
    BINARY(byte[].class, new BinaryValueConverter(), new BinaryPolyglotValueConverter(), new BinaryNodeValueConverter()),
    FILES(File[].class, new FilesValueConverter(), new FilesPolyglotValueConverter(), new FileNodeValueConverter())
    ;

    /**
     * Java type that values of this data type use, e.g. LocalDate for DATE or byte[] for BINARY.
     */
    private final Class<?> typeClass;

    /**
     * Used only by convertToPolyglot. Unlike the two reverse converters, it needs the
     * ScriptContext.
     */
    private final AbstractValueConverter<?> toPolyglotValueConverter;
    private final PolyglotValueConverter<?> fromPolyglotValueConverter;
    private final AbstractNodeValueConverter nodeConvertor;

    @Nullable
    public Object convertToPolyglot(@Nullable Object value, @Nonnull ScriptContext context) {
        return toPolyglotValueConverter.convert(value, context);
    }

    /**
     * Overloaded with convert(JsonNode). A bare null literal does not compile because both
     * overloads match, so a null argument must be typed.
     */
    @Nullable
    public Object convert(@Nullable PolyglotValue value) {
        return fromPolyglotValueConverter.convert(value);
    }

    @Nullable
    public Object convert(@Nullable JsonNode valueNode) {
        return nodeConvertor.convert(valueNode);
    }

    /**
     * Matches the constant name exactly, with case. For example, of("DATETIME") returns DATETIME,
     * while of("DateTime") throws IllegalArgumentException with the message "No enum constant for
     * DataTypeDefinition.DateTime". A null name also matches nothing and gives this exception,
     * where Enum.valueOf would throw NullPointerException.
     */
    public static DataTypeDefinition of(String name) {
        return Arrays.stream(DataTypeDefinition.values())
                .filter(type -> type.name().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("No enum constant for %s.%s", DataTypeDefinition.class.getSimpleName(), name)));
    }
}
