/*
 * Holds the synchronization types as fixed constants, each identified only by its id string.
 */
package com.ixsarex.services.spi;

public final class SynchronizationType {

    public static final SynchronizationType FULL_SYNCHRONIZATION_TYPE = new SynchronizationType("FULL");
    public static final SynchronizationType INCREMENTAL_SYNCHRONIZATION_TYPE = new SynchronizationType("INCREMENTAL");

    private final String id;

    /**
     * The constructor is private, so FULL and INCREMENTAL are the only instances.
     */
    private SynchronizationType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
