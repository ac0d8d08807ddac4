/*
 * Derives from a native asset catalog the set of mod namespaces its ids reference, and fails when
 * any of those mods is not loaded.
 */
package com.ixnovik.cities.natural.runtime;

import java.util.Set;
import java.util.TreeSet;

import net.minecraftforge.fml.ModList;

/**
 * The native assets name their providers by namespace (city style, buildings and street part);
 * every such provider must be installed before the assets are used.
 */
public final class NativeRuntimeModRequirements {
    /** Namespaces that need no separate mod. */
    private static final Set<String> BUILT_IN = Set.of("minecraft", "b7_cities");

    private NativeRuntimeModRequirements() {
    }

    /** The mod ids the catalog's assets need. */
    public static Set<String> requiredMods(NativeAssetCatalog catalog) {
        Set<String> mods = new TreeSet<>();
        for (NativeAssetCatalog.Entry entry : catalog.entries()) {
            // The namespace is the text before the first colon; an id with no colon or a leading
            // colon adds nothing, and "minecraft" and "b7_cities" are skipped. The TreeSet removes
            // duplicates and sorts the names.
            for (String id : new String[]{entry.cityStyleId(), entry.buildingId(), entry.streetPartId(), entry.multiBuildingId()}) {
                int colon = id.indexOf(':');
                if (colon > 0 && !BUILT_IN.contains(id.substring(0, colon))) {
                    mods.add(id.substring(0, colon));
                }
            }
        }
        return mods;
    }

    public static void requireInstalled(NativeAssetCatalog catalog) {
        Set<String> missing = new TreeSet<>();
        for (String mod : requiredMods(catalog)) {
            // Every missing mod is collected before failing, so the error lists all of them in
            // sorted order.
            if (!ModList.get().isLoaded(mod)) {
                missing.add(mod);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Native city assets need mods that are not installed: " + missing);
        }
    }
}
