/*
 * Checks the ServiceChecks and MutatorChecks helpers against a small connector and two entity
 * beans. ShopService exposes public fields that each case changes to break a single check.
 * loadAsPackaged defines the service class in a child class loader that also serves a
 * META-INF/services entry naming it. The second test builds delete-all, insert and update mutators
 * through EntityModelHandler and runs MutatorDataValidator and AdditionalMutatorChecks on them,
 * expecting both passes and assertion failures.
 */
package com.ixsarex.services.common.test;

import static com.ixsarex.services.spi.data.StateMutator.MutationType.INSERT;
import static com.ixsarex.services.spi.data.StateMutator.MutationType.UPDATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixsarex.services.common.model.EntityBean;
import com.ixsarex.services.common.model.EntityModelHandler;
import com.ixsarex.services.common.model.EntityReference;
import com.ixsarex.services.common.model.PrimaryKey;
import com.ixsarex.services.common.test.matchers.AttributesMatcher;
import com.ixsarex.services.common.test.matchers.BasicStateMutatorsMatcher;
import com.ixsarex.services.common.test.model.SappModelTranslation;
import com.ixsarex.services.common.utils.JsonUtil;
import com.ixsarex.services.spi.ConfigurationParameter;
import com.ixsarex.services.spi.ReactiveService;
import com.ixsarex.services.spi.ReactiveServiceAction;
import com.ixsarex.services.spi.ReactiveServiceSynchronization;
import com.ixsarex.services.spi.ServiceResources;
import com.ixsarex.services.spi.annotation.ConnectorService;
import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.data.type.BaseDataType;
import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.impl.AbstractReactiveService;
import com.ixsarex.services.spi.impl.ConfigurationParameterBuilder;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.impl.BasicAttribute;
import com.ixsarex.services.spi.model.impl.BasicEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.Setter;
import org.junit.jupiter.api.Test;
import org.opentest4j.AssertionFailedError;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

class ServiceChecksTest {

    @Getter @Setter
    @EntityBean
    public static class Order {
        @PrimaryKey
        private Integer id;
        private String status;
        private Integer customerId;
    }

    @Getter @Setter
    @EntityBean
    public static class OrderNote {
        @PrimaryKey
        private Integer id;
        @EntityReference(entityName = "order", attributeName = "id", referenceGroup = "note_order")
        private Integer orderId;
        @EntityReference(entityName = "order", attributeName = "status", referenceGroup = "note_order")
        private String orderStatus;
    }

    /** A small connector; its fields break one thing at a time. */
    @ConnectorService(name = "Shop", version = "1.2")
    public static class ShopService extends AbstractReactiveService implements ServiceResources {
        /**
         * Group assigned to the url parameter. Setting it to a group the service does not define
         * makes the grouping check fail.
         */
        public String parameterGroup = "_default";
        /**
         * By default only the Order entity; cases replace this list to add OrderNote or an entity
         * without a key.
         */
        public List<Entity> entities = new EntityModelHandler(Order.class).getAllEntities();
        /**
         * Written into i18n/en.json by template(). Changing it breaks the match with the stored
         * translation checksum.
         */
        public Map<String, String> englishTexts = Map.of("title", "Shop");

        @Override
        public List<ConfigurationParameter> getParameters() {
            return List.of(new ConfigurationParameterBuilder("url", "URL", BaseDataType.STRING, true).setGroup(parameterGroup).build());
        }

        @Override
        public List<? extends Entity> getDefaultEntities() {
            return entities;
        }

        @Override
        public ReactiveServiceSynchronization getSynchronization() {
            // No synchronization; the basic checks below pass with null here.
            return null;
        }

        @Override
        public Collection<ReactiveServiceAction> getActions() {
            return List.of();
        }

        @Override
        public Mono<Void> validateConfiguration(Map<String, Object> configuration) {
            return Mono.empty();
        }

        @Override
        public ServiceResources getResources() {
            // The service serves as its own resources, so the checks read the zip that template()
            // builds.
            return this;
        }

        @Override
        public InputStream template() {
            String checksum = new SappModelTranslation("shop", Map.of("title", "Shop")).checksum();
            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("file.sapp"));
                zip.write(JsonUtil.objectMapper().writeValueAsBytes(Map.of("translationChecksum", checksum)));
                zip.putNextEntry(new ZipEntry("i18n/en.json"));
                zip.write(JsonUtil.objectMapper().writeValueAsBytes(Map.of("shop", englishTexts)));
                zip.finish();
                return new ByteArrayInputStream(bytes.toByteArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The requested version is ignored; every version gets the same template.
         */
        public InputStream template(int major, int minor) {
            return template();
        }

        public Map<ResourceType, CustomResource> resources() {
            return Map.of();
        }

        public InputStream resource(String path) {
            return null;
        }

        public InputStream resource(ResourceType resourceType) {
            return null;
        }
    }

    /** Loads the connector as its own jar would: its class beside its META-INF/services file. */
    private static ReactiveService loadAsPackaged(Class<?> type) throws Exception {
        // Reads the compiled bytes of the nested class; getName already contains the $, so only
        // the dots are turned into slashes.
        byte[] classBytes = type.getClassLoader().getResourceAsStream(type.getName().replace('.', '/') + ".class").readAllBytes();
        // Every other class is delegated to the parent. ReactiveService and the rest of the API
        // therefore come from the test's own loader, which lets the cast below succeed.
        ClassLoader loader = new ClassLoader(type.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(type.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Under the loading lock, an already defined class is reused, because a second
                // defineClass for the same name would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : defineClass(name, classBytes, 0, classBytes.length);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                // The services entry holds the class name, which is the ServiceLoader format of
                // one class name per line.
                return name.equals("META-INF/services/" + ReactiveService.class.getName())
                        ? new ByteArrayInputStream(type.getName().getBytes(StandardCharsets.UTF_8))
                        : super.getResourceAsStream(name);
            }
        };
        // The result is a ShopService defined by the child loader, not the test's own ShopService
        // class.
        return (ReactiveService) loader.loadClass(type.getName()).getDeclaredConstructor().newInstance();
    }

    @Test
    void serviceChecksPassOnASoundConnectorAndFailOnABrokenOne() throws Exception {
        // All basic checks pass on the connector when it is loaded with its services entry.
        ServiceChecks.performAllBasicServiceChecks(loadAsPackaged(ShopService.class));
        ServiceChecks.testServiceEntities(new EntityModelHandler(Order.class));
        ShopService composite = new ShopService();
        // Adding OrderNote exercises the check on entities with a two-column reference.
        composite.entities = new EntityModelHandler(Order.class, OrderNote.class).getAllEntities();
        ServiceChecks.testServiceEntities(composite);

        // A ShopService created normally has no services entry on its loader, so the META-INF
        // check fails.
        assertThrows(AssertionFailedError.class, () -> ServiceChecks.testServiceMetaInf(new ShopService()), "no service file");
        ShopService badGroup = new ShopService();
        badGroup.parameterGroup = "nowhere";
        assertThrows(AssertionFailedError.class, () -> ServiceChecks.testServiceParameterGrouping(badGroup));
        ShopService changedTexts = new ShopService();
        changedTexts.englishTexts = Map.of("title", "Shop", "subtitle", "Buy");
        assertThrows(AssertionFailedError.class, () -> ServiceChecks.testServiceLocalization(changedTexts));
        ShopService noKey = new ShopService();
        // An entity with no primary key makes the entity test throw IllegalStateException rather
        // than fail an assertion.
        noKey.entities = List.of(new BasicEntity("log", "", List.of(BasicAttribute.attribute("line", TypeMetadata.text(10)))));
        assertThrows(IllegalStateException.class, () -> ServiceChecks.testServiceEntities(noKey));
    }

    /**
     * Every order gets customerId 7, so a search on customer_id matches more than one row.
     */
    private static Order order(int id, String status) {
        Order order = new Order();
        order.setId(id);
        order.setStatus(status);
        order.setCustomerId(7);
        return order;
    }

    @Test
    void mutatorChecksFindAndValidateTheDataOfMutators() {
        EntityModelHandler model = new EntityModelHandler(Order.class);
        // concat keeps the order: the delete-all mutators first, then one insert carrying orders 1
        // and 2, then one update for order 3. block() collects them synchronously.
        List<StateMutator> mutators = Flux.concat(model.getDeleteAllMutators(),
                model.getInsertMutator(Order.class, List.of(order(1, "open"), order(2, "paid"))),
                model.getUpdateMutator(Order.class, order(3, "sent"))).collectList().block();
        Entity orders = model.getEntity(Order.class);
        // Takes the first INSERT mutator for the orders entity; its data holds the rows for orders
        // 1 and 2.
        List<EntityData> orderRows = List.copyOf(MutatorChecks.checkMutatorsExist(mutators, INSERT, orders).get(0).data());

        MutatorChecks.checkInsertMutatorExistAndValidateData(mutators,
                new MutatorDataValidator(orders).addEqualsCheck("status", "paid").addNotNullCheck("id"));
        // Order 1 has exactly the three attributes id, status and customer_id, so the count check
        // passes on that row.
        new MutatorDataValidator(orders).addEqualsCheck("id", 1).addEqualsCheck("status", "open").addEqualsCheck("customer_id", 7)
                .addAttributeAndValueCountMustMatchCheck().validateAnyMatches(orderRows);
        // The update carries only order 3, so asking for id 1 among the updates fails.
        assertThrows(AssertionError.class, () -> MutatorChecks.checkUpdateMutatorExistAndValidateData(mutators,
                new MutatorDataValidator(orders).addEqualsCheck("id", 1)), "order 1 was not updated");
        // Order 2's status is "paid", so not every row matches "open".
        assertThrows(AssertionFailedError.class, () -> new MutatorDataValidator(orders).addEqualsCheck("status", "open")
                .validateAllMatch(orderRows));
        // With no other checks, every attribute counts as remaining. Both rows have non-null
        // values, so no row matches.
        assertThrows(AssertionError.class, () -> new MutatorDataValidator(orders).addIsNullCheckForRemainingAttributes()
                .validateAnyMatches(orderRows));

        AdditionalMutatorChecks checks = new AdditionalMutatorChecks(model, mutators);
        BasicStateMutatorsMatcher inserts = new BasicStateMutatorsMatcher().matchType(INSERT);
        checks.assertAllDeleteMutatorsExist();
        // One insert mutator, even though it carries two rows.
        checks.assertMutatorsCount(Order.class, inserts, 1);
        // Across inserts and updates, ids 1 and 3 select two data rows.
        checks.assertMutatorsDataCount(new BasicStateMutatorsMatcher().matchType(INSERT, UPDATE), new AttributesMatcher("id", 1, 3), 2);
        assertEquals(2, checks.findEntity(Order.class, inserts, new AttributesMatcher("status", "paid")).getId());
        checks.assertEntityData(Order.class, inserts, new AttributesMatcher("id", 2), order(2, "paid"));

        assertThrows(AssertionFailedError.class, () -> checks.assertEntityData(Order.class, inserts, new AttributesMatcher("id", 2), order(2, "open")));
        // Both inserted orders have customer_id 7, so findEntity refuses to pick one.
        assertThrows(AssertionFailedError.class, () -> checks.findEntity(Order.class, inserts, new AttributesMatcher("customer_id", 7)),
                "more than one row matches");
        // subList(1, 3) drops the first mutator, the delete-all one, and keeps only the insert and
        // the update.
        assertThrows(AssertionFailedError.class, () -> new AdditionalMutatorChecks(model, mutators.subList(1, 3)).assertAllDeleteMutatorsExist());
    }
}
