/*
 * Checks every mixin pairing of one Mixin config against a fixed table of mixin simple names and
 * target classes, and records each application that succeeds. Mixin calls onLoad, acceptTargets,
 * shouldApplyMixin, preApply and postApply, and each of them throws on a package, target or
 * pairing outside the table. Later, requireApplied checks that onLoad ran and that every table
 * entry has been applied to its own target. Before judging an entry, it loads any target class
 * that has not been loaded yet.
 */
package com.ixnovik.cities.compat.lostcities;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Config plugin of the compat.lostcities mixins. Every mixin of the package is mandatory: the
 * write scopes, the chunk-status gates, the accessors of the structure probe and the port mixins
 * all guard world generation, so a missing one must not go unnoticed. The plugin records which
 * mixin was applied to which target; {@link #requireApplied()} refuses the Lost Cities binding
 * until all of them are in place.
 */
public final class DtcCitiesMixinPlugin implements IMixinConfigPlugin {
    /**
     * onLoad accepts only this exact package. Mixin class names are stripped of it plus a dot to
     * get the simple names used as table keys.
     */
    static final String MIXIN_PACKAGE = "com.ixnovik.cities.compat.lostcities.mixin";

    /** Each mandatory mixin (simple name) with its one target class. */
    static final Map<String, String> REQUIRED = Map.ofEntries(
            Map.entry("DtcChunkStatusFeaturesMixin", "net.minecraft.world.level.chunk.ChunkStatus"),
            Map.entry("DtcConfiguredFeaturePlaceMixin",
                    "net.minecraft.world.level.levelgen.feature.ConfiguredFeature"),
            Map.entry("DtcV4ChunkStatusStructureStartsMixin", "net.minecraft.world.level.chunk.ChunkStatus"),
            Map.entry("DtcLostCitiesPartGuardMixin", "mcjty.lostcities.worldgen.LostCityTerrainFeature"),
            Map.entry("DtcJigsawStructureAccessor",
                    "net.minecraft.world.level.levelgen.structure.structures.JigsawStructure"),
            Map.entry("DtcSinglePoolElementAccessor",
                    "net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement"),
            Map.entry("DtcStructureTemplatePoolAccessor",
                    "net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool"),
            Map.entry("DtcNaturalCityMaskPlacementMixin",
                    "com.ixnovik.cities.natural.materialization.NaturalCityMaskPlacement"),
            Map.entry("DtcProtoChunkMixin", "net.minecraft.world.level.chunk.ProtoChunk"),
            Map.entry("DtcV4FatalDrainMixin", "net.minecraft.util.thread.BlockableEventLoop"),
            Map.entry("DtcWorldGenRegionMixin", "net.minecraft.server.level.WorldGenRegion"),
            Map.entry("DtcWorldGenTickAccessMixin", "net.minecraft.world.ticks.WorldGenTickAccess"),
            Map.entry("Port201ChunkGeneratorFeaturesMixin", "net.minecraft.world.level.chunk.ChunkGenerator"),
            Map.entry("Port211ServerDataLoadCaptureMixin", "net.minecraft.server.ReloadableServerResources"));

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Applied mixins (simple name) to the target they were applied to. */
    private static final Map<String, String> APPLIED = new ConcurrentHashMap<>();
    /**
     * Set once by onLoad and volatile so that requireApplied sees it from any thread. It stays
     * false if Mixin never loaded this plugin, and requireApplied then throws before checking
     * anything else.
     */
    private static volatile boolean loaded;

    public DtcCitiesMixinPlugin() {
    }

    /** Throws unless every mandatory mixin was applied to its expected target. */
    public static void requireApplied() {
        if (!loaded) {
            throw new IllegalStateException("DTC Lost Cities mixin config was never loaded");
        }
        Set<String> missing = new TreeSet<>();
        for (Map.Entry<String, String> required : REQUIRED.entrySet()) {
            if (!APPLIED.containsKey(required.getKey())) {
                // Mixins apply when their target loads; a target nothing has loaded yet is loaded here.
                try {
                    // With initialize false, loading is enough and static initializers do not run.
                    // A target that cannot be found counts as missing.
                    Class.forName(required.getValue(), false, DtcCitiesMixinPlugin.class.getClassLoader());
                } catch (ClassNotFoundException absent) {
                    missing.add(required.getKey());
                    continue;
                }
            }
            // This also catches a target that loaded without this mixin being applied: APPLIED has
            // no entry, get returns null and equals fails.
            if (!required.getValue().equals(APPLIED.get(required.getKey()))) {
                missing.add(required.getKey());
            }
        }
        // Missing names go into a TreeSet, so one exception lists all of them, sorted.
        if (!missing.isEmpty()) {
            throw new IllegalStateException("DTC Lost Cities runtime mixins are not applied: " + missing);
        }
    }

    /** A snapshot of what was applied, for diagnostics. */
    static Map<String, String> applied() {
        // A sorted copy, so applications recorded later do not change what the caller holds.
        return new TreeMap<>(APPLIED);
    }

    @Override
    public void onLoad(String mixinPackage) {
        if (!MIXIN_PACKAGE.equals(mixinPackage)) {
            throw new IllegalStateException("Unexpected DTC Lost Cities mixin package: " + mixinPackage);
        }
        loaded = true;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Every mixin of this config is mandatory; an unexpected pair is a packaging fault.
        requireExpectedPair(targetClassName, mixinClassName);
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // The check runs one way only: every target this config declares must be in the table. A
        // table target absent from myTargets is not caught here, but requireApplied reports its
        // mixin as missing later.
        if (!Set.copyOf(REQUIRED.values()).containsAll(myTargets)) {
            throw new IllegalStateException("Unexpected DTC Lost Cities mixin targets: " + myTargets);
        }
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        // The pair is checked again just before application, so an unexpected pairing fails before
        // the target class is changed.
        requireExpectedPair(targetClassName, mixinClassName);
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        String simpleName = requireExpectedPair(targetClassName, mixinClassName);
        APPLIED.put(simpleName, targetClassName);
        LOGGER.debug("DTC Lost Cities mixin applied: {} -> {}", simpleName, targetClassName);
    }

    private static String requireExpectedPair(String targetClassName, String mixinClassName) {
        // Example: mixin com.ixnovik.cities.compat.lostcities.mixin.DtcProtoChunkMixin yields
        // DtcProtoChunkMixin, which must target net.minecraft.world.level.chunk.ProtoChunk. A
        // mixin in a subpackage keeps the subpackage in its name, misses the table and fails.
        String prefix = MIXIN_PACKAGE + ".";
        String simpleName = mixinClassName != null && mixinClassName.startsWith(prefix)
                ? mixinClassName.substring(prefix.length()) : null;
        // A null mixin name, a name outside the package, an unknown simple name and a known one
        // aimed at another target all end in the same exception.
        if (simpleName == null || !REQUIRED.containsKey(simpleName)
                || !REQUIRED.get(simpleName).equals(targetClassName)) {
            throw new IllegalStateException("Unexpected DTC Lost Cities mixin mapping: "
                    + targetClassName + " / " + mixinClassName);
        }
        return simpleName;
    }
}
