/*
 * Execution context for an action that adds the acting user, data access and the user's auth
 * context; userSecrets is marked for removal.
 */
package com.ixsarex.services.spi;

import com.ixsarex.services.spi.data.DataAccessor;

import java.util.Map;

public interface ActionExecutionContext extends ExecutionContext {

    ClientPrincipal clientPrincipal();

    DataAccessor dataAccessor();

    @Deprecated(forRemoval = true)
    Map<String, Object> userSecrets();

    AuthContext userAuthContext();
}
