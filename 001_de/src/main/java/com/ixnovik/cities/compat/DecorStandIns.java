/*
 * Translates block ids between the `b7_decor` namespace and the legacy `doomsday_decoration`
 * namespace. A legacy spelling is used only when the alias resolver maps it back to exactly the
 * same id. `tableKey` and `tableId` report legacy spellings where possible, `legacySpelling`
 * rewrites id strings while keeping any state suffix, and `known` accepts registered ids plus
 * legacy ids that alias onto them. The package-private overloads take the resolver as a parameter,
 * so the round-trip check can run with any alias lookup.
 */
package com.ixnovik.cities.compat;

import de.calsator.world.port211.Port211;

import java.util.function.UnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class DecorStandIns {
    public static final String NAMESPACE = "b7_decor";
    public static final String LEGACY_NAMESPACE = "doomsday_decoration";
    private static final String PREFIX = NAMESPACE + ':';
    private static final String LEGACY_PREFIX = LEGACY_NAMESPACE + ':';

    private DecorStandIns() {}

    /** Returns the legacy-namespace spelling of this id when that spelling aliases back to it exactly. */
    public static ResourceLocation legacyOf(ResourceLocation id) {
        return legacyOf(id, legacy -> Port211.resolveAlias(BuiltInRegistries.f_256975_, legacy));
    }

    static ResourceLocation legacyOf(ResourceLocation id, UnaryOperator<ResourceLocation> resolver) {
        // Ids that are null or in another namespace have no legacy form. The path is kept
        // unchanged when switching namespaces.
        if (id == null || !NAMESPACE.equals(id.m_135827_())) return null;
        ResourceLocation legacy = ResourceLocation.fromNamespaceAndPath(LEGACY_NAMESPACE, id.m_135815_());
        return id.equals(resolver.apply(legacy)) ? legacy : null;
    }

    /** Registry key of the block, in its legacy spelling where one exists. */
    public static ResourceLocation tableKey(Block block) {
        // If the lookup yields null, `legacyOf` returns null and the null key passes through to
        // `tableId`.
        ResourceLocation live = BuiltInRegistries.f_256975_.m_7981_(block);
        ResourceLocation legacy = legacyOf(live);
        return legacy != null ? legacy : live;
    }

    public static String tableId(BlockState state) {
        ResourceLocation key = tableKey(state.m_60734_());
        return key == null ? "" : key.toString();
    }

    /** Rewrites a decor stand-in id, with an optional state suffix, to its legacy spelling. */
    public static String legacySpelling(String id) {
        return legacySpelling(id, legacy -> Port211.resolveAlias(BuiltInRegistries.f_256975_, legacy));
    }

    static String legacySpelling(String id, UnaryOperator<ResourceLocation> resolver) {
        // Strings that are null or lack the `b7_decor:` prefix are returned as given.
        if (id == null || !id.startsWith(PREFIX)) return id;
        int bracket = id.indexOf('[');
        String name = bracket < 0 ? id : id.substring(0, bracket);
        // Example: "b7_decor:lamp[lit=true]" splits into the name "b7_decor:lamp" and the suffix
        // "[lit=true]". If the alias check passes, the result is
        // "doomsday_decoration:lamp[lit=true]".
        ResourceLocation legacy = legacyOf(ResourceLocation.m_135820_(name), resolver);
        return legacy == null ? id : legacy.toString() + id.substring(name.length());
    }

    public static boolean known(ResourceLocation id) {
        if (id == null) return false;
        if (BuiltInRegistries.f_256975_.m_7804_(id)) return true;
        if (!LEGACY_NAMESPACE.equals(id.m_135827_())) return false;
        // A legacy id counts only when it aliases to a registered decor stand-in.
        ResourceLocation resolved = Port211.resolveAlias(BuiltInRegistries.f_256975_, id);
        // The resolved id must differ from the input and pass `legacyOf`, which requires the
        // `b7_decor` namespace and an exact round trip.
        return resolved != null && !resolved.equals(id) && legacyOf(resolved) != null
                && BuiltInRegistries.f_256975_.m_7804_(resolved);
    }

    public static boolean isLegacyText(String id) {
        // A purely textual prefix test with no registry lookup.
        return id != null && id.startsWith(LEGACY_PREFIX);
    }
}
