package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.ServiceActionMetadata;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Contains basic metadata for a text button in SDC UI.
 */
public class BasicServiceActionMetadata implements ServiceActionMetadata {

    private final String name;
    private final String description;
    private final String helpUrl;

    /**
     * Private, so instances come only from the instance factories. A blank name or one longer than
     * 32 chars throws IllegalArgumentException: a 32-char name passes, a 33-char one fails.
     * description is not checked.
     */
    private BasicServiceActionMetadata(String name, String description, @Nullable String helpUrl) {
        Validate.isTrue(StringUtils.isNotBlank(name) && name.length() <= 32, "Action name cannot be empty or exceed length of 32 chars.");
        this.name = name;
        this.description = description;
        // An empty helpUrl becomes null, so helpUrl() returns null both for an empty URL and for
        // no URL. A whitespace-only URL is kept as given.
        this.helpUrl = StringUtils.isEmpty(helpUrl) ? null : helpUrl;
    }

    public static BasicServiceActionMetadata instance(String name, String description) {
        return new BasicServiceActionMetadata(name, description, null);
    }

    public static BasicServiceActionMetadata instance(String name, String description, @Nullable String helpUrl) {
        return new BasicServiceActionMetadata(name, description, helpUrl);
    }

    /**
     * @return Local to service unique id of the action.
     */
    @Override
    public String name() {
        return name;
    }

    /**
     * @return Amongst other fields used to show a popup help tip on UI when
     * hover over a text button.
     */
    @Override
    public String description() {
        return description;
    }

    /**
     * @return URL that points to a page which explains the action, or null if none was given.
     */
    @Override
    public String helpUrl() {
        return helpUrl;
    }

}
