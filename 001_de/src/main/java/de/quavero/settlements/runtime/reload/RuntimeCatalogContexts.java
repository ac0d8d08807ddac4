package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.util.Objects;

/**
 * Singleton access to the runtime catalog bundle pinned for a world.
 */
public final class RuntimeCatalogContexts {

    private static final RuntimeCatalogContexts INSTANCE = new RuntimeCatalogContexts();

    private RuntimeCatalogContexts() {}

    public static RuntimeCatalogContexts get() {
        return INSTANCE;
    }

    /** Returns the catalog bundle of the world's pinned worldgen context. */
    public DtcRuntimeCatalogBundle require(Object worldIdentity) {
        // Rejects a null identity here. Lookup, and any failure for a world without a pinned
        // context, are left to PinnedWorldgenContexts.
        return PinnedWorldgenContexts.get().require(Objects.requireNonNull(worldIdentity, "world identity")).bundle();
    }
}
