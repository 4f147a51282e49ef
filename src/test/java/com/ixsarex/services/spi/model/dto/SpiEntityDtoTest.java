/*
 * Builds one sample invoice entity and checks the DTO copies made from it. The entity copy is
 * written to JSON with Jackson, and the tree of that JSON must carry the source values under the
 * expected field names. Reading the JSON back must give an equal object that writes the same text
 * and keeps each attribute's type. The second test checks that elements of copied attribute and
 * filter-settings lists can be changed through their setters, and that a new settings DTO starts
 * with an empty load-filter list.
 */
package com.ixsarex.services.spi.model.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsarex.services.spi.data.type.BitSize;
import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.model.Attribute;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.model.EntityLoadingType;
import com.ixsarex.services.spi.model.impl.BasicAttribute;
import com.ixsarex.services.spi.model.impl.BasicEntity;
import com.ixsarex.services.spi.model.impl.BasicEntityFilterSettings;
import com.ixsarex.services.spi.model.impl.BasicLoadFilter;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SpiEntityDtoTest {

    /**
     * Shared by both tests. The order of the attributes matters, because the first test reads them
     * by position: 1 is amount, 2 is lines, 3 is customer_id.
     */
    private static final Entity INVOICE = new BasicEntity.Builder("invoice", "Issued invoices")
            .setDisplayName("Invoices")
            .setServiceData("/v1/invoices")
            .setLoadingType(EntityLoadingType.PULL)
            .setFilterSettings(new BasicEntityFilterSettings(List.of(new BasicLoadFilter("Open", "state eq 'open'")), "state eq 'open'")
                    .setSelectableAttributes(true))
            .setAttributes(
                    BasicAttribute.builder("id", TypeMetadata.text(64)).primaryKey().build(),
                    BasicAttribute.attribute("amount", TypeMetadata.decimal(12, 3)),
                    BasicAttribute.builder("lines", TypeMetadata.integer(BitSize.x16)).setMandatory(false).setPreselected(false).build(),
                    BasicAttribute.attribute("customer_id", TypeMetadata.unlimitedText()).withGroupEntityReference("customer", "id", "invoice_customer"),
                    BasicAttribute.attribute("paid_at", TypeMetadata.dateTime()))
            .build();

    @Test
    void entityCopyIsJsonReadyAndReadsBackEqual() throws Exception {
        var copy = ServiceEntityDto.copyOf(INVOICE);
        var mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(copy);

        // Reading a tree instead of the DTO checks the serialized field names themselves, so a
        // renamed getter or JSON property fails here.
        var tree = mapper.readTree(json);
        assertEquals("invoice", tree.get("name").asText());
        assertEquals("Invoices", tree.get("displayName").asText());
        assertEquals("/v1/invoices", tree.get("serviceData").asText());
        var amount = tree.get("attributes").get(1);
        // A decimal(12, 3) type is expected to serialize as base data type FLOAT, with precision
        // 12 and scale 3 as separate fields.
        assertEquals("FLOAT", amount.get("type").get("baseDataType").asText());
        assertEquals(12, amount.get("type").get("precision").asInt());
        assertEquals(3, amount.get("type").get("scale").asInt());
        // The bit size enum is written by its constant name, as x16.
        assertEquals("x16", tree.get("attributes").get(2).get("type").get("bitSize").asText());
        assertEquals("invoice_customer", tree.get("attributes").get(3).get("reference").get("referenceGroup").asText());
        assertEquals("Open", tree.get("filterSettings").get("predefinedLoadFilters").get(0).get("title").asText());
        assertEquals(true, tree.get("filterSettings").get("selectableAttributes").asBoolean());

        // The copy must equal what is read back, and the read object must write the same text
        // again, so no field is lost or renamed in a round trip.
        var read = mapper.readValue(json, ServiceEntityDto.class);
        assertEquals(copy, read);
        assertEquals(json, mapper.writeValueAsString(read));
        // Types are compared against the source entity's attributes, not only against the copy.
        assertEquals(INVOICE.attributes().stream().map(Attribute::type).collect(Collectors.toList()),
                read.attributes().stream().map(Attribute::type).collect(Collectors.toList()), "each attribute keeps its type");
    }

    @Test
    void copiedListsHoldTheirOwnElementsAndSettingsStartWithoutLoadFilters() {
        var attributes = ServiceEntityAttributeDto.copyOf(INVOICE.attributes());
        attributes.get(0).setDisplayName("Number");
        assertEquals("Number", attributes.get(0).displayName());

        var settings = ServiceEntityFilterSettingsDto.copyOf(INVOICE.filterSettings());
        // The element is changed through the bean-style getter and then read through the
        // record-style accessor, so both must give the same list element.
        settings.getPredefinedLoadFilters().get(0).setTitle("Unpaid");
        assertEquals("Unpaid", settings.predefinedLoadFilters().get(0).title());

        // An empty list is expected, not null; a null here would fail the equality with List.of().
        assertEquals(List.of(), new ServiceEntityFilterSettingsDto().predefinedLoadFilters());
    }
}
