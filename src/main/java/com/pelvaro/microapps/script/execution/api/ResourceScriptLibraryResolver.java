package com.pelvaro.microapps.script.execution.api;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.graalvm.polyglot.Source;

/**
 * Script library resolver that loads script libraries from resources.
 */
public class ResourceScriptLibraryResolver implements ScriptLibraryResolver {

    /**
     * Loads script library source from resource.
     *
     * @param libraryFile file to be imported.
     * @return processed library source wrapped in GraalVM abstraction
     * @throws IOException when library does not exist
     */
    @Override
    public Source loadLibrary(String libraryFile) throws IOException {
        // Checked explicitly, because string concatenation would otherwise turn a null name into a
        // lookup for "null.js".
        if (libraryFile == null) {
            throw new NullPointerException("Library name may not be null");
        }

        // A name such as "foo" resolves to /script/library/js/foo.js on the classpath.
        URL scriptSource = this.getClass().getResource("/script/library/js/" + libraryFile + ".js");
        if (scriptSource == null) {
            throw new IOException("Library file " + libraryFile + " resource does not exist.");
        }

        String bundle = IOUtils.toString(scriptSource, StandardCharsets.UTF_8);
        // The text is decoded as UTF-8 and named after the requested library. The source is marked
        // cached so it can be reused across evaluations.
        return Source.newBuilder("js", bundle, libraryFile)
                .cached(true)
                .build();
    }

    /**
     * Loads script internal library source from resource.
     *
     * @param libraryFile file to be imported.
     * @return processed library source wrapped in GraalVM abstraction
     * @throws IOException when library cannot be read
     */
    @Override
    public Source loadInternalLibrary(String libraryFile) throws IOException {
        URL scriptSource = this.getClass().getResource("/script/library/js/internal/" + libraryFile + ".js");
        if (scriptSource == null) {
            throw new IOException("Library file " + libraryFile + " resource does not exist.");
        }
        // Built directly from the URL and marked internal, which sets it apart from scripts
        // supplied by users.
        return Source.newBuilder("js", scriptSource)
                .cached(true)
                .internal(true)
                .build();
    }
}
