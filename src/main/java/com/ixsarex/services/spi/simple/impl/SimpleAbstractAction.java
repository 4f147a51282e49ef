/*
 * Base for actions that fixes the owning service, the action name and the parameter class at
 * construction, leaving only execute for subclasses.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.spi.simple.SimpleAction;

public abstract class SimpleAbstractAction<C, P> implements SimpleAction<C, P> {
    /**
     * Lets subclasses reach the owning service, for example its createProvider helper.
     */
    protected final SimpleAbstractService<C> service;
    protected final String name;
    protected final Class<P> parameters;

    public SimpleAbstractAction(SimpleAbstractService<C> service, String name, Class<P> parameters) {
        this.service = service;
        this.name = name;
        this.parameters = parameters;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Class<P> parameters() {
        return parameters;
    }
}
