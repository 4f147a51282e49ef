/*
 * Tests EntityModelHandler and related handlers on annotated beans declared here. It checks entity
 * metadata built from annotations, conversion to and from EntityData, source maps and DTOs, and
 * the insert, update and delete mutators. It also checks entity filtering by request type, refusal
 * of misuse, custom attributes carried in customProperties, and static list entities built from
 * text.
 */
package com.ixsarex.services.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsarex.services.common.model.custom.CustomEntityModelHandler;
import com.ixsarex.services.common.model.custom.Customizable;
import com.ixsarex.services.common.model.staticlist.IntegerStaticListEntity;
import com.ixsarex.services.common.model.staticlist.StaticEntityHandler;
import com.ixsarex.services.common.model.staticlist.StaticListEntity;
import com.ixsarex.services.common.model.staticlist.StringStaticListEntity;
import com.ixsarex.services.common.service.GetEntitiesContextHandler;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.data.EntityData;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.data.StateMutator.MutationType;
import com.ixsarex.services.spi.data.type.BaseDataType;
import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.impl.ExecutionContextBuilder;
import com.ixsarex.services.spi.impl.GetEntitiesRequestType;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.EntityLoadingType;
import com.ixsarex.services.spi.model.impl.BasicAttribute;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.junit.jupiter.api.Test;

class EntityModelHandlerTest {

    @Getter @Setter
    @EntityBean(value = "customer", displayName = "Clients", description = "People who buy")
    public static class Customer {
        @PrimaryKey
        @SourceAttribute(name = "cust_id", converter = AttributeConversions.StringToInt.class)
        private Integer id;
        @Indexed
        @EntityAttribute(value = "full_name", displayName = "Full name", mandatory = false, preselected = false)
        @DataType(dataType = BaseDataType.STRING, size = 80)
        @SourceAttribute(converter = Upper.class, includeContext = true)
        private String name;
        /**
         * This field has no source annotation, so it stays null when converting from source data.
         */
        private BigDecimal balance;
        @SourceAttribute(converter = AttributeConversions.StringISODatetimeToSqlDate.class)
        private Date createdAt;
        /**
         * The reference targets country.code, so checkReferenceIntegrity needs Country to be
         * registered as well.
         */
        @EntityReference(entityName = "country", attributeName = "code")
        private String countryCode;
        @Ignore
        private Object scratch;
    }

    @Getter @Setter
    @EntityBean(mandatory = false, loadingType = EntityLoadingType.PUSH)
    public static class Country {
        @PrimaryKey
        private String code;
    }

    @Getter @Setter
    @EntityBean(loadingType = EntityLoadingType.PUSH)
    public static class Ticket implements Customizable {
        @PrimaryKey
        private Integer id;
        private String name;
        @Ignore
        private Map<String, Object> customProperties;
    }

    /**
     * The handler reads the cust_id value through this getter, which returns "7".
     */
    public static class CustomerDto {
        public String getCust_id() {
            return "7";
        }
    }

    /** A converter that reads the conversion context (includeContext = true). */
    public static class Upper implements Function<AttributeWrapper<Prefix, String>, String> {
        @Override
        public String apply(AttributeWrapper<Prefix, String> wrapper) {
            // Prepends the context's prefix to the upper-cased source value, so "ann" becomes "Mx
            // ANN".
            return wrapper.getConversionContext().prefix + wrapper.getSourceAttribute().toUpperCase();
        }
    }

    static class Prefix implements ConversionContext {
        final String prefix = "Mx ";
    }

    /**
     * Both beans are registered, so the Customer reference to country resolves.
     */
    private final EntityModelHandler handler = new EntityModelHandler(Customer.class, Country.class);

    private static Customer customer(int id, String name) {
        Customer c = new Customer();
        c.setId(id);
        c.setName(name);
        c.setBalance(new BigDecimal("12.50"));
        c.setCountryCode("CZ");
        return c;
    }

    @Test
    void entityModelFromAnnotatedBeansGivesMetadataDataAndMutators() {
        Entity entity = handler.getEntity(Customer.class);
        assertEquals("Clients", entity.displayName());
        assertEquals("People who buy", entity.description());
        Map<String, Attribute> attributes = entity.attributes().stream()
                .collect(Collectors.toMap(Attribute::name, Function.identity()));
        // The names are sorted because the map's key order is not fixed.
        assertEquals(List.of("balance", "country_code", "created_at", "full_name", "id"),
                attributes.keySet().stream().sorted().collect(Collectors.toList()));
        assertTrue(attributes.get("id").isPrimaryKey());
        Attribute name = attributes.get("full_name");
        assertEquals(80, name.type().getTextSize());
        assertEquals("Full name", name.displayName());
        assertTrue(name.isIndexed());
        assertFalse(name.isMandatory() || name.isPreselected());
        assertTrue(attributes.get("balance").isMandatory() && attributes.get("balance").isPreselected());
        // A Date field maps to the DATETIME base type.
        assertEquals(BaseDataType.DATETIME, attributes.get("created_at").type().getBaseType());
        assertEquals("code", attributes.get("country_code").references().targetEntityAttribute());
        handler.checkReferenceIntegrity();

        StateMutator insert = handler.getInsertMutator(Customer.class, List.of(customer(1, "Ann"), customer(2, "Bob"))).block();
        assertEquals(MutationType.INSERT, insert.mutationType());
        EntityData first = insert.data().iterator().next();
        assertEquals("customer", first.name());
        // The null created_at is absent from the values, and the ignored field never appears.
        assertEquals(Map.of("id", 1, "full_name", "Ann", "balance", new BigDecimal("12.50"), "country_code", "CZ"), first.values());
        // Converting the data back restores the bean's fields.
        assertEquals("CZ", handler.convertToEntity(Customer.class, first).getCountryCode());

        assertEquals(MutationType.UPDATE, handler.getUpdateMutator(Customer.class, customer(3, "Cy")).block().mutationType());
        // A delete mutator given no items carries no data.
        assertTrue(handler.getDeleteMutator(Customer.class).block().data().isEmpty());
    }

    @Test
    void requestedEntitiesFollowTheRequestType() {
        Entity customer = handler.getEntity(Customer.class);
        // A LIST request returns summary entities with names, descriptions and loading type, but
        // no attributes or service data.
        List<Entity> list = handler.getRequestedEntities(new ExecutionContextBuilder()
                .withParameters(GetEntitiesContextHandler.createGetEntitiesParameters(GetEntitiesRequestType.LIST)).build());
        Entity listed = list.stream().filter(e -> e.name().equals("customer")).findFirst().get();
        assertEquals("People who buy", listed.description());
        assertEquals("Clients", listed.displayName());
        assertNull(listed.serviceData());
        assertTrue(listed.attributes().isEmpty());
        assertEquals(EntityLoadingType.PUSH, list.stream().filter(e -> e.name().equals("country")).findFirst().get().loadingType());

        List<Entity> detail = handler.getRequestedEntities(new ExecutionContextBuilder().addEntity(customer)
                .withParameters(GetEntitiesContextHandler.createGetEntitiesParameters(GetEntitiesRequestType.DETAIL)).build());
        // Customer is mandatory by default and also requested, while Country is neither, so only
        // Customer is returned.
        assertEquals(List.of(customer), detail, "a non-mandatory entity is left out unless requested");
    }

    @Test
    void sourceDataIsConvertedThroughSourceAttributes() {
        // The unknown key is ignored, and name is read under its field name because its annotation
        // sets no source name.
        Map<String, Object> source = Map.of("cust_id", "42", "name", "ann", "createdAt", "2024-01-02T03:04:05Z", "unknown", "-");
        Customer c = handler.convertToEntity(Customer.class, source, new Prefix());
        assertEquals(42, c.getId());
        assertEquals("Mx ANN", c.getName());
        assertEquals(Date.class, c.getCreatedAt().getClass(), "a java.sql.Date is turned into a java.util.Date");
        // The trailing Z makes the ISO text a UTC instant, and this value is that instant in epoch
        // milliseconds.
        assertEquals(1704164645000L, c.getCreatedAt().getTime());
        assertNull(c.getBalance(), "fields without @SourceAttribute are not read from the source");

        // The same conversion also reads from a plain object through its getters.
        assertEquals(7, handler.convertToEntity(Customer.class, new CustomerDto()).getId());

        // "x7" cannot be parsed as an int; NumberFormatException is an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> handler.convertToEntity(Customer.class, Map.of("cust_id", "x7")));
    }

    @Test
    void misuseIsRefused() {
        // Ticket is not one of this handler's beans.
        assertThrows(ServiceException.class, () -> handler.getEntityMetadata(Ticket.class));
        Country country = new Country();
        country.setCode("CZ");
        // One mutator may not mix items of different entity types.
        assertThrows(ServiceException.class, () -> handler.getMutator(MutationType.INSERT, List.of(customer(1, "a"), country)));
        // An empty item list gives an empty Mono rather than a mutator with no data.
        assertTrue(handler.getMutator(MutationType.INSERT, List.of()).blockOptional().isEmpty());
        // Without Country registered, the reference from Customer cannot be resolved.
        assertThrows(IllegalStateException.class, () -> new EntityModelHandler(Customer.class).checkReferenceIntegrity());
    }

    @Test
    void customAttributesTravelThroughCustomProperties() {
        CustomEntityModelHandler custom = new CustomEntityModelHandler(Ticket.class);
        // Custom attribute names come from their display names: "Due Date" becomes due_date, and
        // "Name" clashes with the existing field name and becomes name_1.
        custom.registerCustomAttributes(Ticket.class, List.of(
                new BasicAttribute.Builder("Due Date", TypeMetadata.dateTime()).setServiceData("cf_1").build(),
                new BasicAttribute.Builder("Name", TypeMetadata.text(50)).setServiceData("cf_2").build()));
        List<String> names = custom.getEntity(Ticket.class).attributes().stream().map(Attribute::name).collect(Collectors.toList());
        assertEquals(List.of("id", "name", "due_date", "name_1"), names, "a clash with an existing name gets a suffix");
        assertEquals(EntityLoadingType.PUSH, custom.getEntity(Ticket.class).loadingType());

        Ticket ticket = new Ticket();
        ticket.setId(5);
        ticket.setName("Broken printer");
        // Custom values are keyed by the attributes' display names.
        ticket.setCustomProperties(Map.of("Name", "Printer", "Due Date", new Date(0)));
        EntityData data = custom.convertToEntityData(Ticket.class, List.of(ticket)).get(0);
        // In the entity data, the same values are keyed by the generated attribute names.
        assertEquals(Map.of("id", 5, "name", "Broken printer", "name_1", "Printer", "due_date", new Date(0)), data.values());
        Ticket back = custom.convertToEntity(Ticket.class, data);
        assertEquals("Broken printer", back.getName());
        assertEquals(Map.of("Name", "Printer", "Due Date", new Date(0)), back.getCustomProperties());

        // An attribute without service data is refused.
        assertThrows(IllegalArgumentException.class, () -> custom.registerCustomAttributes(Ticket.class,
                List.of(BasicAttribute.attribute("x", TypeMetadata.integer()))), "service data is required");
    }

    @Test
    void staticListsGiveEntitiesAndTheirRows() {
        IntegerStaticListEntity status = new IntegerStaticListEntity("status");
        // Lines are split on "\n" and fields on ";", and the " Open" text is trimmed. "bad;Line"
        // has a key that is not an integer, and "3" has no name, so neither is added.
        status.addValuesFromText("\n", ";", "1; Open\n2;Closed\nbad;Line\n3");
        StringStaticListEntity priority = new StringStaticListEntity("priority");
        priority.addValue("H", "High");
        StaticEntityHandler statics = new StaticEntityHandler(status, priority);

        assertEquals("Closed", status.getNameFromId(2));
        assertNull(status.getNameFromId(3), "lines that do not parse are skipped");
        Entity statusEntity = statics.getByName("status").getEntityDefinition();
        // The key attribute comes first and is the primary key.
        assertTrue(statusEntity.attributes().get(0).isPrimaryKey());

        List<StateMutator> inserts = statics.getInsertMutators().collectList().block();
        // The insert data holds rows of id and name, and the row for id 1 has the trimmed name.
        assertEquals(Map.of("id", 1, "name", "Open"), inserts.get(0).data().stream()
                .filter(d -> d.values().get("id").equals(1)).findFirst().get().values());
        // There is one delete-all mutator per static entity, each with empty data, hence 2.
        assertEquals(2, statics.getDeleteAllMutators().filter(m -> m.data().isEmpty()).count().block());

        // An anonymous subclass supplies its own key and label attributes, and its text parsing
        // returns the key unchanged.
        StaticListEntity<String> country = new StaticListEntity<>("country",
                BasicAttribute.attribute("code", TypeMetadata.text(2)), BasicAttribute.attribute("label", TypeMetadata.text(64))) {
            @Override
            public String parseKeyFromText(String text) {
                return text;
            }
        };
        country.addValue("CZ", "Czechia");
        // Row values are keyed by the attribute names given to the constructor.
        assertEquals(List.of(Map.of("code", "CZ", "label", "Czechia")),
                country.createEntityData().stream().map(EntityData::values).collect(Collectors.toList()));
    }
}
