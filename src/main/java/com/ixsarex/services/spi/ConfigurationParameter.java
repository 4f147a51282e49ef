/*
 * Definition of one configuration parameter, with its data type, role, mandatory flag, select
 * options, group id and visibility rules.
 */
package com.ixsarex.services.spi;

import com.google.common.collect.Multimap;
import com.ixsarex.services.spi.data.type.BaseDataType;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A configuration parameter of a service or an action.
 */
public interface ConfigurationParameter {

    String getId();

    String getName();

    @Nullable
    String getDescription();

    @Nullable
    String getPlaceholder();

    BaseDataType getDataType();

    ParameterRole getRole();

    boolean isMandatory();

    /**
     * A Multimap allows several values for the same key.
     */
    Multimap<String, String> visibilityRules();

    List<SelectOption> selectOptions();

    String groupId();
}
