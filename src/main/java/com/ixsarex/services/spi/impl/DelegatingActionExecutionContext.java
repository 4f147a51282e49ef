/*
 * Wraps an ActionExecutionContext. The base class forwards the shared context methods, and the
 * four action-specific getters here forward to the same object without caching.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.ActionExecutionContext;
import com.ixsarex.services.spi.AuthContext;
import com.ixsarex.services.spi.ClientPrincipal;
import com.ixsarex.services.spi.data.DataAccessor;

import java.util.Map;

public class DelegatingActionExecutionContext extends DelegatingExecutionContext implements ActionExecutionContext {

    /**
     * Set once to the same object as the base class's delegate. Replacing the protected delegate
     * later would not redirect these getters.
     */
    private ActionExecutionContext actionExecutionContext;

    public DelegatingActionExecutionContext(ActionExecutionContext actionExecutionContext) {
        super(actionExecutionContext);
        this.actionExecutionContext = actionExecutionContext;
    }

    @Override
    public ClientPrincipal clientPrincipal() {
        return actionExecutionContext.clientPrincipal();
    }

    @Override
    public DataAccessor dataAccessor() {
        return actionExecutionContext.dataAccessor();
    }

    @Override
    public Map<String, Object> userSecrets() {
        return actionExecutionContext.userSecrets();
    }

	@Override
	public AuthContext userAuthContext() {
		return actionExecutionContext.userAuthContext();
	}
}
