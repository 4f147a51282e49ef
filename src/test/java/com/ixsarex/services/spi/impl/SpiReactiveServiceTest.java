/*
 * Checks the reactive connector base classes through TicketService, whose annotations supply
 * metadata, logger levels and help, with one CloseTicket action, a TicketSync synchronization and
 * one update from 1.1 to 1.2. Tests read the service's getters, then run the action and the
 * synchronization with contexts from ExecutionContextBuilder and check the StateMutators, cleanup
 * counts and errors they yield. The template test loads TemplatedService through
 * FolderClassLoader, so resource lookups for that class resolve against a temporary folder the
 * test fills. The loader's counter then shows whether every resource stream opened while zipping
 * was closed.
 */
package com.ixsarex.services.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsarex.services.spi.ActionExecutionContext;
import com.ixsarex.services.spi.ActionExecutionResult;
import com.ixsarex.services.spi.ConfigurationParameter;
import com.ixsarex.services.spi.ConnectorCategory;
import com.ixsarex.services.spi.ReactiveService;
import com.ixsarex.services.spi.ReactiveServiceAction;
import com.ixsarex.services.spi.ReactiveServiceSynchronization;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.ServiceResources;
import com.ixsarex.services.spi.SynchronizationExecutionContext;
import com.ixsarex.services.spi.annotation.ConnectorAction;
import com.ixsarex.services.spi.annotation.ConnectorService;
import com.ixsarex.services.spi.annotation.ConnectorServiceHelp;
import com.ixsarex.services.spi.annotation.LoggerConfiguration;
import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.data.StateMutator.MutationType;
import com.ixsarex.services.spi.data.impl.BasicEntityData;
import com.ixsarex.services.spi.data.impl.BasicStateMutator;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.impl.BasicEntity;
import com.ixsarex.services.spi.update.Change;
import com.ixsarex.services.spi.update.ChangeType;
import com.ixsarex.services.spi.update.NameChange;
import com.ixsarex.services.spi.update.ServiceUpdate;
import com.ixsarex.services.spi.update.ValueChange;
import com.ixsarex.services.spi.update.impl.BasicNameChange;
import com.ixsarex.services.spi.update.impl.BasicValueChange;
import com.ixsarex.services.spi.update.impl.ServiceUpdateBuilder;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.event.Level;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

class SpiReactiveServiceTest {

    /**
     * The one ticket entity shared by the connector and the expected mutators, so the two compare
     * equal.
     */
    static final Entity TICKET = new BasicEntity.Builder("ticket").build();

    static EntityData ticket(String id, String state) {
        return new BasicEntityData("ticket", Map.of("id", id, "state", state));
    }

    /** A small reactive connector, configured by its annotations. */
    @ConnectorService(name = "Tickets", version = "1.2", description = "  Ticket desk  ", categories = ConnectorCategory.WEB_SERVICES,
            supportsOnPremConnectivity = true, loggerConfiguration = {
            @LoggerConfiguration(loggerName = "tickets.http", level = Level.TRACE),
            @LoggerConfiguration(loggerClass = TicketService.class, level = Level.WARN)})
    @ConnectorServiceHelp(url = "https://help.example/tickets", description = "{{name}} help: {{url}}")
    public static class TicketService extends AbstractReactiveService {
        // Kept in a field so the tests can read the cleanup count of the same instance that
        // getActions returns.
        final CloseTicket close = new CloseTicket();

        @Override
        public List<ConfigurationParameter> getParameters() {
            return List.of();
        }

        @Override
        public List<Entity> getDefaultEntities() {
            return List.of(TICKET);
        }

        @Override
        public ReactiveServiceSynchronization getSynchronization() {
            return new TicketSync();
        }

        @Override
        public Collection<ReactiveServiceAction> getActions() {
            return List.of(close);
        }

        @Override
        public Mono<Void> validateConfiguration(Map<String, Object> configuration) {
            return Mono.empty();
        }

        @Override
        public List<ServiceUpdate> getUpdates() {
            // The rename from host to url happens only when the configuration has host, otherwise
            // the change is Change.EMPTY; the cursor gets a "v2:" prefix, so 42 becomes "v2:42".
            return List.of(new ServiceUpdateBuilder("1.1", "1.2")
                    .updateParameter(ctx -> ctx.configuration().containsKey("host") ? new BasicNameChange("host", "url") : Change.EMPTY)
                    .updateContext(ctx -> new BasicValueChange("cursor", "v2:" + ctx.context().get("cursor")))
                    .build());
        }
    }

    @ConnectorAction(name = "close", description = "Closes a ticket", helpUrl = "https://help.example/close")
    static class CloseTicket extends AbstractReactiveServiceAction<ActionExecutionContext> {
        final AtomicInteger cleanups = new AtomicInteger();

        @Override
        protected ActionExecutionContext buildContext(ActionExecutionContext executionContext) {
            return executionContext;
        }

        @Override
        protected void cleanup(ActionExecutionContext context) {
            // The tests expect one cleanup per execute, whether the data was valid or not.
            cleanups.incrementAndGet();
        }

        @Override
        protected Mono<ActionExecutionResult> validateData(ActionExecutionContext context) {
            // An empty Mono means the data is valid, and an error aborts the action with its
            // message.
            return context.parameters().containsKey("id") ? Mono.empty() : Mono.error(new ServiceException("id is required"));
        }

        @Override
        protected Flux<StateMutator> createDataUpdates(ActionExecutionContext context) {
            // called even when validateData fails (only not subscribed), so the work is deferred
            return Flux.defer(() -> Flux.just(BasicStateMutator.forUpdate(TICKET, List.of(ticket((String) context.parameters().get("id"), "closed")))));
        }
    }

    static class TicketSync extends AbstractReactiveServiceSynchronization<SynchronizationExecutionContext> {
        @Override
        protected SynchronizationExecutionContext buildContext(SynchronizationExecutionContext executionContext) {
            return executionContext;
        }

        @Override
        public Flux<StateMutator> fullSynchronization(SynchronizationExecutionContext context) {
            // A full synchronization deletes all tickets, then inserts ticket 1.
            return Flux.just(BasicStateMutator.forDeleteAll(TICKET), BasicStateMutator.forInsert(TICKET, List.of(ticket("1", "open"))));
        }

        @Override
        public Flux<StateMutator> incrementalSynchronization(SynchronizationExecutionContext context) {
            // The state carries the time the context reports, so the test can see which one it
            // was.
            return Flux.just(BasicStateMutator.forUpdateOrInsert(TICKET, List.of(ticket("3", "since " + context.getLatestSynchronizationTime()))));
        }
    }

    /** Defined by a loader that finds resources in a folder, so the test can write its template. */
    public static class TemplatedService extends TicketService {
    }

    @Test
    void reactiveConnectorTakesMetadataAndResourcesFromItsAnnotations() {
        var service = new TicketService();
        var metadata = service.getMetadata();
        assertEquals("Tickets", metadata.name());
        // Trimmed from the padded annotation text.
        assertEquals("Ticket desk", metadata.description());
        assertEquals(List.of(ConnectorCategory.WEB_SERVICES), metadata.categories());
        assertTrue(metadata.supportsOnPremConnectivity());
        // loggerName keys are kept as given, while loggerClass keys become the class name.
        assertEquals(Map.of("tickets.http", Level.TRACE, TicketService.class.getName(), Level.WARN), metadata.defaultCustomLoggerConfiguration());

        var resources = service.getResources();
        var help = (BasicCustomResource) resources.resources().get(ServiceResources.ResourceType.HELP);
        assertEquals("Tickets help: https://help.example/tickets", help.getDescription());
        assertNull(resources.template(), "no template ships with this connector");
        assertEquals("https://help.example/close", service.getActions().iterator().next().metadata().helpUrl());
    }

    @Test
    void templateIsAZipOfTheSappAndItsTranslationBundles(@TempDir Path dir) throws Exception {
        // Resources sit under the class name plus "/application/": an unversioned sapp with an
        // i18n bundle, and a sapp in a 2.5 folder.
        String base = TemplatedService.class.getName() + "/application/";
        write(dir.resolve(base + "template.sapp"), "sapp-v0");
        write(dir.resolve(base + "i18n/de.json"), "{\"hello\":\"Hallo\"}");
        write(dir.resolve(base + "2.5/template.sapp"), "sapp-v2.5");

        var loader = new FolderClassLoader(dir);
        // TemplatedService is defined by the folder loader, so its resource lookups reach that
        // loader's findResource.
        var service = (ReactiveService) loader.loadClass(TemplatedService.class.getName()).getDeclaredConstructor().newInstance();
        var resources = service.getResources();
        // The default template zips the sapp under SAPP_NAME_IN_ZIP_STREAM and each bundle under
        // its path below application/.
        assertEquals(Map.of(BasicServiceResources.SAPP_NAME_IN_ZIP_STREAM, "sapp-v0", "i18n/de.json", "{\"hello\":\"Hallo\"}"),
                unzip(resources.template(), dir.resolve("template.zip")));
        // The 2.5 folder has no i18n files, so its zip holds only the sapp.
        assertEquals(Map.of(BasicServiceResources.SAPP_NAME_IN_ZIP_STREAM, "sapp-v2.5"), unzip(resources.template(2, 5), dir.resolve("v2.5.zip")));
        // No 3.0 folder exists, so there is no template.
        assertNull(resources.template(3, 0));
        assertEquals(0, loader.openStreams.get(), "the sapp and bundle streams are closed once zipped");
    }

    @Test
    void actionYieldsItsMutatorsAndCleansUpEvenOnInvalidData() {
        var service = new TicketService();
        var action = service.getActions().iterator().next();

        // Id 7 yields one update mutator closing ticket 7, and cleanup runs once.
        var result = action.execute(new ExecutionContextBuilder().addParameter("id", "7").buildForAction()).block();
        assertEquals(List.of(BasicStateMutator.forUpdate(TICKET, List.of(ticket("7", "closed")))), result.stateMutators());
        assertEquals(1, service.close.cleanups.get());

        // Without an id validateData fails; the error surfaces on block, and cleanup still runs,
        // bringing the count to 2.
        var invalid = action.execute(new ExecutionContextBuilder().buildForAction());
        assertEquals("id is required", assertThrows(ServiceException.class, invalid::block).getMessage());
        assertEquals(2, service.close.cleanups.get());
    }

    @Test
    void synchronizationYieldsMutatorsByItsType() {
        var sync = new TicketService().getSynchronization();

        var full = sync.execute(new ExecutionContextBuilder().setSynchronizationTypeId("FULL").buildForSynchronization()).collectList().block();
        assertEquals(List.of(BasicStateMutator.forDeleteAll(TICKET), BasicStateMutator.forInsert(TICKET, List.of(ticket("1", "open")))), full);

        Instant latest = Instant.parse("2024-02-01T00:00:00Z");
        // The context holds successful times for both types, FULL 60 s before INCREMENTAL; the
        // state string shows the INCREMENTAL time.
        SynchronizationExecutionContext incremental = new ExecutionContextBuilder()
                .setSynchronizationTypeId("INCREMENTAL")
                .withSuccessfulSynchronizations(Map.of("FULL", latest.minusSeconds(60), "INCREMENTAL", latest)).buildForSynchronization();
        var upsert = sync.execute(incremental).single().block();
        assertEquals(MutationType.UPSERT, upsert.mutationType());
        assertEquals("since " + latest, upsert.data().iterator().next().values().get("state"));

        var untyped = new ExecutionContextBuilder().buildForSynchronization();
        assertFalse(untyped.isFullSynchronization(), "a context without a type id is incremental");
        assertEquals(MutationType.UPSERT, sync.execute(untyped).single().block().mutationType());

        // Built from a single function, this synchronization supports full runs only.
        var fullOnly = new ReactiveFullSynchronization(ctx -> Flux.just(BasicStateMutator.forDeleteAll(TICKET)));
        assertEquals(MutationType.DELETE, fullOnly.execute(new ExecutionContextBuilder()
                .setSynchronizationTypeId("FULL").buildForSynchronization()).single().block().mutationType());
        // An incremental context is refused with the exception as soon as execute is called,
        // before any subscription.
        assertThrows(UnsupportedOperationException.class, () -> fullOnly.execute(incremental));
    }

    @Test
    void executionContextPersistsAuthChangesThroughItsStoreAndHidesSecrets() {
        List<Map<String, Object>> persisted = new ArrayList<>();
        // Map.copyOf snapshots each persisted map, so every entry keeps the state of its moment.
        var auth = new PersistingAuthContext(Map.of("token", "old"), secrets -> persisted.add(Map.copyOf(secrets)));
        var context = new ExecutionContextBuilder().addSecret("apiKey", "s3cret").withAuthContext(auth).build();

        // Putting the value already held is not persisted.
        context.authContext().put("token", "old");
        assertTrue(persisted.isEmpty(), "an unchanged value is not persisted");
        context.authContext().put("token", "new");
        context.authContext().putAll(Map.of("refresh", "r1"));
        context.authContext().replace(Map.of("token", "new", "refresh", "r1"));
        context.authContext().remove("absent");
        context.authContext().remove("refresh");
        // Tracing the steps: put new persists {token=new}; putAll adds refresh; replace with
        // identical contents, removing an absent key and the first put of old persist nothing;
        // removing refresh persists {token=new} again.
        assertEquals(List.of(Map.of("token", "new"), Map.of("token", "new", "refresh", "r1"), Map.of("token", "new")), persisted);
        assertEquals("new", auth.get("token"));
        // toString names secret keys but hides their values.
        assertFalse(context.toString().contains("s3cret"));
        assertTrue(context.toString().contains("apiKey"));

        var plain = new ExecutionContextBuilder().build().authContext();
        plain.put("token", "t");
        assertEquals("t", plain.get("token"), "build() gives a working auth context when none was set");
    }

    @Test
    void serviceUpdatesCarryTheirSteps() {
        var update = new TicketService().getUpdates().get(0);
        assertEquals("1.1", update.fromVersion());
        assertEquals("1.2", update.toVersion());

        var context = new ExecutionContextBuilder().addConfigurationParameter("host", "h").addContextParameter("cursor", 42).build();
        // With host in the configuration, the parameter update renames host to url.
        var rename = (NameChange) update.parameterUpdates().get(0).update(context);
        assertEquals("host", rename.getId());
        assertEquals("url", rename.getNewId());
        assertEquals(ChangeType.EMPTY, update.parameterUpdates().get(0).update(new ExecutionContextBuilder().build()).getType());
        assertEquals("v2:42", ((ValueChange) update.contextUpdates().get(0).update(context)).getNewValue());

        var builder = new ServiceUpdateBuilder("1.0", "1.1");
        // As the assertion below shows, build() copies the steps, so steps added to the builder
        // later do not reach the built update.
        var built = builder.build();
        builder.updateEntityFilter(ctx -> Change.EMPTY);
        assertTrue(built.entityFilterUpdates().isEmpty(), "a built update does not change with its builder");
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** The entries of a zip stream, read through {@link ZipFile} (which needs the zip's central directory). */
    private static Map<String, String> unzip(InputStream zip, Path file) throws IOException {
        // Closing the template stream after the copy lets the open-stream counter fall back to
        // zero.
        try (zip) {
            Files.copy(zip, file);
        }
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(file.toFile())) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                entries.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** Defines {@link TemplatedService} itself, finds resources in a folder and counts the streams it opened that are not yet closed. */
    private static final class FolderClassLoader extends ClassLoader {
        private final Path dir;
        final AtomicInteger openStreams = new AtomicInteger();

        FolderClassLoader(Path dir) {
            // The test's own class loader is the parent, so every class except TemplatedService
            // comes from it.
            super(SpiReactiveServiceTest.class.getClassLoader());
            this.dir = dir;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals(TemplatedService.class.getName())) {
                return super.loadClass(name, resolve);
            }
            // The class bytes are read from the parent and defined here, so TemplatedService's
            // resource lookups come to this loader; this stream goes through the parent and is not
            // counted.
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                byte[] bytes = in.readAllBytes();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        @Override
        @SneakyThrows
        protected URL findResource(String name) {
            // Names resolve inside the folder; null tells the lookup that the resource is missing,
            // and @SneakyThrows rethrows the checked exception of toURL.
            return Files.isRegularFile(dir.resolve(name)) ? dir.resolve(name).toUri().toURL() : null;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            // The base lookup asks the parent first, then findResource.
            InputStream in = super.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            // Each stream opened is counted up here and counted down in close.
            openStreams.incrementAndGet();
            return new FilterInputStream(in) {
                @Override
                public void close() throws IOException {
                    openStreams.decrementAndGet();
                    super.close();
                }
            };
        }
    }
}
