/*
 * Registers the debug protocol server instrument with Truffle under id dap and tells the framework
 * how to create it. create returns a new DAPInstrument on each call, and no service classes are
 * declared.
 */
package com.oracle.truffle.tools.dap.instrument;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;

import java.util.Collection;
import java.util.Collections;

@GeneratedBy(DAPInstrument.class)
@TruffleInstrument.Registration(
    id = "dap",
    name = "Debug Protocol Server",
    version = "0.1")
public final class DAPInstrumentProvider implements TruffleInstrument.Provider {

    public String getInstrumentClassName() {
        return "com.oracle.truffle.tools.dap.instrument.DAPInstrument";
    }

    public TruffleInstrument create() {
        return new DAPInstrument();
    }

    public Collection<String> getServicesClassNames() {
        return Collections.emptySet();
    }
}
