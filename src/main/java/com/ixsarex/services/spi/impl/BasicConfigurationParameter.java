package com.ixsarex.services.spi.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.ixsarex.services.spi.ConfigurationParameter;
import com.ixsarex.services.spi.ParameterRole;
import com.ixsarex.services.spi.SelectOption;
import com.ixsarex.services.spi.StandardParameterGroup;
import com.ixsarex.services.spi.data.type.BaseDataType;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Configuration parameters for the {@link com.ixsarex.services.spi.ServiceDefinition configuration and actions}.
 */
public class BasicConfigurationParameter implements ConfigurationParameter {

    private final String id;
    private final String name;
    private final String description;
    private final BaseDataType dataType;
    private final ParameterRole role;
    private final Object defaultValue;
    private final boolean isMandatory;
    private final String placeholder;
    /**
     * Keys are parameter ids, with nested ones written as [topParamId][nestedParamId]. One key may
     * carry several expected values, since a Multimap allows more than one value per key.
     */
    private final Multimap<String, String> visibilityRules;
    private final List<SelectOption> selectOptions;
    private final String groupId;

    /**
     * Shortest form: no description, DEFAULT role, no placeholder. Every shorter constructor
     * delegates down the chain to the eleven-argument one.
     */
    public BasicConfigurationParameter(String id, String name, BaseDataType dataType, @Nullable Object defaultValue, boolean isMandatory) {
        this(id, name, null, dataType, ParameterRole.DEFAULT, defaultValue, isMandatory);
    }

    public BasicConfigurationParameter(String id, String name, @Nullable String description, BaseDataType dataType, @Nullable Object defaultValue, boolean isMandatory) {
        this(id, name, description, dataType, ParameterRole.DEFAULT, defaultValue, isMandatory);
    }

    public BasicConfigurationParameter(String id, String name, @Nullable String description, BaseDataType dataType, ParameterRole role, @Nullable Object defaultValue, boolean isMandatory) {
        this(id, name, description, dataType, role, defaultValue, isMandatory, null);
    }

    /**
     * Supplies the defaults for the full constructor. Each instance gets a fresh empty
     * HashMultimap for visibility rules, plus the immutable Collections.emptyList for options, so
     * calling add on selectOptions() of such an instance throws UnsupportedOperationException. The
     * group id is that of StandardParameterGroup.DEFAULT.
     */
    public BasicConfigurationParameter(String id, String name, @Nullable String description, BaseDataType dataType, ParameterRole role, @Nullable Object defaultValue, boolean isMandatory, @Nullable String placeholder) {
        this(
                id,
                name,
                description,
                dataType,
                role,
                defaultValue,
                isMandatory,
                placeholder,
                HashMultimap.create(),
                Collections.emptyList(),
                StandardParameterGroup.DEFAULT.getId()
        );
    }

    /**
     * Both collections are kept by reference without a copy, so later changes by the caller show
     * through visibilityRules() and selectOptions(). No argument is checked here, so null
     * collections or a null groupId are stored as they are.
     */
    public BasicConfigurationParameter(String id,
                                       String name,
                                       @Nullable String description,
                                       BaseDataType dataType,
                                       ParameterRole role,
                                       @Nullable Object defaultValue,
                                       boolean isMandatory,
                                       @Nullable String placeholder,
                                       Multimap<String, String> visibilityRules,
                                       List<SelectOption> selectOptions,
                                       String groupId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.dataType = dataType;
        this.role = role;
        this.defaultValue = defaultValue;
        this.isMandatory = isMandatory;
        this.placeholder = placeholder;
        this.visibilityRules = visibilityRules;
        this.selectOptions = selectOptions;
        this.groupId = groupId;
    }

    /**
     * A unique (among other options) ID for a configuration parameter.
     */
    public String getId() {
        return id;
    }

    /**
     * Short name for a configuration parameter to be used for the label to display in the UI.
     */
    public String getName() {
        return name;
    }

    /**
     * More detailed description of the parameter which will be shown in most cases as a tooltip.
     */
    public String getDescription() {
        return description;
    }

    /**
     * See {@link BaseDataType} for a list of base data types of the defined parameters.
     */
    public BaseDataType getDataType() {
        return dataType;
    }

    /**
     * See {@link ParameterRole} for a list of roles of the defined parameters.
     */
    public ParameterRole getRole() {
        return role;
    }

    /**
     * Optional default value for the parameter.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Indicates whether the parameter is required or optional.
     */
    public boolean isMandatory() {
        return isMandatory;
    }

    /**
     * Placeholder text for the UI control to show the value that is expected for the parameter.
     */
    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Used only for parameters of the {@link com.ixsarex.services.spi.data.type.ChoiceType}.
     * List of the options if a parameter is of the choice data type.
     */
    @Override
    public List<SelectOption> selectOptions() {
        return selectOptions;
    }

    /**
     * The key of the Multimap is the id of an existing parameter.
     * The value of the Multimap is the expected value of the parameter.
     * If the value of {@code [backEndHost]} equals to {@code yes} then another parameter for BackEnd host can be displayed
     * else while the value of {@code [backEndHost]} equals to {@code yes} the current parameter should be hidden.
     *
     * The key in the Multimap can represent a parameter of the {@link com.ixsarex.services.spi.data.type.CompositeType}.
     * All nested parameters have a prefix of the top parent id. The notation should be used is {@code [topParamId][nestedParamI]}.
     */
    public Multimap<String, String> visibilityRules() {
        return visibilityRules;
    }

    @Override
    public String groupId() {
        return groupId;
    }

    @Override
    public String toString() {
        // visibilityRules and selectOptions are left out of the string form, so two parameters
        // that differ only there print the same. equals is not overridden, so two parameters are
        // equal only when they are the same instance.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("description", description)
                .add("dataType", dataType)
                .add("role", role)
                .add("defaultValue", defaultValue)
                .add("isMandatory", isMandatory)
                .add("placeholder", placeholder)
                .add("groupId", groupId)
                .toString();
    }

}
