/*
 * Registers, when the class initializes, an export of Truffle's InteropLibrary for DAPIOException,
 * so interop callers can ask such objects for their exception type and exit status. The export
 * hands out two library variants. Uncached puts each message behind a TruffleBoundary, while
 * Cached casts with castExact against the class recorded at creation. Both accept only receivers
 * of exactly that recorded class and delegate each message straight to the receiver's own methods.
 */
package com.oracle.truffle.tools.dap.instrument;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ExceptionType;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(DAPIOException.class)
final class DAPIOExceptionGen {

    private DAPIOExceptionGen() {
    }

    /**
     * Used only in the accepts assertions, to check that a receiver of the exported class does not
     * also supply dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Registers the export once, when this holder class initializes.
        LibraryExport.register(DAPIOException.class, new InteropLibraryExports());
    }

    @GeneratedBy(DAPIOException.class)
    static class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, DAPIOException.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The receiver type is checked only by assertion; with assertions off, a wrong
            // receiver fails at the cast in the Uncached constructor.
            assert receiver instanceof DAPIOException;
            InteropLibrary uncached = new InteropLibraryExports.Uncached(receiver);
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof DAPIOException;
            return new InteropLibraryExports.Cached(receiver);
        }

        @GeneratedBy(DAPIOException.class)
        static class Uncached extends InteropLibrary {

            /**
             * Exact runtime class of the receiver this library was created for; accepts compares
             * against it.
             */
            private final Class<? extends DAPIOException> receiverClass_;

            protected Uncached(Object receiver) {
                receiverClass_ = ((DAPIOException) receiver).getClass();
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != receiverClass_ || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // isExact requires the very same class, so a subclass instance is not accepted by
                // a library created for its parent class.
                return CompilerDirectives.isExact(receiver, receiverClass_);
            }

            @Override
            public final boolean isAdoptable() {
                // Returning false keeps this instance from being adopted into a node tree.
                return false;
            }

            @Override
            public final NodeCost getCost() {
                // The reported cost marks this variant as the generic, unspecialized form.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public ExceptionType getExceptionType(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((DAPIOException) receiver).getExceptionType();
            }

            @Override
            @TruffleBoundary
            public int getExceptionExitStatus(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((DAPIOException) receiver).getExceptionExitStatus();
            }
        }

        @GeneratedBy(DAPIOException.class)
        static class Cached extends InteropLibrary {

            private final Class<? extends DAPIOException> receiverClass_;

            protected Cached(Object receiver) {
                DAPIOException castReceiver = (DAPIOException) receiver;
                // The cast fails with ClassCastException when the receiver is not a
                // DAPIOException.
                receiverClass_ = castReceiver.getClass();
            }

            @Override
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != receiverClass_ || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return CompilerDirectives.isExact(receiver, receiverClass_);
            }

            @Override
            public ExceptionType getExceptionType(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // castExact casts to the recorded class, letting the compiler treat the receiver
                // as exactly that class; accepts has already been asserted above.
                DAPIOException reports = CompilerDirectives.castExact(receiver, receiverClass_);
                return reports.getExceptionType();
            }

            @Override
            public int getExceptionExitStatus(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DAPIOException reports = CompilerDirectives.castExact(receiver, receiverClass_);
                return reports.getExceptionExitStatus();
            }
        }
    }
}
