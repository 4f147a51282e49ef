/*
 * Collects configuration parameters in insertion order through chained calls and returns them as
 * one list. The with...Param overloads differ in which of description, role and default value they
 * accept. Mandatory variants pass true and optional ones pass false. Some overloads fill omitted
 * values with a null description, the DEFAULT role or a null default. Ids are not checked, so
 * duplicates are kept.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.ConfigurationParameter;
import com.ixsarex.services.spi.ParameterRole;
import com.ixsarex.services.spi.data.type.BaseDataType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ConfigurationParametersBuilder {

    /**
     * LinkedList keeps insertion order and accepts null parameters.
     */
    private final List<ConfigurationParameter> parameters = new LinkedList<>();

    public ConfigurationParametersBuilder withConfigurationParam(ConfigurationParameter param) {
        parameters.add(param);
        return this;
    }

    /**
     * The parameter builder is built now, so later changes to it do not reach this list.
     */
    public ConfigurationParametersBuilder withConfigurationParam(ConfigurationParameterBuilder paramBuilder) {
        parameters.add(paramBuilder.build());
        return this;
    }

    public ConfigurationParametersBuilder withConfigurationParams(ConfigurationParametersBuilder paramsBuilder) {
        // Copies the other builder's current parameters; ones it adds later are not included.
        parameters.addAll(paramsBuilder.build());
        return this;
    }

    /**
     * Calls the five-argument role/default overload with the DEFAULT role and a null default.
     */
    public ConfigurationParametersBuilder withMandatoryParam(String id, String name, BaseDataType dataType) {
        return withMandatoryParam(id, name, dataType, ParameterRole.DEFAULT, null);
    }

    /**
     * A literal null fourth argument selects this overload over the Object default one, because
     * ParameterRole is the more specific type.
     */
    public ConfigurationParametersBuilder withMandatoryParam(String id, String name, BaseDataType dataType, ParameterRole role) {
        return withMandatoryParam(id, name, dataType, role, null);
    }

    /**
     * Continues to the five-argument description/role overload with the DEFAULT role, which passes
     * a null default.
     */
    public ConfigurationParametersBuilder withMandatoryParam(String id, String name, String description, BaseDataType dataType) {
        return withMandatoryParam(id, name, description, dataType, ParameterRole.DEFAULT);
    }

    public ConfigurationParametersBuilder withMandatoryParam(
        String id, String name, BaseDataType dataType, Object defaultValue) {
        parameters.add(new BasicConfigurationParameter(id, name, null, dataType, ParameterRole.DEFAULT, defaultValue, true, null));
        return this;
    }

    public ConfigurationParametersBuilder withMandatoryParam(
        String id, String name, BaseDataType dataType, ParameterRole role, Object defaultValue) {
        parameters.add(new BasicConfigurationParameter(id, name, null, dataType, role, defaultValue, true));
        return this;
    }

    public ConfigurationParametersBuilder withMandatoryParam(
        String id, String name, String description, BaseDataType dataType, Object defaultValue) {
        parameters.add(new BasicConfigurationParameter(id, name, description, dataType, defaultValue, true));
        return this;
    }

    /**
     * A literal null fifth argument selects this overload over the Object default one, because
     * ParameterRole is more specific.
     */
    public ConfigurationParametersBuilder withMandatoryParam(
        String id, String name, String description, BaseDataType dataType, ParameterRole role) {
        parameters.add(new BasicConfigurationParameter(id, name, description, dataType, role, null, true));
        return this;
    }

    public ConfigurationParametersBuilder withMandatoryParam(
        String id, String name, String description, BaseDataType dataType, ParameterRole role, Object defaultValue) {
        parameters.add(new BasicConfigurationParameter(id, name, description, dataType, role, defaultValue, true));
        return this;
    }

    /**
     * Chains through the role overload to the five-argument one with the DEFAULT role and a null
     * default.
     */
    public ConfigurationParametersBuilder withOptionalParam(String id, String name, BaseDataType dataType) {
        return withOptionalParam(id, name, dataType, ParameterRole.DEFAULT);
    }

    public ConfigurationParametersBuilder withOptionalParam(String id, String name, BaseDataType dataType, ParameterRole role) {
        return withOptionalParam(id, name, dataType, role, null);
    }

    public ConfigurationParametersBuilder withOptionalParam(
        String id, String name, BaseDataType dataType, Object defaultValue) {
        parameters.add(new BasicConfigurationParameter(id, name, null, dataType, ParameterRole.DEFAULT, defaultValue, false));
        return this;
    }

    public ConfigurationParametersBuilder withOptionalParam(
        String id, String name, BaseDataType dataType, ParameterRole role, Object defaultValue) {
        parameters.add(new BasicConfigurationParameter(id, name, null, dataType, role, defaultValue, false));
        return this;
    }

    public ConfigurationParametersBuilder withOptionalParam(
        String id, String name, String description, BaseDataType dataType, Object defaultValue) {
        parameters.add(new BasicConfigurationParameter(id, name, description, dataType, defaultValue, false));
        return this;
    }

    public ConfigurationParametersBuilder withOptionalParam(
        String id, String name, String description, BaseDataType dataType, ParameterRole role, Object defaultValue) {
        parameters.add(new BasicConfigurationParameter(id, name, description, dataType, role, defaultValue, false));
        return this;
    }

    /**
     * Get an unmodifiable view of the list under construction.
     */
    public List<ConfigurationParameter> build() {
        // Returns a live read-only view: parameters added after build() appear in it, and callers
        // cannot modify it.
        return Collections.unmodifiableList(parameters);
    }
}
