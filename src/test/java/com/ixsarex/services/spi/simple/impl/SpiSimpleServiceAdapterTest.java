/*
 * Tests SimpleServiceAdapter, which wraps a connector written on the simple, blocking API and
 * exposes it through the reactive Mono/Flux API. DeskService declares the Contact entity, a
 * synchronization that inserts two contacts, one ImportContact action that looks a contact up in
 * the store and then updates or inserts it, and an https check on the URL; SecuredDeskService adds
 * the security annotations. RowsAccessor serves fixed rows as the platform's data store and
 * records the last filter it was given. Each test builds an execution context with
 * ExecutionContextBuilder, blocks on the result, and checks the state mutators, parameter ids or
 * validation errors.
 */
package com.ixsarex.services.spi.simple.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsarex.services.common.model.EntityBean;
import com.ixsarex.services.common.model.PrimaryKey;
import com.ixsarex.services.common.service.ConfigurationParameter;
import com.ixsarex.services.common.service.ConfigurationParameterGroup;
import com.ixsarex.services.common.service.ValidationFailedServiceException;
import com.ixsarex.services.common.test.ServiceChecks;
import com.ixsarex.services.spi.ActionExecutionResult;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.auth.EmptyRequestAuthentication;
import com.ixsarex.services.spi.auth.EmptyResult;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.annotations.SecurityParam;
import com.ixsarex.services.spi.auth.annotations.ServiceSecurity;
import com.ixsarex.services.spi.auth.annotations.WithServiceSecurity;
import com.ixsarex.services.spi.auth.annotations.WithUserSecurity;
import com.ixsarex.services.spi.data.DataAccessor;
import com.ixsarex.services.spi.data.DataFilter;
import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.data.StateMutator.MutationType;
import com.ixsarex.services.spi.data.impl.BasicEntityData;
import com.ixsarex.services.spi.data.type.BaseDataType;
import com.ixsarex.services.spi.impl.ExecutionContextBuilder;
import com.ixsarex.services.spi.simple.SimpleActionContext;
import com.ixsarex.services.spi.simple.SimpleSynchronizationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

class SpiSimpleServiceAdapterTest {

    @EntityBean("contact")
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Contact {
        @PrimaryKey
        private String id;
        private String email;
    }

    /**
     * The adapter lists url and timeout under their plain ids. Timeout belongs to the "advanced"
     * group that this class declares.
     */
    @Getter
    @Setter
    @ConfigurationParameterGroup(id = "advanced", name = "Advanced")
    public static class DeskConfig {
        @ConfigurationParameter(id = "url", name = "URL", dataType = BaseDataType.STRING, mandatory = true)
        private String url;
        @ConfigurationParameter(id = "timeout", name = "Timeout", dataType = BaseDataType.INTEGER, group = "advanced")
        private Integer timeout;
    }

    /**
     * Bound from the action parameter "email" that the tests add with addParameter.
     */
    @Getter
    @Setter
    public static class ImportParameters {
        @ConfigurationParameter(id = "email", name = "E-mail", dataType = BaseDataType.STRING, mandatory = true)
        private String email;
    }

    /** A small connector on the simple API: one entity, a full synchronization and an action that queries the store. */
    static class DeskService extends SimpleAbstractService<DeskConfig> {
        DeskService() {
            // The arguments are the service name, its version, the configuration class and the
            // entity classes.
            super("Desk", "1.0", DeskConfig.class, Contact.class);
        }

        @Override
        public void synchronize(SimpleSynchronizationContext<DeskConfig> context) {
            // A URL containing "down" lets a test make the synchronization fail through
            // configuration alone.
            if (context.configuration().getUrl().contains("down")) {
                throw new ServiceException("desk is down");
            }
            // Both contacts go in one insert call. The full synchronization therefore yields a
            // single INSERT mutator holding two rows, after the DELETE.
            context.store().insert(List.of(new Contact("1", "a@x"), new Contact("2", "b@x")));
        }

        @Override
        public Collection<com.ixsarex.services.spi.simple.SimpleAction<DeskConfig, ?>> getActions() {
            // Only one action exists, so the test takes the first one from the iterator.
            return List.of(new ImportContact(this));
        }

        @Override
        public void validateConfiguration(DeskConfig configuration) {
            // The first and third tests check the message of this exception.
            if (!configuration.getUrl().startsWith("https://")) {
                throw new ServiceException("url must use https");
            }
        }
    }

    static class ImportContact extends SimpleAbstractAction<DeskConfig, ImportParameters> {
        ImportContact(SimpleAbstractService<DeskConfig> service) {
            // "import" is the action id.
            super(service, "import", ImportParameters.class);
        }

        @Override
        public ActionExecutionResult execute(SimpleActionContext<DeskConfig, ImportParameters> context) {
            var email = context.parameters().getEmail();
            // A query with one condition on email. The accessor sees a filter with limit 1, as
            // checked in the first test, so getFirst asks the store for one row only.
            var existing = context.store().query(Contact.class).filter().addCondition("email", email).getFirst();
            if (existing.isPresent()) {
                // Updating the found row yields an UPDATE mutator with that row's values.
                // Otherwise a contact with id "new" is inserted.
                context.store().update(existing.get());
            } else {
                context.store().insert(new Contact("new", email));
            }
            // The result carries the mutators the store recorded during this execution, which the
            // test reads as stateMutators().
            return ActionExecutionResult.executed(context.getStoredMutators());
        }
    }

    /**
     * Its configuration class is ApiKeyConfig. On the secured service, the adapter lists that
     * class's parameters once with the "service__" prefix and once with the "user__" prefix.
     */
    static class ApiKeySecurity extends ServiceSecurity<ApiKeyConfig, EmptyResult> {
        public ApiKeySecurity() {
            super(ApiKeyConfig.class, EmptyResult.class);
        }

        @Override
        public RequestAuthentication<EmptyResult> createAuthentication() {
            return new EmptyRequestAuthentication();
        }
    }

    @Getter
    @Setter
    public static class ApiKeyConfig {
        @ConfigurationParameter(id = "apiKey", name = "API key", dataType = BaseDataType.STRING, mandatory = true)
        private String apiKey;
        @ConfigurationParameter(id = "region", name = "Region", dataType = BaseDataType.STRING, mandatory = true)
        private String region;
    }

    @WithServiceSecurity(value = ApiKeySecurity.class, parameters = @SecurityParam(paramId = "region", value = "eu"))
    @WithUserSecurity(ApiKeySecurity.class)
    static class SecuredDeskService extends DeskService {
    }

    /** Rows of the platform's store, filtered by EQ conditions (all this connector sends) and the limit. */
    static final class RowsAccessor implements DataAccessor {
        final List<EntityData> rows;
        DataFilter lastFilter;

        RowsAccessor(EntityData... rows) {
            this.rows = List.of(rows);
        }

        @Override
        public Mono<EntityData> getEntityDataById(String entityName, Object id) {
            return Mono.empty();
        }

        @Override
        public Flux<EntityData> getEntityData(DataFilter dataFilter) {
            // Kept so that a test can check the limit the adapter asked for.
            lastFilter = dataFilter;
            // A row matches when its entity name matches and every condition equals the row's
            // value. With no conditions, all rows of that entity match; a field missing from the
            // row reads as null and only matches a null value.
            var matching = Flux.fromIterable(rows).filter(row -> row.name().equals(dataFilter.entity())
                    && dataFilter.conditions().stream().allMatch(c -> Objects.equals(row.values().get(c.field()), c.value())));
            // A limit of 0 or less means no limit; e.g. a limit of 1 takes the first matching row.
            return dataFilter.limit() > 0 ? matching.take(dataFilter.limit()) : matching;
        }
    }

    /**
     * Immutable; a test that adds entries copies it into a HashMap first.
     */
    private static final Map<String, Object> CONFIGURATION = Map.of("url", "https://desk.example");

    @Test
    void simpleConnectorRunsThroughTheReactiveApi() {
        var adapter = new SimpleServiceAdapter<>(new DeskService());
        assertEquals("contact", adapter.getDefaultEntities().get(0).name());
        ServiceChecks.testServiceParameterGrouping(adapter);

        // FULL synchronization against an empty store; the mutators are collected into a list by
        // blocking.
        var full = adapter.getSynchronization().execute(new ExecutionContextBuilder().withConfiguration(CONFIGURATION)
                .setSynchronizationTypeId("FULL").withDataAccessor(new RowsAccessor()).buildForSynchronization()).collectList().block();
        // Exactly two mutators in this order: the delete must come before the insert.
        assertEquals(List.of(MutationType.DELETE, MutationType.INSERT), full.stream().map(StateMutator::mutationType).collect(Collectors.toList()));
        // The DELETE carries no rows.
        assertTrue(full.get(0).data().isEmpty(), "a full synchronization first deletes all rows of each entity");
        assertEquals(List.of(Map.of("id", "1", "email", "a@x"), Map.of("id", "2", "email", "b@x")),
                full.get(1).data().stream().map(EntityData::values).collect(Collectors.toList()));

        var action = adapter.getActions().iterator().next();
        // The store already holds the contact with email b@x, so the first action call finds it.
        var store = new RowsAccessor(new BasicEntityData("contact", Map.of("id", "2", "email", "b@x")));
        var known = action.execute(new ExecutionContextBuilder().withConfiguration(CONFIGURATION)
                .addParameter("email", "b@x").withDataAccessor(store).buildForAction()).block().stateMutators();
        assertEquals(1, store.lastFilter.limit());
        assertEquals(MutationType.UPDATE, known.get(0).mutationType());
        assertEquals(Map.of("id", "2", "email", "b@x"), known.get(0).data().iterator().next().values());
        // c@x is not in the store, so this call takes the insert branch.
        var unknown = action.execute(new ExecutionContextBuilder().withConfiguration(CONFIGURATION)
                .addParameter("email", "c@x").withDataAccessor(store).buildForAction()).block().stateMutators();
        assertEquals(MutationType.INSERT, unknown.get(0).mutationType());

        // An https URL passes; block() returns without throwing.
        adapter.validateConfiguration(CONFIGURATION).block();
    }

    @Test
    void onlyAFullSynchronizationDeletesAllAndErrorsReachTheCaller() {
        var adapter = new SimpleServiceAdapter<>(new DeskService());
        // single() fails if the Flux emits more than one mutator, so this also proves that no
        // DELETE comes before the INSERT.
        var incremental = adapter.getSynchronization().execute(new ExecutionContextBuilder().withConfiguration(CONFIGURATION)
                .setSynchronizationTypeId("INCREMENTAL").buildForSynchronization()).single().block();
        assertEquals(MutationType.INSERT, incremental.mutationType(), "only a full synchronization deletes all first");

        var failing = adapter.getSynchronization().execute(new ExecutionContextBuilder()
                .withConfiguration(Map.of("url", "https://down.example")).setSynchronizationTypeId("FULL").buildForSynchronization());
        // Only blockLast sits inside assertThrows, so execute itself must not throw. The failure
        // must arrive as an error signal of the Flux, and blockLast must rethrow it with its
        // message.
        assertEquals("desk is down", assertThrows(ServiceException.class, failing::blockLast).getMessage());
    }

    @Test
    void configurationValidationChecksTheServiceAndItsDeclaredSecurity() {
        var plain = new SimpleServiceAdapter<>(new DeskService());
        // The service's own ServiceException reaches the caller unchanged when the Mono is
        // blocked.
        assertEquals("url must use https",
                assertThrows(ServiceException.class, () -> plain.validateConfiguration(Map.of("url", "http://desk")).block()).getMessage());

        var secured = new SimpleServiceAdapter<>(new SecuredDeskService());
        // Six ids: ApiKeyConfig's two parameters under each of the two security prefixes, plus the
        // service's own url and timeout without a prefix.
        assertEquals(Set.of("service__apiKey", "service__region", "user__apiKey", "user__region", "url", "timeout"),
                secured.getParameters().stream().map(p -> p.getId()).collect(Collectors.toSet()));

        // Mutable, so entries can be added, nulled and removed below.
        Map<String, Object> configuration = new HashMap<>(CONFIGURATION);
        configuration.put("service__apiKey", "k1");
        configuration.put("user__apiKey", "k2");
        configuration.put("user__region", "us");
        // service__region is absent and comes from the "eu" given in the annotation; the user's
        // region is "us".
        secured.validateConfiguration(configuration).block();

        configuration.put("service__apiKey", null);
        // A null value counts as missing. The error map is keyed by the parameter id without its
        // prefix.
        assertEquals(Map.of("apiKey", "Value missing for mandatory parameter"),
                assertThrows(ValidationFailedServiceException.class, () -> secured.validateConfiguration(configuration).block()).getParameterErrorMap());

        configuration.put("service__apiKey", "k1");
        // The service key is set again and the user region removed, so the only failure is the
        // missing user region.
        configuration.remove("user__region");
        assertTrue(assertThrows(ValidationFailedServiceException.class, () -> secured.validateConfiguration(configuration).block())
                .getParameterErrorMap().containsKey("region"), "the user's region has no default");
    }
}
