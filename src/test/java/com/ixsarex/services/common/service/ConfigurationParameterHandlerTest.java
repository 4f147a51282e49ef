/*
 * Checks that ConfigurationParameterHandler builds parameter metadata and groups from annotations
 * on a settings class and its superclass. It also checks that parse turns a loose value map into a
 * typed Settings object, or throws one ValidationFailedServiceException listing every bad field.
 * Further tests cover the builder classes for parameter lists and ParameterHandler's typed getters
 * on blank, missing and loosely typed values. The handler field is created per test instance and
 * is shared by the metadata and parse tests.
 */
package com.ixsarex.services.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsarex.services.common.ParameterHandler;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.data.type.BaseDataType;
import com.ixsarex.services.spi.impl.BasicConfigurationParameter;
import com.ixsarex.services.spi.impl.ConfigurationParameterBuilder;
import com.ixsarex.services.spi.impl.ConfigurationParametersBuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.junit.jupiter.api.Test;

class ConfigurationParameterHandlerTest {

    /**
     * Used to check enum parsing by constant name and by ordinal.
     */
    public enum Mode { FULL, FAST }

    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @ConfigurationParameter(id = "token", name = "Token", dataType = BaseDataType.STRING, group = "conn")
    @interface Token {
    }

    @Getter @Setter
    public static class BaseSettings {
        @ConfigurationParameter(id = "verbose", name = "Verbose", dataType = BaseDataType.BOOLEAN)
        private Boolean verbose;
    }

    /**
     * The two group annotations fix the group order "conn" then "sync". "_default" follows for
     * parameters that declare no group.
     */
    @Getter @Setter
    @ConfigurationParameterGroup(id = "conn", name = "Connection")
    @ConfigurationParameterGroup(id = "sync", name = "Synchronization")
    public static class Settings extends BaseSettings {
        @ConfigurationParameter(id = "url", name = "URL", dataType = BaseDataType.STRING,
                mandatory = true, group = "conn", description = "Address of the API", placeholder = "https://")
        private String url;
        @ConfigurationParameter(id = "pageSize", name = "Page size", dataType = BaseDataType.INTEGER, group = "sync")
        private int pageSize = 100;
        @ConfigurationParameter(id = "mode", name = "Mode", dataType = BaseDataType.STRING)
        private Mode mode;
        @ConfigurationParameter(id = "since", name = "Since", dataType = BaseDataType.DATE)
        private Date since;
        @Token
        private String token;
        /**
         * Carries no annotation, so it is skipped unless the handler is asked to include plain
         * fields.
         */
        private String notAParameter;
    }

    private final ConfigurationParameterHandler<Settings> handler = new ConfigurationParameterHandler<>(Settings.class);

    @Test
    void parameterMetadataAndGroupsComeFromAnnotations() {
        List<com.ixsarex.services.spi.ConfigurationParameter> parameters = handler.getParameters();
        // Declared order of the subclass fields comes first, then the inherited verbose.
        assertEquals(List.of("url", "pageSize", "mode", "since", "token", "verbose"),
                parameters.stream().map(com.ixsarex.services.spi.ConfigurationParameter::getId).collect(Collectors.toList()));
        com.ixsarex.services.spi.ConfigurationParameter url = parameters.get(0);
        assertTrue(url.isMandatory());
        assertEquals("conn", url.groupId());
        assertEquals("Address of the API", url.getDescription());
        assertEquals("https://", url.getPlaceholder());
        assertEquals("conn", parameters.get(4).groupId(), "a meta-annotation declares the parameter too");
        // mode declares no group, so it falls into "_default".
        assertEquals("_default", parameters.get(2).groupId());
        assertEquals(List.of("conn", "sync", "_default"),
                handler.getParameterGroups().stream().map(com.ixsarex.services.spi.ConfigurationParameterGroup::getId).collect(Collectors.toList()));
        // With these flags, verbose from BaseSettings is dropped and the five own annotated fields
        // remain.
        assertEquals(5, new ConfigurationParameterHandler<>(Settings.class, true, false).getParameters().size(),
                "parent fields can be left out");
        // With false, the plain field becomes a parameter: STRING for a String field, and not
        // mandatory.
        com.ixsarex.services.spi.ConfigurationParameter plain = new ConfigurationParameterHandler<>(Settings.class, false)
                .getParameters().stream().filter(p -> p.getId().equals("notAParameter")).findFirst().get();
        assertEquals(BaseDataType.STRING, plain.getDataType(), "unannotated fields become parameters when asked");
        assertFalse(plain.isMandatory());

        List<com.ixsarex.services.spi.ConfigurationParameter> built = new ConfigurationParametersBuilder()
                .withConfigurationParam(new ConfigurationParameterBuilder("region", "Region", BaseDataType.STRING, false)
                        .addSelectOption("eu", "Europe").addVisibilityRule("user", "admin"))
                .withOptionalParam("limit", "Limit", BaseDataType.INTEGER, 10)
                .build();
        assertEquals("Europe", built.get(0).selectOptions().get(0).getName());
        // The optional parameter keeps its default as the Integer 10.
        assertEquals(10, ((BasicConfigurationParameter) built.get(1)).getDefaultValue());
    }

    @Test
    void parseGivesATypedConfigurationIncludingEnums() {
        Map<String, Object> values = new HashMap<>();
        values.put("url", "https://api.test");
        // Values arrive loosely typed: the String "50" must become the int 50, and the Integer 1
        // must become true for verbose.
        values.put("pageSize", "50");
        values.put("mode", "FAST");
        values.put("since", "2024-01-02");
        values.put("token", "t0k");
        values.put("verbose", 1);
        Settings settings = handler.parse(values);
        assertEquals("https://api.test", settings.getUrl());
        assertEquals(50, settings.getPageSize());
        assertEquals(Mode.FAST, settings.getMode());
        // Joda's toDate gives local midnight, so "2024-01-02" must parse to midnight in the
        // default zone.
        assertEquals(new org.joda.time.LocalDate(2024, 1, 2).toDate(), settings.getSince());
        assertEquals("t0k", settings.getToken());
        assertTrue(settings.getVerbose());

        // Ordinal 0 selects FULL, the first constant, and the missing pageSize leaves 100.
        Settings minimal = handler.parse(Map.of("url", "https://api.test", "mode", 0));
        assertEquals(Mode.FULL, minimal.getMode(), "an enum can be given by its ordinal");
        assertEquals(100, minimal.getPageSize(), "an optional primitive without a value keeps its default");
    }

    @Test
    void parseNamesEachBadField() {
        Map<String, Object> values = new HashMap<>();
        // A whitespace-only value for the mandatory url counts as missing.
        values.put("url", "  ");
        values.put("pageSize", "many");
        values.put("mode", "SLOW");
        values.put("since", "02.01.2024");
        ValidationFailedServiceException e = assertThrows(ValidationFailedServiceException.class, () -> handler.parse(values));
        // All four errors arrive in one map, so parse checks every field before throwing. A dotted
        // day-first date is not an accepted format.
        assertEquals(Map.of(
                "url", "Value missing for mandatory parameter",
                "pageSize", "Invalid integer value: many",
                "mode", "Invalid enum value: SLOW for Mode",
                "since", "Invalid date value: 02.01.2024"), e.getParameterErrorMap());
        assertEquals(ServiceException.Type.PARAMETER_VALIDATION_FAILED, e.getType());
    }

    @Test
    void parameterHandlerReadsLooseValuesAndReportsMissingOnes() {
        ParameterHandler p = new ParameterHandler(Map.of("blank", " ", "count", 7, "flag", "0",
                "entity", Map.of("_value", "contact", "email", "a@b.c"), "at", "2024-01-02T03:04:05Z"));

        // Whitespace alone gives an empty Optional. The OrThrow message quotes the raw " ", which
        // produces the double space.
        assertFalse(p.getString("blank").isPresent());
        assertEquals("Parameter 'blank' has invalid value  .",
                assertThrows(ServiceException.class, () -> p.getStringOrThrow("blank")).getMessage());
        assertEquals("Parameter 'nope' not found.",
                assertThrows(ServiceException.class, () -> p.getIntegerOrThrow("nope")).getMessage());
        // An Integer 7 is widened to a Long.
        assertEquals(7L, p.getLongOrThrow("count"));
        // The string "0" reads as false.
        assertFalse(p.getBooleanOrThrow("flag"));
        // 1704164645000 ms is 2024-01-02T03:04:05 UTC: 1704067200 s for the start of 2024, plus
        // 86400 s for one day, plus 11045 s for 3h4m5s.
        assertEquals(1704164645000L, p.getDateOrThrow("at").getTime());
        // Mode has only two constants, so ordinal 7 must fail.
        assertThrows(ServiceException.class, () -> p.getEnumOrThrow(Mode.class, "count"), "ordinal 7 is no Mode");
        // The "_value" entry is not included in the attributes; only "email" remains.
        assertEquals(Map.of("email", "a@b.c"), p.getEntityAttributesParameterOrThrow("entity").getAttributes());
    }
}
