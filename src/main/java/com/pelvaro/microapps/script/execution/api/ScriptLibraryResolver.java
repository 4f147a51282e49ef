package com.pelvaro.microapps.script.execution.api;

import java.io.IOException;

import org.graalvm.polyglot.Source;

/**
 * Supplies script sources by library name for ScriptLibraryImpl.
 */
public interface ScriptLibraryResolver {
    /**
     * Loads script data for given libName or throws an exception.
     * @param libName library name
     * @return script data for given libName
     * @throws IOException if the script data cannot be loaded
     */
    Source loadLibrary(String libName) throws IOException;
    /**
     * The evaluated result must expose members, which bindLibraryMembers binds as globals.
     */
    Source loadInternalLibrary(String libName) throws IOException;
}
