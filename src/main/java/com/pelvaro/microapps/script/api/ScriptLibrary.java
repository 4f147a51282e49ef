package com.pelvaro.microapps.script.api;

import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;

/**
 * Interface which allows to resolve the libraries of the script.
 */
public interface ScriptLibrary {
    @HostAccess.Export
    Value load(String name);

    /**
     * Lacks HostAccess.Export, unlike load, so under explicit host access it is callable from the
     * host only.
     */
    Value bindLibraryMembers(String name);
}
