/*
 * A predicate on polyglot sources that accepts only sources whose name was registered through
 * include. Sources without a name are rejected. include returns this, so several names can be
 * chained.
 */
package com.pelvaro.microapps.script.execution;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.graalvm.polyglot.Source;

public class ResourceLimitsSourceFilter implements Predicate<Source> {

    private final Set<String> includedSource = new HashSet<>();

    public ResourceLimitsSourceFilter include(String sourceName) {
        this.includedSource.add(sourceName);
        return this;
    }

    @Override
    public boolean test(Source source) {
        String name = source.getName();
        return name != null && this.includedSource.contains(name);
    }

}
