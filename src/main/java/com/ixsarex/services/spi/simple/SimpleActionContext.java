/*
 * Everything an action's execute call can reach: the parsed configuration and parameters, the
 * caller's principal, a data store, the mutators it has recorded, and service and user security.
 */
package com.ixsarex.services.spi.simple;

import com.ixsarex.services.spi.ClientPrincipal;
import com.ixsarex.services.spi.auth.annotations.ServiceSecurity;
import com.ixsarex.services.spi.data.StateMutator;

import java.util.List;

public interface SimpleActionContext<C, P> {
    C configuration();
    P parameters();
    ClientPrincipal principal();
    DataStore store();
    List<StateMutator> getStoredMutators();
    ServiceSecurity security();
    ServiceSecurity userSecurity();
}
