/*
 * Action execution context that adds per-user secrets, a user auth context, the calling principal
 * and a data accessor to the fields held by BasicExecutionContext. All values are taken from an
 * ExecutionContextBuilder at construction. Lombok's equals and hashCode combine these fields with
 * the superclass's.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.ActionExecutionContext;
import com.ixsarex.services.spi.AuthContext;
import com.ixsarex.services.spi.ClientPrincipal;
import com.ixsarex.services.spi.data.DataAccessor;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.builder.ToStringBuilder;

@EqualsAndHashCode(callSuper = true)
public class BasicActionExecutionContext extends BasicExecutionContext implements ActionExecutionContext {
    private final ClientPrincipal clientPrincipal;
    @Deprecated(forRemoval = true)
    private final Map<String, Object> userSecrets;
    private final AuthContext userAuthContext;

    private final DataAccessor dataAccessor;

    protected BasicActionExecutionContext(ExecutionContextBuilder builder) {
        super(builder);
        // Copies the builder's map so later changes to the builder do not reach this context; a
        // null builder map throws NullPointerException.
        this.userSecrets = new HashMap<>(builder.userSecrets);
        this.userAuthContext = builder.userAuthContext;
        this.clientPrincipal = builder.clientPrincipal;
        this.dataAccessor = builder.dataAccessor;
    }

    @Override
    public Map<String, Object> userSecrets() {
        // Returns the internal map itself, so changes made by callers are visible through this
        // context.
        return this.userSecrets;
    }

    @Override
    public AuthContext userAuthContext() {
        return this.userAuthContext;
    }

    @Override
    public ClientPrincipal clientPrincipal() {
        return this.clientPrincipal;
    }

    @Override
    public DataAccessor dataAccessor() {
        return this.dataAccessor;
    }

    @Override
    public String toString() {
        // Secrets, auth contexts and user secrets are printed as key sets only, which keeps their
        // values out of the output.
        return new ToStringBuilder(this)
                .append("parameters", parameters())
                .append("context", context())
                .append("configuration", this.configuration())
                .append("entities", entities())
                .append("entityFilters", this.entityFilters())
                .append("secrets", this.secrets().keySet())
                .append("authContext", this.authContext().keySet())
                .append("onPremProxyConfiguration", onPremProxyConfiguration())
                .append("userSecrets", this.userSecrets.keySet())
                .append("userAuthContext", this.userAuthContext.keySet())
                .append("clientPrincipal", this.clientPrincipal)
                .toString();
    }
}
