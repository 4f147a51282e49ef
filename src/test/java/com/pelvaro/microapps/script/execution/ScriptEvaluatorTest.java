/*
 * Drives the script runtime end to end. Each test hands JavaScript source to ScriptEvaluator,
 * builds an evaluator, and prepares one of three things: a definition-only integration, an
 * executable integration, or a transformation. It then checks the Java-side description or the
 * effects of running the script. Executable integrations come from prepare, which wires in one
 * shared service client, per-test in-memory data and context stores, and a byte buffer that
 * captures console output, so assertions read results straight from those fields. Validation
 * failures arrive as ScriptValidationException, whose causes are flattened by causes. Java
 * exceptions thrown inside script calls arrive wrapped in PolyglotException and are unwrapped by
 * hostCause.
 */
package com.pelvaro.microapps.script.execution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvaro.console.runner.common.client.ConsoleScriptFetchApiClient;
import com.pelvaro.console.runner.common.client.ConsoleScriptHttpClientBuilder;
import com.pelvaro.console.runner.common.context.auth.DummyScriptAuthStore;
import com.pelvaro.microapps.script.api.action.User;
import com.pelvaro.microapps.script.execution.api.AbstractScriptExecutionContextStore;
import com.pelvaro.microapps.script.execution.api.helpers.AbstractScriptDataStore;
import com.pelvaro.microapps.script.execution.spi.ScriptedAction;
import com.pelvaro.microapps.script.execution.spi.ScriptedIntegration;
import com.pelvaro.microapps.script.execution.spi.ScriptedSynchronization;
import com.pelvaro.microapps.script.execution.spi.ScriptedTransformation;
import com.pelvaro.microapps.script.execution.spi.definition.DataTypeDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.model.TableDefinition;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedColumnPair;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedModel;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedRelationship;
import com.pelvaro.microapps.script.execution.util.ProxyMapObject;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.parameters.to.ValueConverterException;
import com.pelvaro.microapps.script.execution.validation.ScriptValidationException;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The jobs of the script runtime driven through {@link ScriptEvaluator}, with the rules they rest on.
 */
class ScriptEvaluatorTest {

    /** Keeps saved rows per table and the deleted ids. */
    static class MemoryDataStore extends AbstractScriptDataStore {
        /**
         * Keyed by table name. Each save appends in call order, so tests can index rows by
         * position across several saves and several synchronization runs.
         */
        final Map<String, List<Map<String, Object>>> rows = new HashMap<>();
        /**
         * Collects the query parameter maps passed to every delete, one map per deleted key, in
         * the order they arrive.
         */
        final List<Map<String, Object>> deleted = new ArrayList<>();

        @Override
        protected void save(TableDefinition table, List<Map<String, Object>> data) {
            // computeIfAbsent creates the list on a table's first save, so a table never saved has
            // no key and rows.get returns null for it.
            rows.computeIfAbsent(table.getName(), name -> new ArrayList<>()).addAll(data);
        }

        @Override
        protected void deleteAllBy(TableDefinition table, List<Map<String, Object>> queryParameters) {
            // Only the parameters are recorded and no row is removed from rows, so a delete never
            // changes the saved row counts the tests check.
            deleted.addAll(queryParameters);
        }
    }

    /** Keeps the stored contexts per synchronization. */
    static class MemoryContextStore extends AbstractScriptExecutionContextStore {
        /**
         * Maps a script id to the last context handed to storeValidatedContext. Each store
         * replaces the previous map instead of merging into it.
         */
        final Map<String, Map<String, Object>> stored = new HashMap<>();

        /**
         * The oversized-context test expects no entry for a rejected context, so this map is where
         * the tests observe whether a store happened.
         */
        @Override
        protected void storeValidatedContext(String scriptId, Map<String, Object> context) {
            stored.put(scriptId, context);
        }

        @Override
        protected Map<String, Object> loadContext(String scriptId) {
            // Returns null for a script id never stored. That is what the first full sync of users
            // sees, which is why its script starts counting with context.runs || 0.
            return stored.get(scriptId);
        }
    }

    /**
     * Static because createClient builds it once for the class and closeClient closes it, so every
     * executable integration in every test shares the same client.
     */
    private static ConsoleScriptFetchApiClient client;
    /**
     * Under JUnit's default per-method lifecycle these instance fields are recreated for each
     * test, so saved rows, deletes, contexts and output never carry over between tests.
     */
    private final MemoryDataStore dataStore = new MemoryDataStore();
    private final MemoryContextStore contextStore = new MemoryContextStore();
    /**
     * Receives the script's console output through setScriptOutputStream. Tests decode it as UTF-8
     * and call reset before reusing it within one test.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void createClient() {
        // built as the program builds it; these tests make no request
        client = new ConsoleScriptHttpClientBuilder().setBaseUrl("http://127.0.0.1:9")
                .setAuthStore(new DummyScriptAuthStore("test")).build();
    }

    @AfterAll
    static void closeClient() {
        // Runs once after all tests, so the client stays open for every executable integration
        // that prepare builds.
        client.close();
    }

    /**
     * Attaches the service client, data store, context store and output stream before preparing an
     * executable integration; the action, synchronization and webhook tests rely on those to
     * record effects. The caller owns the returned integration and closes it through
     * try-with-resources.
     */
    private ScriptedIntegration prepare(String script) throws Exception {
        return ScriptEvaluator.create(script).setServiceClient(client).setDataStore(dataStore)
                .setContextStore(contextStore).setScriptOutputStream(out).build().prepareExecutableScript();
    }

    private static ScriptedTransformation transformation(String script) throws Exception {
        // Builds a bare evaluator with no stores, client or output stream and prepares a
        // transformation. It is static because it touches no instance field.
        return ScriptEvaluator.create(script).build().prepareTransformationScript();
    }

    private static List<String> causes(ScriptValidationException e) {
        // Flattens the cause map, keyed by script path, into one list of messages, so tests can
        // check membership without caring which path produced each message.
        return e.getFullValidationFailCauses().values().stream().flatMap(List::stream)
                .map(Exception::getMessage).collect(Collectors.toList());
    }

    private static RuntimeException hostCause(Executable executable) {
        // Requires the call to fail inside the guest language and requires that failure to come
        // from Java host code. It returns the original Java exception; the cast assumes host
        // failures in these tests are unchecked.
        PolyglotException e = assertThrows(PolyglotException.class, executable);
        assertTrue(e.isHostException(), e::getMessage);
        return (RuntimeException) e.asHostException();
    }

    @Test
    void describesIntegrationByDefineAndByAddDefinitions() throws Exception {
        // Declares every part in a single define call; the second script below builds the same
        // kinds of parts through separate add and set calls.
        String defined = """
                integration.define({
                  integrationParameters: [{name: 'region', type: 'STRING', label: 'Region', required: true},
                    {name: 'apiKey', type: 'STRING', label: 'API key', secret: true}],
                  actions: [{name: 'greet', function: () => {},
                    parameters: [{name: 'count', type: 'INTEGER', required: true}, {name: 'flag', type: 'BOOLEAN', defaultValue: true}]}],
                  synchronizations: [{name: 'users', fullSyncFunction: () => {}}],
                  webhookListeners: [{name: 'hook', function: () => {}}],
                  model: {tables: [
                      {name: 'users', columns: [{name: 'id', type: 'STRING', primaryKey: true, length: 36}, {name: 'teamId', type: 'INTEGER'}]},
                      {name: 'teams', columns: [{name: 'id', type: 'INTEGER', primaryKey: true}]}],
                    relationships: [{name: 'userTeam', primaryTable: 'teams', foreignTable: 'users',
                      columnPairs: [{primaryKey: 'id', foreignKey: 'teamId'}]}]}
                });
                """;
        // prepareScriptDefinition only reads declarations, so none of the empty arrow functions
        // are called here.
        try (ScriptedIntegration si = ScriptEvaluator.create(defined).build().prepareScriptDefinition()) {
            ScriptedAction greet = si.getAction("greet").orElseThrow();
            // Each string is name, type, required flag and default value. count is required with
            // no default, and flag is optional with default true; the list also shows the declared
            // order is kept.
            assertEquals(List.of("count INTEGER true null", "flag BOOLEAN false true"), greet.getParameters().stream()
                    .map(p -> p.getName() + " " + p.getType() + " " + p.isRequired() + " " + p.getDefaultValue()).collect(Collectors.toList()));
            // The location counts lines of the script text from 1, and greet's function sits on
            // the fourth line of the text block.
            assertEquals(4, greet.getScriptSourceFunctionLocation().getStartLine());
            // An omitted flag reads false, so region is required but not secret and apiKey is the
            // reverse.
            assertEquals(List.of("region true false", "apiKey false true"), si.getIntegrationParameters().stream()
                    .map(p -> p.getName() + " " + p.isRequired() + " " + p.isSecret()).collect(Collectors.toList()));
            ScriptedSynchronization users = si.getSynchronization("users").orElseThrow();
            // Only fullSyncFunction is given, so incremental sync reads as not configured.
            assertTrue(users.isFullSyncConfigured() && !users.isIncrementalSyncConfigured());
            assertTrue(si.getWebhookListener("hook").isPresent());

            ScriptedModel model = si.getModel();
            // Tables keep their declared order.
            assertEquals(List.of("users", "teams"), model.getTables().stream().map(TableDefinition::getName).collect(Collectors.toList()));
            assertEquals(36, model.getTable("users").orElseThrow().getColumn("id").orElseThrow().getLength());
            // The relationship resolves table and column names to their definitions: teams.id on
            // the primary side and users.teamId on the foreign side.
            ScriptedRelationship relationship = model.getRelationships().get(0);
            ScriptedColumnPair pair = relationship.getColumnPairs().get(0);
            assertEquals("teams.id -> users.teamId", relationship.getPrimaryTable().getName() + "." + pair.getPrimaryColumn().getName()
                    + " -> " + relationship.getForeignTable().getName() + "." + pair.getForeignColumn().getName());
        }

        String added = """
                integration.addIntegrationParameterDefinition({name: 'region', type: 'STRING', label: 'Region'});
                integration.addActionDefinition({name: 'greet', function: () => {}});
                integration.addSynchronizationDefinition({name: 'users', fullSyncFunction: () => {}, incrementalSyncFunction: () => {}});
                integration.addWebhookListenerDefinition({name: 'hook', function: () => {}});
                integration.setModelDefinition({tables: [{name: 'users', columns: [{name: 'id', type: 'LONG', primaryKey: true}]}]});
                """;
        try (ScriptedIntegration si = ScriptEvaluator.create(added).build().prepareScriptDefinition()) {
            assertEquals("region", si.getIntegrationParameters().get(0).getName());
            assertTrue(si.getAction("greet").isPresent());
            // Here both sync functions are given, so incremental sync reads as configured.
            assertTrue(si.getSynchronization("users").orElseThrow().isIncrementalSyncConfigured());
            assertTrue(si.getWebhookListener("hook").isPresent());
            // The type text LONG in the script maps to the DataTypeDefinition.LONG constant.
            assertEquals(DataTypeDefinition.LONG, si.getModel().getTable("users").orElseThrow().getColumns().get(0).getType());
        }
    }

    @Test
    void invalidDefinitionsNameEachCauseAndSyntaxErrorsFailParsing() {
        // Nearly every entry breaks one rule, so a single preparation has to gather every cause
        // instead of stopping at the first one.
        String script = """
                integration.define({
                  integrationParameters: [{name: '1st', type: 'STRING', label: 'First'},
                    {name: 'pin', type: 'INTEGER', label: 'PIN', secret: true},
                    {name: 'docs', type: 'FILES', label: 'Docs'},
                    {name: 'ok', type: 'STRING', label: 'Ok'}, {name: 'ok', type: 'STRING', label: 'Again'}],
                  actions: [{name: 'a', function: () => {}, parameters: [{name: 'p', type: 'TEXT'},
                      {name: 'f', type: 'FILES', defaultValue: 'x'}, {name: 'o', type: 'STRING', defaultValue: {}}]},
                    {name: 'a', function: () => {}}, {name: 'b'}],
                  synchronizations: [{name: 's', fullSyncFunction: 'nope'}, {fullSyncFunction: () => {}}]
                });
                """;
        ScriptValidationException e = assertThrows(ScriptValidationException.class,
                () -> ScriptEvaluator.create(script).build().prepareScriptDefinition());
        List<String> causes = causes(e);
        for (String expected : List.of(
                "Invalid identifier: the string '1st' in 'name' must not start with a number.",
                "Secret integration parameter is restricted only to the STRING data type.",
                "The FILES type is unsupported for integration parameters.",
                "Value 'ok' for 'name' is already used.",
                "Invalid parameter type 'TEXT'.",
                "Parameter f of type FILES cannot have a default value.",
                "Value for defaultValue is not supported.",
                "The action 'a' has been defined multiple times.",
                "The 'function' must not be null.",
                "The 'fullSyncFunction' must be executable function.",
                "The string in 'name' must not be empty.")) {
            // Membership alone is checked because the script produces these causes in an order the
            // test does not fix.
            assertTrue(causes.contains(expected), () -> expected + " not in " + causes);
            // Each cause's text must also appear in the exception message, not only in the cause
            // map.
            assertTrue(e.getMessage().contains(expected), e::getMessage);
        }
        // Causes are keyed by a path that names the offending entry, here action b, which has no
        // function.
        assertTrue(e.getFullValidationFailCauses().containsKey("script.actions[name=\"b\"]"), () -> e.getFullValidationFailCauses().keySet().toString());
        // Mixes one invalid addActionDefinition call with a valid define call and checks the exact
        // cause list.
        ScriptValidationException early = assertThrows(ScriptValidationException.class, () -> ScriptEvaluator.create(
                "integration.addActionDefinition({name: 'early'}); integration.define({actions: [{name: 'good', function: () => {}}]});")
                .build().prepareScriptDefinition());
        // Exactly one message is reported, the one from early. The valid action good, declared
        // through define, adds no cause.
        assertEquals(List.of("The 'function' must not be null."), causes(early));

        // Broken syntax is reported as ScriptParsingException, not as a validation failure, and
        // its cause is the engine's syntax error.
        ScriptParsingException parsing = assertThrows(ScriptParsingException.class,
                () -> ScriptEvaluator.create("integration.define({actions: [}").build().prepareScriptDefinition());
        assertTrue(((PolyglotException) parsing.getCause()).isSyntaxError());
    }

    @Test
    void invalidModelNamesEachCause() {
        // Each table or relationship breaks its own rule. ok is the only valid table and is the
        // foreign side of every relationship, so each relationship fails for its own reason: an
        // unknown primary table, mismatched column types, an unknown column, and an empty pair
        // list.
        String script = """
                integration.setModelDefinition({tables: [
                    {name: 'noKey', columns: [{name: 'a', type: 'INTEGER'}]},
                    {name: 'strKey', columns: [{name: 'id', type: 'STRING', primaryKey: true}]},
                    {name: 'odd', columns: [{name: 'id', type: 'INTEGER', primaryKey: true}, {name: 'f', type: 'FILES'},
                      {name: 'n', type: 'INTEGER', length: 5}, {name: 's', type: 'STRING', length: 0}, {name: 'id', type: 'LONG'}]},
                    {name: 'ok', columns: [{name: 'id', type: 'INTEGER', primaryKey: true}, {name: 'code', type: 'STRING', length: 10}]}],
                  relationships: [
                    {name: 'toGhost', primaryTable: 'ghost', foreignTable: 'ok', columnPairs: [{primaryKey: 'id', foreignKey: 'id'}]},
                    {name: 'clash', primaryTable: 'ok', foreignTable: 'ok', columnPairs: [{primaryKey: 'id', foreignKey: 'code'}]},
                    {name: 'noColumn', primaryTable: 'ok', foreignTable: 'ok', columnPairs: [{primaryKey: 'id', foreignKey: 'nope'}]},
                    {name: 'noPairs', primaryTable: 'ok', foreignTable: 'ok', columnPairs: []}]});
                """;
        ScriptValidationException e = assertThrows(ScriptValidationException.class,
                () -> ScriptEvaluator.create(script).build().prepareScriptDefinition());
        List<String> causes = causes(e);
        for (String expected : List.of(
                "The table does not have primary column configured.",
                "The length property must be set for primary key column 'id'. Maximum value is 4000.",
                "The FILES type is unsupported for table columns.",
                "The length property must not be set for column 'n' when 'INTEGER' type is used.",
                "The length property of column 's' must be either positive number up to 4000 or not set for unbounded column size.",
                "Value 'id' for 'column name' is already used.",
                "The primary table 'ghost' not found or invalid.",
                "The primary column 'id(INTEGER)' is not the same type as foreign column 'code(STRING)'.",
                "The column 'nope' not found in table 'ok'.",
                "The relationship 'noPairs' must have at least one column pair set.")) {
            assertTrue(causes.contains(expected), () -> expected + " not in " + causes);
        }
    }

    @Test
    void runsActionsWithConvertedParameters() throws Exception {
        String script = """
                integration.define({
                  integrationParameters: [{name: 'region', type: 'STRING', label: 'Region', required: true}],
                  actions: [{name: 'convert', parameters: [{name: 'count', type: 'INTEGER', required: true},
                      {name: 'flag', type: 'BOOLEAN', defaultValue: true}, {name: 'day', type: 'DATE'}, {name: 'at', type: 'DATETIME'},
                      {name: 'amount', type: 'DOUBLE'}, {name: 'big', type: 'LONG'}, {name: 'off', type: 'BOOLEAN'}],
                    function: ({actionParameters: p, integrationParameters, user, dataStore, client, serviceClient}) => console.log(
                      [typeof p.count, p.count + 1, p.flag, p.day.toISOString(), p.at.toISOString(), p.amount * 2, p.big + 1, p.off,
                       integrationParameters.region, user.displayName, typeof dataStore.save, typeof client.fetch, typeof serviceClient.fetchSync].join('|'))},
                    {name: 'fails', function: async () => { await null; throw new Error('boom'); }},
                    {name: 'store', parameters: [{name: 'bytes', type: 'BINARY'}], function: ({actionParameters: p, user, dataStore}) => {
                      console.log(p.bytes.length, p.bytes[3], Object.keys(user).join(), JSON.stringify(user));
                      dataStore.save('files', {id: 1, data: p.bytes});
                    }}],
                  model: {tables: [{name: 'files', columns: [{name: 'id', type: 'INTEGER', primaryKey: true}, {name: 'data', type: 'BINARY'}]}]}
                });
                """;
        // Only displayName is set, so the other User fields reach the script as null.
        User user = new User().setDisplayName("Ann");
        Map<String, Object> region = Map.of("region", "eu");
        try (ScriptedIntegration si = prepare(script)) {
            ScriptedAction convert = si.getAction("convert").orElseThrow();
            // Values arrive as text or Java numbers and are converted by declared type. '41'
            // becomes the number 41, 0 for the BOOLEAN off becomes false, and the absent flag
            // takes its default true.
            convert.executeAction(Map.of("count", "41", "day", "2024-03-05", "at", "2024-03-05T10:15:30+02:00",
                    "amount", "2.5", "big", 7, "off", 0), region, user);
            // Tracing the fields: typeof gives number, 41+1 gives 42, flag is its default true,
            // the DATE becomes midnight UTC, and the +02:00 DATETIME shifts to 08:15:30Z. Then
            // 2.5*2 gives 5, 7+1 gives 8, off is false, followed by the region, the user's name
            // and three function types showing each injected helper.
            assertEquals("number|42|true|2024-03-05T00:00:00.000Z|2024-03-05T08:15:30.000Z|5|8|false|eu|Ann|function|function|function\n",
                    out.toString(StandardCharsets.UTF_8));

            // The async function rejects after an await. The rejection surfaces as a
            // PolyglotException whose message is the JavaScript error's string form.
            PolyglotException failed = assertThrows(PolyglotException.class,
                    () -> si.getAction("fails").orElseThrow().executeAction(Map.of(), region, user));
            assertEquals("Error: boom", failed.getMessage());

            // Required parameters are checked before the function runs, and count has no default,
            // so an empty map fails.
            IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                    () -> convert.executeAction(Map.of(), region, user));
            assertEquals("The action parameter 'count' is required but is missing both value and default value.", missing.getMessage());
            // Integration parameters follow the same required rule, and the empty map here lacks
            // region.
            missing = assertThrows(IllegalArgumentException.class, () -> convert.executeAction(Map.of("count", 1), Map.of(), user));
            assertEquals("The integration parameter 'region' is required but is missing both value and default value.", missing.getMessage());
            // Text that cannot be parsed fails conversion, and the message carries the source
            // value and its Java type.
            ValueConverterException bad = assertThrows(ValueConverterException.class,
                    () -> convert.executeAction(Map.of("count", "many"), region, user));
            assertEquals("Cannot convert 'many' (java.lang.String) to Integer.", bad.getMessage());
            bad = assertThrows(ValueConverterException.class,
                    () -> convert.executeAction(Map.of("count", 1, "off", "maybe"), region, user));
            assertEquals("Cannot convert 'maybe' (java.lang.String) to Boolean.", bad.getMessage());

            // Clears the captured output so the next assertion sees only the store action's line.
            out.reset();
            // The BINARY parameter arrives as text and reaches the script as four bytes. The
            // fourth is logged as -1, so bytes are seen as signed.
            si.getAction("store").orElseThrow().executeAction(Map.of("bytes", "AAEC/w=="), region, user);
            // User is exposed to the script with exactly the keys email, emailHash, displayName
            // and oid, in that order, and unset fields serialise as null.
            assertEquals("4 -1 email,emailHash,displayName,oid {\"email\":null,\"emailHash\":null,\"displayName\":\"Ann\",\"oid\":null}\n",
                    out.toString(StandardCharsets.UTF_8));
            // The row saved through the data store holds the same bytes as a Java byte array.
            assertArrayEquals(new byte[] {0, 1, 2, -1}, (byte[]) dataStore.rows.get("files").get(0).get("data"));
        }
    }

    @Test
    void synchronizationsSaveRowsAndStoreTheirContext() throws Exception {
        // users has a full and an incremental function that share one context. big writes a
        // context too large to store. The save action lets each bad row set be pushed through the
        // data store one at a time.
        String script = """
                integration.define({
                  model: {tables: [{name: 'users', columns: [{name: 'id', type: 'INTEGER', primaryKey: true},
                    {name: 'name', type: 'STRING'}, {name: 'born', type: 'DATE'}, {name: 'score', type: 'DOUBLE'}, {name: 'seen', type: 'DATETIME'}]}]},
                  synchronizations: [{name: 'users',
                    fullSyncFunction: ({dataStore, context}) => {
                      dataStore.save('users', [{id: 1, name: 'Ann', born: '2000-01-02', score: 1.5, seen: new Date(0)}, {id: 2, name: 'Bob'}]);
                      dataStore.deleteById({name: 'users'}, [3, 4]);
                      context.cursor = 'page-2';
                      context.runs = (context.runs || 0) + 1;
                    },
                    incrementalSyncFunction: async ({dataStore, context, latestSynchronizationTime}) => {
                      await null;
                      dataStore.save({name: 'users'}, JSON.stringify([{id: 5, name: 'Cy', born: '2001-02-03', score: 2, seen: '2024-01-01T10:00:00+02:00'}]));
                      context.since = latestSynchronizationTime.toISOString();
                      context.runs = context.runs + 1;
                    }},
                    {name: 'big', fullSyncFunction: ({context}) => { context.blob = 'x'.repeat(6000); }}],
                  actions: [{name: 'save', parameters: [{name: 'table', type: 'STRING'}, {name: 'rows', type: 'STRING'}],
                    function: ({dataStore, actionParameters: p}) => dataStore.save(p.table, JSON.parse(p.rows))}]
                });
                """;
        try (ScriptedIntegration si = prepare(script)) {
            ScriptedSynchronization users = si.getSynchronization("users").orElseThrow();
            // Full sync runs first with no stored context, so runs becomes 1 and the cursor is
            // set.
            users.executeFullSync(Map.of());
            // Incremental sync sees the context stored by full sync, which is why runs ends at 2.
            // The instant reaches the script as a Date.
            users.executeIncrementalSync(Map.of(), Instant.parse("2024-01-01T00:00:00Z"));

            // Rows from both syncs append to the same list: two from full sync and one from
            // incremental.
            List<Map<String, Object>> rows = dataStore.rows.get("users");
            assertEquals(3, rows.size());
            // Values are converted by column type: DATE text becomes LocalDate, the number 1.5
            // becomes BigDecimal, and a JavaScript Date becomes ZonedDateTime at UTC.
            assertEquals(Map.of("id", 1, "name", "Ann", "born", LocalDate.of(2000, 1, 2), "score", new BigDecimal("1.5"),
                    "seen", ZonedDateTime.parse("1970-01-01T00:00Z")), rows.get(0));
            assertEquals("Bob", rows.get(1).get("name"));
            // A column left out of a saved object is still present as a key, with a null value.
            assertTrue(rows.get(1).containsKey("born") && rows.get(1).get("born") == null);
            // The incremental function passes a JSON string and a table object instead of a name,
            // and both forms are accepted. The +02:00 offset is kept on the DATETIME.
            assertEquals(Map.of("id", 5, "name", "Cy", "born", LocalDate.of(2001, 2, 3), "score", new BigDecimal("2"),
                    "seen", ZonedDateTime.parse("2024-01-01T10:00:00+02:00")), rows.get(2));
            // deleteById turns each id into a single-entry map keyed by the primary key column id.
            assertEquals(List.of(Map.of("id", 3), Map.of("id", 4)), dataStore.deleted);
            // Context values are stored as JSON text. The string cursor keeps its quotes, the
            // number runs becomes 2, and since holds the ISO text of the instant given to
            // incremental sync.
            assertEquals(Map.of("cursor", "\"page-2\"", "runs", "2", "since", "\"2024-01-01T00:00:00.000Z\""), contextStore.stored.get("users"));

            // A 6000-character value pushes the context over the store's limit, so the sync fails
            // and nothing is written for big.
            IllegalArgumentException tooBig = assertThrows(IllegalArgumentException.class,
                    () -> si.getSynchronization("big").orElseThrow().executeFullSync(Map.of()));
            assertTrue(tooBig.getMessage().startsWith("Script execution context is too big to store."), tooBig::getMessage);
            assertFalse(contextStore.stored.containsKey("big"));

            ScriptedAction save = si.getAction("save").orElseThrow();
            // Each JSON input maps to a fragment expected in its error: a non-numeric id in the
            // second array element, a missing primary key, an impossible date, and a doubly
            // encoded string whose score is not a number.
            Map<String, String> rejected = Map.of(
                    "[{\"id\": 6}, {\"id\": \"x\"}]", "Invalid array element [1]: Could not parse data for table 'users'. caused by: [Cannot convert 'x' to Integer: Unsupported type.]",
                    "{\"name\": \"no id\"}", "Could not parse data for table 'users'. caused by: [The 'id' must not be null.]",
                    "{\"id\": 7, \"born\": \"2001-02-30\"}", "Text '2001-02-30' could not be parsed: Invalid date 'FEBRUARY 30'",
                    "\"{\\\"id\\\": 8, \\\"score\\\": \\\"high\\\"}\"", "Cannot convert '\"high\"' to BigDecimal: Unsupported type.");
            rejected.forEach((json, message) -> {
                // Errors raised by the data store during a script call surface as host exceptions,
                // which hostCause unwraps.
                RuntimeException e = hostCause(() -> save.executeAction(Map.of("table", "users", "rows", json), Map.of(), new User()));
                assertTrue(e.getMessage().contains(message), () -> json + " -> " + e.getMessage());
            });
            // A table name absent from the model is rejected with a message naming the table.
            RuntimeException noTable = hostCause(() -> save.executeAction(Map.of("table", "ghosts", "rows", "{}"), Map.of(), new User()));
            assertEquals("No table found for table name 'ghosts'. Specify table in model to use it in data store.", noTable.getMessage());
            // None of the rejected saves added a row, not even the array whose first element was
            // valid, so the count stays at the three from the syncs.
            assertEquals(3, dataStore.rows.get("users").size());
        }
    }

    @Test
    void webhookListenerRunsWithRequestAndResponse() throws Exception {
        // The listener reads the request body and a header, saves one row, and assigns a status
        // and a body on the response object.
        String script = """
                integration.define({
                  model: {tables: [{name: 'events', columns: [{name: 'id', type: 'INTEGER', primaryKey: true}, {name: 'kind', type: 'STRING'}]}]},
                  webhookListeners: [{name: 'hook', function: ({request, response, dataStore, client}) => {
                    const body = JSON.parse(request.body);
                    dataStore.save('events', {id: body.id, kind: request.headers.kind});
                    response.status = 202;
                    response.body = 'got ' + body.id + ' via ' + client.config.baseUrl;
                  }}]
                });
                """;
        // Backs the response proxy. Values the script assigns land here as polyglot Value objects,
        // hence the casts below.
        Map<String, Object> response = new HashMap<>();
        try (ScriptedIntegration si = prepare(script)) {
            // Request, headers and response are Java maps exposed to the script as guest objects
            // through ProxyObject.fromMap.
            si.getWebhookListener("hook").orElseThrow().executeWebhookListener(
                    ProxyObject.fromMap(Map.of("body", "{\"id\": 7}", "headers", ProxyObject.fromMap(Map.of("kind", "push")))),
                    ProxyObject.fromMap(response));
            assertEquals(202, ((Value) response.get("status")).asInt());
            assertEquals("got 7 via http://127.0.0.1:9", ((Value) response.get("body")).asString());
        }
        // Checked after the integration is closed, because the rows live in the Java store and not
        // in the script context.
        assertEquals(List.of(Map.of("id", 7, "kind", "push")), dataStore.rows.get("events"));
    }

    @Test
    void transformationReturnsTextOrSerialisedValue() throws Exception {
        String body = "{\"items\": [{\"name\": \"a\"}, {\"name\": \"b\"}]}";
        // A string result is returned unchanged.
        try (ScriptedTransformation t = transformation("({response}) => JSON.parse(response).items.map(i => i.name).join(',')")) {
            assertEquals("a,b", t.execute(body));
        }
        // A non-string result is serialised as JSON: the Date becomes its ISO text and the
        // undefined member is dropped.
        try (ScriptedTransformation t = transformation("({response}) => ({count: JSON.parse(response).items.length, at: new Date(0), gone: undefined})")) {
            assertEquals("{\"count\":2,\"at\":\"1970-01-01T00:00:00.000Z\"}", t.execute(body));
        }
        // undefined has neither a text form nor a JSON form, so execution rejects it.
        try (ScriptedTransformation t = transformation("({response}) => undefined")) {
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> t.execute(body));
            assertTrue(e.getMessage().startsWith("Transformation script resulted in an invalid value"), e::getMessage);
        }
        // Source that does not evaluate to a function fails during preparation, before any execute
        // call.
        ScriptParsingException notFunction = assertThrows(ScriptParsingException.class, () -> transformation("42"));
        assertInstanceOf(IllegalArgumentException.class, notFunction.getCause());
    }

    @Test
    void closingTheEvaluatorClosesOnlyAnEngineItCreated() throws Exception {
        // Without setEngine the evaluator creates its own engine and owns it.
        ScriptEvaluator evaluator = ScriptEvaluator.create("({response}) => response").build();
        Engine created = evaluator.prepareTransformationScript().getContext().getEngine();
        // Closing the evaluator closes that engine, so using the engine afterwards throws
        // IllegalStateException.
        evaluator.close();
        assertThrows(IllegalStateException.class, created::getLanguages);

        // An engine passed in through setEngine stays with the caller. Closing the first evaluator
        // leaves it usable for a second one, and try-with-resources closes it at the end.
        try (Engine shared = Engine.create()) {
            ScriptEvaluator.create("({response}) => response").setEngine(shared).build().close();
            try (ScriptedTransformation t = ScriptEvaluator.create("({response}) => response").setEngine(shared).build()
                    .prepareTransformationScript()) {
                assertEquals("ok", t.execute("ok"));
            }
        }
    }

    @Test
    void unwrapsMapsWithNullValues() {
        // A HashMap is used because Map.of rejects null values, and the round trip must keep the
        // null-valued email key.
        Map<String, Object> row = new HashMap<>(Map.of("name", "Ann"));
        row.put("email", null);
        assertEquals(row, ProxyMapObject.wrapMap(row).getUnwrappedMap());
    }

    @Test
    void validatesIntegrationParameterValues() throws Exception {
        String script = """
                integration.define({integrationParameters: [
                  {name: 'region', type: 'STRING', label: 'Region', required: true},
                  {name: 'port', type: 'INTEGER', label: 'Port', defaultValue: 443},
                  {name: 'apiKey', type: 'STRING', label: 'API key', secret: true, required: true}]});
                """;
        try (ScriptedIntegration si = ScriptEvaluator.create(script).build().prepareScriptDefinition()) {
            // port is given as text and is converted to Integer, so this call passes.
            si.validateIntegrationParameterValues(Map.of("region", "eu", "port", "8080", "apiKey", "k"));
            // Omitting port passes because its default of 443 fills in.
            si.validateIntegrationParameterValues(Map.of("region", "eu", "apiKey", "k"));
            // The secret check looks only at secret parameters, so region is not needed here.
            si.validateSecretIntegrationParameterValues(Map.of("apiKey", "k"));

            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> si.validateIntegrationParameterValues(Map.of("apiKey", "k")));
            assertEquals("The integration parameter 'region' is required but is missing both value and default value.", e.getMessage());
            // Assigning to e shows that ValueConverterException extends IllegalArgumentException.
            e = assertThrows(ValueConverterException.class,
                    () -> si.validateIntegrationParameterValues(Map.of("region", "eu", "port", "http", "apiKey", "k")));
            assertEquals("Cannot convert 'http' (java.lang.String) to Integer.", e.getMessage());
            // Without the required secret apiKey, the secret check fails and names the missing
            // parameter.
            e = assertThrows(IllegalArgumentException.class,
                    () -> si.validateSecretIntegrationParameterValues(Map.of("region", "eu")));
            assertTrue(e.getMessage().contains("'apiKey'"), e::getMessage);
        }
    }

    @Test
    void loadsLibrariesAndFillsRandomValues() throws Exception {
        // A second load of the same name returns the identical object, as the identity check
        // printing true shows.
        try (ScriptedTransformation t = transformation(
                "({response}) => { const lib = library.load('greeter'); return lib.greet(response) + ' ' + (library.load('greeter') === lib); }")) {
            assertEquals("Hello, Ann true", t.execute("Ann"));
        }
        try (ScriptedTransformation t = transformation("({response}) => library.load(response)")) {
            // An unknown library name fails with ScriptExecutionException, whose cause reports the
            // missing resource.
            RuntimeException unknown = hostCause(() -> t.execute("nope"));
            assertInstanceOf(ScriptExecutionException.class, unknown);
            assertEquals("Unable to load library: nope", unknown.getMessage());
            assertEquals("Library file nope resource does not exist.", unknown.getCause().getMessage());
            // A name containing a path step fails a pattern check, and that failure is the cause's
            // message.
            RuntimeException badName = hostCause(() -> t.execute("../greeter"));
            assertTrue(badName.getCause().getMessage().contains("does not match regex"), () -> badName.getCause().getMessage());
        }
        // Checks five things: getRandomValues fills the array in place and returns it, it fills
        // 8-bit arrays, it fills 32-bit arrays, two calls give different output, and Uint32
        // elements exceed 255, so more than one byte per element is filled.
        try (ScriptedTransformation t = transformation("""
                ({response}) => {
                  const a = new Uint8Array(64), b = new Int32Array(64);
                  return [crypto.getRandomValues(a) === a, a.some(x => x !== 0), crypto.getRandomValues(b).some(x => x !== 0),
                    a.join() !== crypto.getRandomValues(new Uint8Array(64)).join(), crypto.getRandomValues(new Uint32Array(256)).some(x => x > 255)].join();
                }
                """)) {
            assertEquals("true,true,true,true,true", t.execute(""));
        }
        try (ScriptedTransformation t = transformation("({response}) => crypto.getRandomValues(new Float32Array(4))")) {
            // Float arrays are rejected with an error raised inside the script.
            PolyglotException e = assertThrows(PolyglotException.class, () -> t.execute(""));
            assertTrue(e.getMessage().contains("getRandomValues input should be integer array"), e::getMessage);
        }
    }
}
