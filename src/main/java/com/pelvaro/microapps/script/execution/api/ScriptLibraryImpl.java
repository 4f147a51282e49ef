package com.pelvaro.microapps.script.execution.api;

import com.pelvaro.microapps.script.api.ScriptLibrary;
import com.pelvaro.microapps.script.execution.ScriptExecutionException;
import com.google.common.base.Stopwatch;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/**
 * Caches each library value by name so a bundle is evaluated at most once per context; load and
 * bindLibraryMembers share that cache.
 */
@Slf4j
public class ScriptLibraryImpl implements ScriptLibrary {
    /**
     * Only lowercase letters, digits and hyphens pass, so quotes and backslashes can never reach
     * the require(...) source built in executeRequire.
     */
    private static final Pattern libraryNamePattern = Pattern.compile("^[a-z0-9\\-]+$");
    private final Context context;
    private final ScriptLibraryResolver resolver;
    private final Map<String, Value> loadedLibraries;

    /**
     * To create instance of Library you need to provide context on which all library load ops should be performed
     * and the library resolver which knows how to resolve and load bundles for given library name.
     * @param context - polyglot context for script
     * @param resolver - library resolver strategy
     */
    public ScriptLibraryImpl(Context context, ScriptLibraryResolver resolver) {
        this.context = context;
        this.resolver = resolver;
        this.loadedLibraries = new HashMap<>();
    }

    /**
     * Exported to javascript as the load function.
     * A library is loaded only once to the same graalvm context and then reused.
     * @param libraryName - library name
     * @return the value returned by require for the library
     */
    @Override
    @HostAccess.Export
    public Value load(String libraryName) {
        try {
            if (libraryName == null) {
                throw new ScriptExecutionException("Library name may not be null.");
            }
            // Checked before the cache lookup and before the name is spliced into script source.
            validateLibraryName(libraryName);
            if (loadedLibraries.containsKey(libraryName)) {
                log.debug("Library {} was already loaded, returning existing value.", libraryName);
                return loadedLibraries.get(libraryName);
            }
            // parse script
            Stopwatch timer = Stopwatch.createStarted();
            Source bundleSrc = resolver.loadLibrary(libraryName);
            // The bundle's own result is discarded; the library value comes from require below.
            context.eval(bundleSrc);
            log.debug("Script {} parsed and evaluated in {} ms", libraryName, timer.stop().elapsed(TimeUnit.MILLISECONDS));

            // execute require to get the value
            Value library = executeRequire(libraryName);
            // Cached only after both evaluation and require succeed, so a failed load is retried
            // on the next call.
            loadedLibraries.put(libraryName, library);
            return library;
        } catch (Exception e) {
            log.error(String.format("The load('%s') javascript function execution failed.", libraryName), e);
            throw new ScriptExecutionException("Unable to load library: " + libraryName, e);
        }
    }

    /**
     * A name already cached by either method returns early, so its members are not bound to
     * globals again.
     */
    @Override
    public Value bindLibraryMembers(String libraryName) {
        if (loadedLibraries.containsKey(libraryName)) {
            log.debug("Library {} was already loaded, returning existing value.", libraryName);
            return loadedLibraries.get(libraryName);
        }
        Value bindings = context.getBindings("js");
        try {
            Source librarySource = resolver.loadInternalLibrary(libraryName);
            // Unlike load, the evaluation result itself is the library object.
            Value library = context.eval(librarySource);
            Set<String> memberKeys = library.getMemberKeys();
            // Copies each top-level member into the global JS scope; a later library with the same
            // key replaces the earlier global.
            memberKeys.forEach(memberKey -> bindings.putMember(memberKey, library.getMember(memberKey)));
            loadedLibraries.put(libraryName, library);
            return library;
        } catch (Exception e) {
            log.error(String.format("Loading internal library ('%s') failed.", libraryName), e);
            throw new ScriptExecutionException("Unable to load internal library: " + libraryName, e);
        }
    }

    private void validateLibraryName(String libraryName) {
        if (!libraryNamePattern.matcher(libraryName).find()) {
            throw new ScriptExecutionException("Library name '" + libraryName + "' does not match regex ^[a-z0-9\\-]+$");
        }
    }

    /**
     * The name becomes part of the source text, so this relies on validateLibraryName having run.
     */
    private Value executeRequire(String libraryName) {
        return context.eval("js", "require(\"" + libraryName + "\")");
    }
}
