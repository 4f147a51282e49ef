/*
 * Lets scripts save rows and delete rows by id. Each call resolves a table from the shared model,
 * turns script values into maps keyed by column name, and hands them to the abstract save and
 * deleteAllBy hooks. save accepts an array of objects, a single object, or a JSON string holding
 * an object or an array. Each column is converted by its type and mandatory columns are checked.
 * setModel has to be called before save or deleteById, because table lookup reads the model field.
 */
package com.pelvaro.microapps.script.execution.api.helpers;

import com.pelvaro.microapps.script.execution.ScriptExecutionException;
import com.pelvaro.microapps.script.execution.spi.definition.model.ColumnDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.model.ModelDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.model.TableDefinition;
import com.pelvaro.microapps.script.execution.util.PolyglotValue;
import com.pelvaro.microapps.script.execution.validation.NotNullValidator;
import com.pelvaro.microapps.script.execution.validation.ScriptValidationContext;
import com.pelvaro.microapps.script.execution.validation.ScriptValidationContextException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;

@Slf4j
public abstract class AbstractScriptDataStore implements ValidatingDataStore, AutoCloseable {
    protected ModelDefinition model;
    protected ObjectMapper objectMapper = new ObjectMapper();

    @Override
    @HostAccess.Export
    public void save(Value table, Value data) {
        // Only the table is null-checked up front; data is checked after the table lookup, so an
        // unknown table name is reported before a missing data argument.
        Objects.requireNonNull(table, "The table definition or table name is required");
        TableDefinition tableDefinition = getTableDefinition(table);
        PolyglotValue polyglotValue = PolyglotValue.asValue(data).assertIsPresent("Second argument 'data' can't be 'null' or 'undefined'. Value is");

        save(tableDefinition, polyglotValue);
    }

    /**
     * A table can be passed as an object with a name member or as a plain string. The first model
     * table whose name is exactly equal is used; if none matches, a ScriptExecutionException is
     * thrown.
     */
    private TableDefinition getTableDefinition(Value table) {
        String tableName;
        if (table.hasMember("name")) {
            tableName = table.getMember("name").asString();
        } else {
            tableName = table.asString();
        }
        return model.getTables().stream()
                .filter(tableDefinition -> tableDefinition.getName().equals(tableName))
                .findFirst()
                .orElseThrow(() -> new ScriptExecutionException(
                        String.format("No table found for table name '%s'. Specify table in model to use it in data store.", tableName)));
    }

    @Override
    @HostAccess.Export
    public void deleteById(Value table, Value id) {
        Objects.requireNonNull(table, "The table definition or table name is required");
        TableDefinition tableDefinition = getTableDefinition(table);
        List<Map<String, Object>> queryParameters = getPrimaryKeyQueryParameters(tableDefinition, PolyglotValue.asValue(id));
        // When the id is absent, or is an array whose elements are all absent, there are no
        // parameters and the delete hook is never called.
        if (!queryParameters.isEmpty()) {
            deleteAllBy(tableDefinition, queryParameters);
        } else {
            log.debug("Id is not provided for table '{}'. Nothing will be deleted", tableDefinition.getName());
        }
    }

    protected abstract void deleteAllBy(TableDefinition tableDefinition, List<Map<String, Object>> queryParameters);

    private List<Map<String, Object>> getPrimaryKeyQueryParameters(TableDefinition tableDefinition, PolyglotValue polyglotValue) {
        List<ColumnDefinition> idColumns = tableDefinition.getPrimaryColumns();
        // Only a single-column primary key is supported. Zero or several key columns make Validate
        // throw IllegalArgumentException before any id is read.
        Validate.isTrue(idColumns.size() == 1,
                "Unsupported operation: Table '%s' contains composite primary key.",
                tableDefinition.getName());

        ColumnDefinition idColumn = idColumns.get(0);
        // Each present array element becomes its own one-entry map. For a key column named id, the
        // ids [5, null, 7] give [{id=5}, {id=7}], because the null element is filtered out.
        if (polyglotValue.hasArrayElements()) {
            return LongStream.range(0, polyglotValue.getArraySize())
                    .mapToObj(polyglotValue::getArrayElement)
                    .filter(PolyglotValue::isPresent)
                    .map(idElement -> resolveQueryParameters(idColumn, idElement))
                    .map(Map::ofEntries)
                    .collect(Collectors.toList());
        } else if (polyglotValue.isPresent()){
            return List.of(Map.ofEntries(resolveQueryParameters(idColumn, polyglotValue)));
        } else {
            return List.of();
        }
    }

    private Map.Entry<String, Object> resolveQueryParameters(ColumnDefinition column, PolyglotValue polyglotValue) {
        log.trace("Resolving parameter for column '{}' and value '{}'", column.getName(), polyglotValue);

        try {
            return Map.entry(column.getName(), column.getType().convert(polyglotValue));
        } catch (IllegalArgumentException e) {
            // The rethrown exception has the column name prefixed to the message but does not keep
            // the original exception as its cause.
            throw new IllegalArgumentException(String.format("Failed to convert column '%s': %s", column.getName(), e.getMessage()));
        }
    }

    protected void save(TableDefinition tableDefinition, PolyglotValue value) {
        List<Map<String, Object>> data;
        // Arrays are tested first, so an array is handled element by element rather than as one
        // object.
        if (value.hasArrayElements()) {
            data = new ArrayList<>();
            for (int i = 0; i < value.getArraySize(); i++) {
                try {
                    PolyglotValue element = value.getArrayElement(i);
                    data.add(parseAsObject(tableDefinition, element));
                } catch (ScriptExecutionException e) {
                    // Only ScriptExecutionException is caught. It is rethrown with the element
                    // index prefixed and with the original's cause, not the original exception
                    // itself.
                    String message = "Invalid array element [" + i + "]: " + e.getMessage();
                    throw new ScriptExecutionException(message, e.getCause());
                }
            }
        } else if (value.hasMembers()) {
            data = List.of(parseAsObject(tableDefinition, value));
        } else {
            // A value that is neither an array nor an object with members is treated as JSON text.
            data = parseAsJson(tableDefinition, value);
        }

        save(tableDefinition, data);
    }

    private Map<String, Object> parseAsObject(TableDefinition tableDefinition, PolyglotValue value) {
        String tableName = tableDefinition.getName();
        // The validation context fills a fresh HashMap, which becomes the row when every column is
        // valid.
        ScriptValidationContext<HashMap<String, Object>> context = new ScriptValidationContext<>(
                value, tableName, new HashMap<>());
        // Only columns defined in the model are read, so extra members of the script object are
        // not copied into the row.
        for (ColumnDefinition column : tableDefinition.getColumns()) {
            // For each column the three callbacks convert the member by column type, apply the
            // not-null check only when the column is mandatory, and put the converted value under
            // the column name.
            context.doWithMember(column.getName(),
                    polyglotValue -> column.getType().convert(polyglotValue),
                    (identifier, object) -> {
                        if (column.isMandatory()) {
                            NotNullValidator.NOT_NULL_VALIDATOR.validateOrThrow(identifier, object);
                        }
                    },
                    (object, data) -> data.put(column.getName(), object));
        }
        if (context.isValid()) {
            return context.getValidationSubject();
        } else {
            throw new ScriptValidationContextException("Could not parse data for table '" + tableName + "'.", context);
        }
    }

    private List<Map<String, Object>> parseAsJson(TableDefinition tableDefinition, PolyglotValue value) {
        List<Map<String, Object>> result = new ArrayList<>();
        JsonNode jsonNode;
        try {
            // Any parse failure is wrapped in a ScriptExecutionException that carries the parser's
            // message.
            jsonNode = objectMapper.readTree(value.asString());
        } catch (Exception e) {
            throw new ScriptExecutionException(String.format("Could not parse json object from string. %s", e.getMessage()), e);
        }

        if (jsonNode.isArray()) {
            for (int i = 0; i < jsonNode.size(); i++) {
                JsonNode element = jsonNode.get(i);
                try {
                    // Each top-level array element is parsed as one row, so "[{...},{...}]" yields
                    // two maps.
                    Map<String, Object> data = parseAsJson(tableDefinition, element);
                    result.add(data);
                } catch (ScriptExecutionException e) {
                    String message = "Invalid array element [" + i + "]: " + e.getMessage();
                    throw new ScriptExecutionException(message, e.getCause());
                }
            }
        } else {
            Map<String, Object> data = parseAsJson(tableDefinition, jsonNode);
            result.add(data);
        }

        return result;
    }

    private Map<String, Object> parseAsJson(TableDefinition tableDefinition, JsonNode jsonNode) {
        List<Exception> exceptions = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        for (ColumnDefinition column : tableDefinition.getColumns()) {
            String name = column.getName();
            // A field missing from the JSON node gives a null node, which is passed to the column
            // type's converter.
            JsonNode field = jsonNode.get(name);

            Object value = null;
            try {
                // Errors are collected rather than thrown, so every bad column of the row is
                // reported together.
                value = column.getType().convert(field);
            } catch (IllegalArgumentException e) {
                exceptions.add(e);
            } catch (Exception e) {
                String message = String.format("Cannot convert '%s' to %s for '%s'", field, column.getType(), name);
                exceptions.add(new IllegalArgumentException(message, e));
            }

            // A mandatory column with a null value adds an error, including when conversion
            // already failed and left the value null. Optional columns store null, so every model
            // column appears as a key in the row.
            if (value == null && column.isMandatory()) {
                exceptions.add(new IllegalAccessException(String.format("The value for column '%s' is mandatory.", name)));
            } else {
                result.put(name, value);
            }
        }
        if (exceptions.isEmpty()) {
            return result;
        } else {
            String tableName = tableDefinition.getName();
            // The collected errors are reported under the table name.
            throw new ScriptValidationContextException("Could not parse data for table '" + tableName + "'.",
                    Map.of(tableName, exceptions));
        }
    }

    @Override
    public void setModel(ModelDefinition model) {
        this.model = model;
    }

    /**
     * Receives the rows after every one has been parsed and validated; a single failing row means
     * this hook is not called.
     */
    protected abstract void save(TableDefinition tableDefinition, List<Map<String, Object>> data);

    @Override
    public void close() {
        // Only logs; nothing is released here.
        log.debug("Closing the script data store.");
    }
}
