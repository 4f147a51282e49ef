package com.ixsarex.services.spi.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.ixsarex.services.spi.ConfigurationParameter;
import com.ixsarex.services.spi.ParameterRole;
import com.ixsarex.services.spi.SelectOption;
import com.ixsarex.services.spi.StandardParameterGroup;
import com.ixsarex.services.spi.data.type.BaseDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one parameter. Only id, name, data type and the mandatory flag are required. The role and
 * group default to DEFAULT; the other fields start null or empty.
 */
public class ConfigurationParameterBuilder {

    private String id;
    private String name;
    private BaseDataType dataType;
    private boolean mandatory;

    private String description = null;
    private String placeholder = null;
    private ParameterRole role = ParameterRole.DEFAULT;
    private Object defaultValue = null;
    /**
     * A HashMultimap allows several values per parameter id and ignores a repeated id/value pair.
     */
    private Multimap<String, String> visibilityRules = HashMultimap.create();
    private List<SelectOption> selectOptions = new ArrayList<>();
    private String groupId = StandardParameterGroup.DEFAULT.getId();

    /**
     * Construct a new parameter with the given information.
     *
     * @param id           Required param; see {@link ConfigurationParameter#getId()}.
     * @param name         Required param; see {@link ConfigurationParameter#getName()}.
     * @param dataType     Required param; see {@link ConfigurationParameter#getDataType()}.
     * @param mandatory    Required param; see {@link ConfigurationParameter#isMandatory()}.
     */
    public ConfigurationParameterBuilder(String id, String name, BaseDataType dataType, boolean mandatory) {
        // No argument is checked here; nulls reach the built parameter unchanged.
        this.id=id;
        this.name = name;
        this.dataType = dataType;
        this.mandatory = mandatory;
    }

    /**
     * Builds a new {@link ConfigurationParameter} according to this builder.
     *
     * @return the new configuration parameter.
     */
    public ConfigurationParameter build() {
        // Can be called more than once. Each call passes the builder's current field values,
        // including the same collection objects.
        return new BasicConfigurationParameter(id, name, description, dataType, role, defaultValue, mandatory, placeholder, visibilityRules, selectOptions, groupId);
    }

    /**
     * Set a description of this parameter.
     */
    public ConfigurationParameterBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Set the placeholder for the parameter's input field on the user interface.
     */
    public ConfigurationParameterBuilder setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /**
     * Set the role that should be applied to this parameter;
     * see {@link ConfigurationParameter#getRole()}.
     * <p>
     * The default role is {@link ParameterRole#DEFAULT}.
     */
    public ConfigurationParameterBuilder setRole(ParameterRole role) {
        this.role = role;
        return this;
    }

    /**
     * Set the default value for this parameter.
     */
    public ConfigurationParameterBuilder setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * Set fully initialized visibility rules.
     */
    public ConfigurationParameterBuilder setVisibilityRules(Multimap<String, String> visibleRules) {
        // Replaces the held multimap. Later addVisibilityRule calls write into the caller's
        // object, which must therefore accept put.
        this.visibilityRules = visibleRules;
        return this;
    }

    /**
     * Set select options.
     */
    public ConfigurationParameterBuilder setSelectOptions(List<SelectOption> selectOptions) {
        // Replaces the held list. Later addSelectOption calls append to the caller's list, which
        // must therefore be modifiable.
        this.selectOptions = selectOptions;
        return this;
    }

    /**
     * Add a select option to this parameter.
     */
    public ConfigurationParameterBuilder addSelectOption(String id, String name) {
        SelectOption selectOption = new SelectOption().setId(id).setName(name);
        this.selectOptions.add(selectOption);
        return this;
    }

    /**
     * Add a visibility rule to this parameter.
     *
     * @param paramId       Id of the parameter dependent on.
     * @param selectedValue Selected value.
     */
    public ConfigurationParameterBuilder addVisibilityRule(String paramId, String selectedValue) {
        visibilityRules.put(paramId, selectedValue);
        return this;
    }

    /**
     * Set the group specified by the group id.
     *
     * @param groupId       The group id.
     */
    public ConfigurationParameterBuilder setGroup(String groupId) {
        this.groupId = groupId;
        return this;
    }
}
