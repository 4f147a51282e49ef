/*
 * Builds a ScriptedIntegration from the objects a script passes in as polyglot Values:
 * synchronizations, actions, webhook listeners, integration parameters and a data model of tables
 * and relationships. define reads all of these from one object and then replaces the root
 * validation context. Each add/set method reads a single element into its own
 * ScriptValidationContext and merges it into the current root. The private extract methods read
 * members one at a time and attach validators and setters, and the order matters because later
 * members read what earlier ones set. For example, a column's length is checked against the type
 * already set, relationships look up tables already added, and default values are converted with
 * the type already set. getValidatedScript hands out the result only when the accumulated context
 * is valid.
 */
package com.pelvaro.microapps.script.execution.api;

import static java.lang.String.format;

import com.pelvaro.microapps.script.api.IntegrationRegistrar;
import com.pelvaro.microapps.script.api.ScriptDataStore;
import com.pelvaro.microapps.script.api.httpclient.ScriptFetchApiClient;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.spi.ScriptedAction;
import com.pelvaro.microapps.script.execution.spi.ScriptedActionParameter;
import com.pelvaro.microapps.script.execution.spi.ScriptedIntegration;
import com.pelvaro.microapps.script.execution.spi.ScriptedIntegrationParameter;
import com.pelvaro.microapps.script.execution.spi.ScriptedSynchronization;
import com.pelvaro.microapps.script.execution.spi.ScriptedWebhookListener;
import com.pelvaro.microapps.script.execution.spi.definition.DataTypeDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.ScriptSourceFunctionLocation;
import com.pelvaro.microapps.script.execution.spi.definition.model.ColumnDefinition;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedColumn;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedColumnPair;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedModel;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedRelationship;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedTable;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;
import com.pelvaro.microapps.script.execution.util.PolyglotValue;
import com.pelvaro.microapps.script.execution.validation.ColumnPairValidator;
import com.pelvaro.microapps.script.execution.validation.IdentifierValidator;
import com.pelvaro.microapps.script.execution.validation.IsFunctionValidator;
import com.pelvaro.microapps.script.execution.validation.LengthValidator;
import com.pelvaro.microapps.script.execution.validation.NotEmptyValidator;
import com.pelvaro.microapps.script.execution.validation.NotNullValidator;
import com.pelvaro.microapps.script.execution.validation.PrimitiveTypePolyglotValueValidator;
import com.pelvaro.microapps.script.execution.validation.ScriptValidationContext;
import com.pelvaro.microapps.script.execution.validation.ScriptValidationException;

import java.util.Optional;

import org.apache.commons.lang3.Validate;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.SourceSection;
import org.graalvm.polyglot.Value;

public class IntegrationRegistrarImpl implements IntegrationRegistrar {
    /**
     * A single shared instance caps table names, column names and action parameter names at 50.
     */
    private static final LengthValidator LENGTH_VALIDATOR_50 = new LengthValidator(50);
    /**
     * Upper bound for a STRING column's length. A primary-key STRING column must have a length
     * between 1 and this value.
     */
    public static final int MAX_BOUNDED_STRING_SIZE = 4000;

    /**
     * Member names read from the script's objects. Several different constants hold the same text
     * "name".
     */
    private static final String MEMBER_INTEGRATION_TABLES = "tables";
    private static final String MEMBER_INTEGRATION_RELATIONSHIPS = "relationships";
    private static final String MEMBER_TABLE_NAME = "name";
    private static final String MEMBER_TABLE_COLUMNS = "columns";
    private static final String MEMBER_COLUMN_NAME = "name";
    private static final String MEMBER_COLUMN_PRIMARY_KEY = "primaryKey";
    private static final String MEMBER_COLUMN_TYPE = "type";
    private static final String MEMBER_COLUMN_LENGTH = "length";
    private static final String MEMBER_ACTION_FUNCTION = "function";
    private static final String MEMBER_ACTION_NAME = "name";
    private static final String MEMBER_ACTION_PARAMETERS = "parameters";
    private static final String MEMBER_PARAM_NAME = "name";
    private static final String MEMBER_PARAM_DISPLAY_NAME = "displayName";
    private static final String MEMBER_PARAM_DEFAULT_VALUE = "defaultValue";
    private static final String MEMBER_PARAM_TYPE = "type";
    private static final String MEMBER_PARAM_REQUIRED = "required";
    private static final String MEMBER_SYNC_NAME = "name";
    private static final String MEMBER_SYNC_INCREMENTAL_FUNCTION = "incrementalSyncFunction";
    private static final String MEMBER_SYNC_FULL_SYNC_FUNCTION = "fullSyncFunction";
    private static final String MEMBER_WEBHOOK_LISTENERS_FUNCTION = "function";
    private static final String MEMBER_WEBHOOK_LISTENERS_NAME = "name";
    private static final String MEMBER_INTEGRATION_REL_NAME = "name";
    private static final String MEMBER_INTEGRATION_REL_PRIMARY_TABLE = "primaryTable";
    private static final String MEMBER_INTEGRATION_REL_FOREIGN_TABLE = "foreignTable";
    private static final String MEMBER_INTEGRATION_REL_COLUMN_PAIRS = "columnPairs";
    private static final String MEMBER_COLUMN_PAIR_PRIMARY_COLUMN = "primaryKey";
    private static final String MEMBER_COLUMN_PAIR_FOREIGN_COLUMN = "foreignKey";

    /**
     * Not final: define replaces it, and every add/set method merges into whichever instance is
     * current at that moment.
     */
    private ScriptValidationContext<ScriptedIntegration> scriptValidationContext;
    /**
     * These collaborators are passed into every ScriptedSynchronization, ScriptedAction or
     * ScriptedWebhookListener created below, in the combination each one's constructor takes.
     */
    private final ScriptFetchApiClient serviceClient;
    private final ScriptFetchApiClient actionClient;
    private final ScriptDataStore dataStore;
    private final ScriptExecutionContextStore contextStore;
    private final ScriptContext context;

    public IntegrationRegistrarImpl(ScriptContext context, ScriptFetchApiClient serviceClient, ScriptFetchApiClient actionClient, ScriptDataStore dataStore, ScriptExecutionContextStore contextStore) {
        this.context = context;
        this.serviceClient = serviceClient;
        this.actionClient = actionClient;
        this.dataStore = dataStore;
        this.contextStore = contextStore;
        ScriptedIntegration scriptedIntegration = new ScriptedIntegration(context);
        // The starting root wraps an empty ScriptedIntegration with no script value, so add/set
        // calls made before any define merge into this one.
        this.scriptValidationContext = new ScriptValidationContext<>(null, "script", scriptedIntegration);
    }

    /**
     * @return validated scripted integration
     * @throws ScriptValidationException in case of invalid script provided
     */
    public ScriptedIntegration getValidatedScript() throws ScriptValidationException {
        // Validity reflects whatever the extract steps recorded on the current root, whether
        // through define or through merges.
        if (this.scriptValidationContext.isValid()) {
            return this.scriptValidationContext.getValidationSubject();
        } else {
            throw new ScriptValidationException(this.scriptValidationContext);
        }
    }

    @Override
    @HostAccess.Export
    public void define(Value definitionValue) {
        // The new context wraps the script's definition object and is built together with the
        // current root.
        ScriptValidationContext<ScriptedIntegration> integrationDescriptor = new ScriptValidationContext<>(JsPolyglotValue.asValue(definitionValue), scriptValidationContext);
        // For each array member, the supplier creates a fresh element per entry, the extract
        // method fills and validates it, and the consumer adds it to the integration under
        // construction.
        integrationDescriptor.doWithMemberArray("synchronizations",
                () -> new ScriptedSynchronization(serviceClient, dataStore, contextStore, context),
                this::extractSynchronization,
                (synchronization, script) -> script.addSynchronization(synchronization)
        );
        integrationDescriptor.doWithMemberArray("actions",
                () -> new ScriptedAction(serviceClient, actionClient, dataStore, context),
                this::extractAction,
                (action, script) -> script.addAction(action)
        );
        integrationDescriptor.doWithMemberArray("webhookListeners",
                () -> new ScriptedWebhookListener(serviceClient, dataStore),
                this::extractWebhookListener,
                (webhookListener, script) -> script.addWebhookListener(webhookListener)
        );
        integrationDescriptor.doWithMemberArray("integrationParameters",
                ScriptedIntegrationParameter::new,
                this::extractIntegrationParameters,
                (parameter, script) -> script.addIntegrationParameter(parameter)
        );
        // The model is a single object rather than an array, so doWithMember is used and the
        // result is set rather than added.
        integrationDescriptor.doWithMember("model",
                ScriptedModel::new,
                this::extractModelDefinition,
                (modelDefinition, script) -> script.setModel(modelDefinition)
        );

        // Swapping the root only here means getValidatedScript and later add/set calls work with
        // this definition's context.
        this.scriptValidationContext = integrationDescriptor;
    }

    @Override
    @HostAccess.Export
    public void addSynchronizationDefinition(Value synchronizationValue) {
        // The path "synchronizations" matches the member name define uses, so errors from either
        // route are reported under the same name.
        ScriptValidationContext<ScriptedSynchronization> validationContext = new ScriptValidationContext<>(JsPolyglotValue.asValue(synchronizationValue), "synchronizations", new ScriptedSynchronization(serviceClient, dataStore, contextStore, context));
        extractSynchronization(validationContext);
        // mergeContext uses the consumer to add the validated synchronization to the root's
        // integration.
        scriptValidationContext.mergeContext(validationContext, (synchronization, script) -> script.addSynchronization(synchronization));
    }

    @Override
    @HostAccess.Export
    public void addActionDefinition(Value actionValue) {
        ScriptValidationContext<ScriptedAction> validationContext = new ScriptValidationContext<>(JsPolyglotValue.asValue(actionValue), "actions", new ScriptedAction(serviceClient, actionClient, dataStore, context));
        extractAction(validationContext);
        scriptValidationContext.mergeContext(validationContext, (action, script) -> script.addAction(action));
    }

    @Override
    @HostAccess.Export
    public void addWebhookListenerDefinition(Value webhookValue) {
        ScriptValidationContext<ScriptedWebhookListener> validationContext = new ScriptValidationContext<>(JsPolyglotValue.asValue(webhookValue), "webhookListeners", new ScriptedWebhookListener(serviceClient, dataStore));
        extractWebhookListener(validationContext);
        scriptValidationContext.mergeContext(validationContext, (webhookListener, script) -> script.addWebhookListener(webhookListener));
    }

    @Override
    @HostAccess.Export
    public void addIntegrationParameterDefinition(Value parameterValues) {
        ScriptValidationContext<ScriptedIntegrationParameter> validationContext = new ScriptValidationContext<>(JsPolyglotValue.asValue(parameterValues), "integrationParameters", new ScriptedIntegrationParameter());
        extractIntegrationParameters(validationContext);
        scriptValidationContext.mergeContext(validationContext, (integrationParameter, script) -> script.addIntegrationParameter(integrationParameter));
    }

    @Override
    @HostAccess.Export
    public void setModelDefinition(Value modelValue) {
        ScriptValidationContext<ScriptedModel> validationContext = new ScriptValidationContext<>(JsPolyglotValue.asValue(modelValue), "model", new ScriptedModel());
        extractModelDefinition(validationContext);
        scriptValidationContext.mergeContext(validationContext, (model, script) -> script.setModel(model));
    }

    /**
     * Tables have to be read before relationships, because extractRelationship looks tables up by
     * name on this same model. The parameter shadows the field of the same name.
     */
    private void extractModelDefinition(ScriptValidationContext<ScriptedModel> context) {
        context.doWithMemberArray(MEMBER_INTEGRATION_TABLES, ScriptedTable::new,
                this::extractTable,
                (table, model) -> model.addTable(table));
        context.doWithMemberArray(MEMBER_INTEGRATION_RELATIONSHIPS, ScriptedRelationship::new,
                (relationshipValidationContext) -> this.extractRelationship(relationshipValidationContext, context.getValidationSubject()),
                (relationship, model) -> model.addRelationship(relationship));
    }

    /**
     * Member order matters: the primary and foreign tables must be resolved before the column
     * pairs, which look columns up in them.
     */
    private void extractRelationship(ScriptValidationContext<ScriptedRelationship> context, ScriptedModel scriptedModel) {
        // Relationship names must pass the identifier check with a limit of 28, which is stricter
        // than the 50 used for tables.
        context.doWithMemberString(MEMBER_INTEGRATION_REL_NAME, new IdentifierValidator(28), (name, relationship) -> relationship.setName(name));
        context.doWithMemberString(MEMBER_INTEGRATION_REL_PRIMARY_TABLE, NotEmptyValidator.NOT_EMPTY_VALIDATOR,
                (tableName, reference) -> {
                    // Only tables already added to the model can be found. For example,
                    // primaryTable "orders" in a model holding only "customers" fails with "The
                    // primary table 'orders' not found or invalid.".
                    ScriptedTable foundTable = scriptedModel.getTable(tableName).
                            orElseThrow(() -> new IllegalArgumentException(String.format("The primary table '%s' not found or invalid.", tableName)));
                    reference.setPrimaryTable(foundTable);
                });
        context.doWithMemberString(MEMBER_INTEGRATION_REL_FOREIGN_TABLE, NotEmptyValidator.NOT_EMPTY_VALIDATOR,
                (tableName, reference) -> {
                    ScriptedTable foundTable = scriptedModel.getTable(tableName).
                            orElseThrow(() -> new IllegalArgumentException(String.format("The foreign table '%s' not found or invalid.", tableName)));
                    reference.setForeignTable(foundTable);
                });
        // Each pair is resolved against this relationship's own subject, so it sees whichever
        // tables the two lookups above managed to set.
        context.doWithMemberArray(MEMBER_INTEGRATION_REL_COLUMN_PAIRS, ScriptedColumnPair::new,
                (columnPairContext) -> this.extractColumnPair(columnPairContext, context.getValidationSubject()),
                (columnPair, foreignKey) -> foreignKey.addColumnPair(columnPair));
        // Runs after all members are read, so it counts only the pairs that were actually added.
        context.doValidationOnSubject(relationship -> {
            if (relationship.getColumnPairs().isEmpty()) {
                throw new IllegalArgumentException(format("The relationship '%s' must have at least one column pair set.", relationship.getName()));
            }
        });
    }

    private void extractColumnPair(ScriptValidationContext<ScriptedColumnPair> context, ScriptedRelationship relationship) {
        context.doWithMemberString(MEMBER_COLUMN_PAIR_PRIMARY_COLUMN,
                NotEmptyValidator.NOT_EMPTY_VALIDATOR,
                (columnName, columnPair) -> {
                    // When the primary table did not resolve, the column stays unset and no
                    // further error is raised here.
                    ScriptedTable table = relationship.getPrimaryTable();
                    if (table != null) {
                        // The column must exist in the resolved table, or the error names both the
                        // column and the table.
                        ScriptedColumn column = table.getColumn(columnName).orElseThrow(() -> new IllegalArgumentException(String.format("The column '%s' not found in table '%s'.", columnName, table.getName())));
                        columnPair.setPrimaryColumn(column);
                    }
                });
        context.doWithMemberString(MEMBER_COLUMN_PAIR_FOREIGN_COLUMN,
                NotEmptyValidator.NOT_EMPTY_VALIDATOR,
                (columnName, columnPair) -> {
                    // Mirrors the primary side, using the foreign table and the foreign column.
                    ScriptedTable table = relationship.getForeignTable();
                    if (table != null) {
                        ScriptedColumn column = table.getColumn(columnName).orElseThrow(() -> new IllegalArgumentException(String.format("The column '%s' not found in table '%s'.", columnName, table.getName())));
                        columnPair.setForeignColumn(column);
                    }
                });
        // A final check on the whole pair once both columns have been looked up. It is given null
        // as its first argument.
        context.doValidationOnSubject(scriptedColumnPair -> ColumnPairValidator.COLUMN_PAIR_VALIDATOR.validateOrThrow(null, scriptedColumnPair));
    }

    private void extractTable(ScriptValidationContext<ScriptedTable> context) {
        // The name must be non-empty and then pass the 50 limit, applied in that order.
        context.doWithMemberString(
                MEMBER_TABLE_NAME,
                NotEmptyValidator.NOT_EMPTY_VALIDATOR.andThen(LENGTH_VALIDATOR_50),
                (name, table) -> table.setName(name)
        );
        context.doWithMemberArray(
                MEMBER_TABLE_COLUMNS,
                ScriptedColumn::new,
                this::extractColumn,
                (column, table) -> table.addColumn(column)
        );

        // Runs after the columns are collected. A table needs at least one column, and at least
        // one of them marked as primary key. findFirst only tests whether such a column exists.
        context.doValidationOnSubject(table -> {
            if (table.getColumns().isEmpty()) {
                throw new IllegalArgumentException(
                        format("The table '%s' must have at least one column.", table.getName())
                );
            }
            final Optional primaryColumn = table.getColumns().stream().filter(ColumnDefinition::isPrimaryKey).findFirst();
            if (primaryColumn.isEmpty()) {
                throw new IllegalArgumentException(
                        "The table does not have primary column configured."
                );
            }
        });
    }

    /**
     * Order matters: name and primaryKey are read before length, which uses both in its checks and
     * messages, and type is read before length, which branches on it.
     */
    private void extractColumn(ScriptValidationContext<ScriptedColumn> context) {
        context.doWithMemberString(
                MEMBER_COLUMN_NAME,
                NotEmptyValidator.NOT_EMPTY_VALIDATOR.andThen(LENGTH_VALIDATOR_50),
                (name, column) -> column.setName(name)
        );
        // An absent primaryKey member counts as false.
        context.doWithMemberBoolean(
                MEMBER_COLUMN_PRIMARY_KEY,
                Boolean.FALSE,
                (primaryKey, column) -> column.setPrimaryKey(primaryKey)
        );
        context.doWithMemberString(
                MEMBER_COLUMN_TYPE,
                NotEmptyValidator.NOT_EMPTY_VALIDATOR,
                (typeName, column) -> {
                    // FILES is rejected by name before conversion. Any other name goes to
                    // DataTypeDefinition.of.
                    if (DataTypeDefinition.FILES.name().equals(typeName)) {
                        throw new IllegalArgumentException("The FILES type is unsupported for table columns.");
                    }
                    column.setType(DataTypeDefinition.of(typeName));
                }
        );
        // Cases: a STRING key column needs a length from 1 to 4000, so null or 0 fails. A STRING
        // non-key column may leave length null for unbounded size, but 5000 fails. Any other
        // resolved type fails if a length is given. When the type never resolved, no check runs
        // and the length is still stored.
        context.doWithMemberInteger(
                MEMBER_COLUMN_LENGTH,
                (length, column) -> {
                    if (DataTypeDefinition.STRING.equals(column.getType())) {
                        if (column.isPrimaryKey() && (length == null || length <= 0 || length > MAX_BOUNDED_STRING_SIZE)) {
                            throw new IllegalArgumentException(
                                    format("The length property must be set for primary key column '%s'. Maximum value is %s.",
                                            column.getName(), MAX_BOUNDED_STRING_SIZE
                                    )
                            );
                        } else if (length != null && (length <= 0 || length > MAX_BOUNDED_STRING_SIZE)) {
                            throw new IllegalArgumentException(
                                    format(
                                            "The length property of column '%s' must be either positive number up to %s or not set for unbounded column size.",
                                            column.getName(),
                                            MAX_BOUNDED_STRING_SIZE
                                    )
                            );
                        }
                    } else if (length != null && column.getType() != null && !DataTypeDefinition.STRING.equals(column.getType())) {
                        throw new IllegalArgumentException(
                                format(
                                        "The length property must not be set for column '%s' when '%s' type is used.",
                                        column.getName(),
                                        column.getType()
                                )
                        );
                    }
                    // Reached only when none of the checks above threw.
                    column.setLength(length);
                }
        );
    }

    /**
     * The name and the full sync function are required. The full sync function gets a not-null
     * check and a function check.
     */
    private void extractSynchronization(ScriptValidationContext<ScriptedSynchronization> validationContext) {
        validationContext.doWithMemberString(MEMBER_SYNC_NAME, NotEmptyValidator.NOT_EMPTY_VALIDATOR, (name, sync) -> sync.setName(name));
        validationContext.doWithMember(MEMBER_SYNC_FULL_SYNC_FUNCTION, NotNullValidator.NOT_NULL_VALIDATOR.andThen(IsFunctionValidator.FUNCTION_VALIDATOR), (function, sync) -> {
            // Here context is the ScriptContext field, because this method's parameter has a
            // different name.
            JsPolyglotValue polyglotValue = JsPolyglotValue.asValue(function, context);
            sync.setFullSyncFunction(polyglotValue);
            // The function's start and end source lines are recorded next to the function itself.
            sync.setScriptSourceFunctionLocationFullSync(createScriptSourceFunctionLocation(polyglotValue));
        });
        // Only the function check is applied here, without the not-null check used for the full
        // sync function.
        validationContext.doWithMember(MEMBER_SYNC_INCREMENTAL_FUNCTION, IsFunctionValidator.FUNCTION_VALIDATOR, (function, sync) -> {
            JsPolyglotValue polyglotValue = JsPolyglotValue.asValue(function, context);
            sync.setIncrementalSyncFunction(polyglotValue);
            sync.setScriptSourceFunctionLocationIncrSync(createScriptSourceFunctionLocation(polyglotValue));
        });
    }

    /**
     * An action needs a name and a non-null function. Its parameters array is read last and each
     * entry is added to the action.
     */
    private void extractAction(ScriptValidationContext<ScriptedAction> validationContext) {
        validationContext.doWithMemberString(MEMBER_ACTION_NAME, NotEmptyValidator.NOT_EMPTY_VALIDATOR, (name, action) -> action.setName(name));
        validationContext.doWithMember(MEMBER_ACTION_FUNCTION, NotNullValidator.NOT_NULL_VALIDATOR.andThen(IsFunctionValidator.FUNCTION_VALIDATOR), (function, action) -> {
            JsPolyglotValue polyglotValue = JsPolyglotValue.asValue(function, context);
            action.setFunction(polyglotValue);
            action.setScriptSourceFunctionLocation(createScriptSourceFunctionLocation(polyglotValue));
        });
        validationContext.doWithMemberArray(MEMBER_ACTION_PARAMETERS, ScriptedActionParameter::new, this::extractParameterDefinition, (parameter, action) -> action.addParameter(parameter));
    }

    /**
     * Order matters: the display name falls back to the name set before it, and the default value
     * is converted with the type set before it.
     */
    private void extractParameterDefinition(ScriptValidationContext<ScriptedActionParameter> validationContext) {
        validationContext.doWithMemberString(MEMBER_PARAM_NAME, NotEmptyValidator.NOT_EMPTY_VALIDATOR.andThen(LENGTH_VALIDATOR_50), (name, parameter) -> parameter.setName(name));
        // No validator is given, so the setter also runs for a missing display name. For example,
        // name "limit" with no displayName gives the display name "limit".
        validationContext.doWithMemberString(MEMBER_PARAM_DISPLAY_NAME, (name, parameter) -> {
            if (name == null) {
                parameter.setDisplayName(parameter.getName());
            } else {
                parameter.setDisplayName(name);
            }
        });
        validationContext.doWithMemberBoolean(MEMBER_PARAM_REQUIRED, Boolean.FALSE, (required, parameter) -> parameter.setRequired(required));
        validationContext.doWithMemberString(MEMBER_PARAM_TYPE, NotEmptyValidator.NOT_EMPTY_VALIDATOR, (typeName, parameter) -> {
            try {
                // An unknown type name is rethrown with the name in the message, and the original
                // exception is kept as the cause.
                DataTypeDefinition type = DataTypeDefinition.of(typeName);
                parameter.setType(type);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(format("Invalid parameter type '%s'.", typeName), e);
            }
        });
        // The default must pass the primitive-type validator. It is skipped entirely when the type
        // did not resolve. A non-null default for FILES throws, and any other value goes through
        // type.convert.
        validationContext.doWithMember(MEMBER_PARAM_DEFAULT_VALUE, PrimitiveTypePolyglotValueValidator.PRIMITIVE_TYPE_POLYGLOT_VALUE_VALIDATOR, (value, parameter) -> {
            if (parameter.getType() != null) {
                DataTypeDefinition type = parameter.getType();
                if (type == DataTypeDefinition.FILES && value != null) {
                    throw new IllegalArgumentException(
                            format("Parameter %s of type %s cannot have a default value.", parameter.getName(), type)
                    );
                }
                parameter.setDefaultValue(type.convert(value));
            }
        });
    }

    /**
     * Unlike synchronizations and actions, a webhook listener records no source line range for its
     * function.
     */
    private void extractWebhookListener(ScriptValidationContext<ScriptedWebhookListener> validationContext) {
        validationContext.doWithMemberString(MEMBER_WEBHOOK_LISTENERS_NAME, NotEmptyValidator.NOT_EMPTY_VALIDATOR, (name, webhook) -> webhook.setName(name));
        validationContext.doWithMember(MEMBER_WEBHOOK_LISTENERS_FUNCTION, NotNullValidator.NOT_NULL_VALIDATOR.andThen(IsFunctionValidator.FUNCTION_VALIDATOR), (function, webhook) ->
                webhook.setFunction(JsPolyglotValue.asValue(function, context))
        );
    }

    private void extractIntegrationParameters(ScriptValidationContext<ScriptedIntegrationParameter> validationContext) {
        // Integration parameter names use the shared identifier validator, while this method reads
        // its other members with string literals.
        validationContext.doWithMemberString("name", IdentifierValidator.IDENTIFIER_VALIDATOR, (name, parameter) -> parameter.setName(name));
        validationContext.doWithMemberString("type", NotEmptyValidator.NOT_EMPTY_VALIDATOR,
                (typeName, parameter) -> parameter.setType(DataTypeDefinition.of(typeName)));
        validationContext.doWithMemberString("label", NotEmptyValidator.NOT_EMPTY_VALIDATOR,
                (label, parameter) -> parameter.setLabel(label));
        validationContext.doWithMemberString("description", (description, parameter) -> parameter.setDescription(description));
        // Both required and secret count as false when absent.
        validationContext.doWithMemberBoolean("required", Boolean.FALSE, (required, parameter) -> parameter.setRequired(required));
        validationContext.doWithMemberBoolean("secret", Boolean.FALSE, (secret, parameter) -> parameter.setSecret(secret));
        // Read after type so that type.convert can be applied. With no resolved type, the default
        // value is dropped.
        validationContext.doWithMember(MEMBER_PARAM_DEFAULT_VALUE, PrimitiveTypePolyglotValueValidator.PRIMITIVE_TYPE_POLYGLOT_VALUE_VALIDATOR, (value, parameter) -> {
            if (parameter.getType() != null) {
                DataTypeDefinition type = parameter.getType();
                parameter.setDefaultValue(type.convert(value));
            }
        });
        // Taken together the condition reduces to "not secret, or type is STRING", so a secret
        // parameter of any other type fails with the given message.
        validationContext.doValidationOnSubject(paramDef -> Validate.isTrue(!paramDef.isSecret() || (paramDef.isSecret() && paramDef.getType().equals(DataTypeDefinition.STRING)), "Secret integration parameter is restricted only to the STRING data type."));
    }

    /**
     * A null value gives a null location. Otherwise the function's source section supplies its
     * start and end lines.
     */
    private static ScriptSourceFunctionLocation createScriptSourceFunctionLocation(PolyglotValue polyglotValue) {
        if (polyglotValue == null) {
            return null;
        }

        SourceSection sourceLocation = polyglotValue.getSourceLocation();
        return ScriptSourceFunctionLocation.of(sourceLocation.getStartLine(), sourceLocation.getEndLine());
    }

}
