/*
 * Builds a noise chunk generator that accepts only a DtcMacroBiomeSource, generator version 10 and
 * a single preset id, and both the codec and the private constructor enforce this. Creating the
 * structure state binds the world seed into the macro source once; a later call with a different
 * seed is rejected. Structure starts need a published pilot policy and run inside a
 * StructureAccess that re-registers valid starts touching its effect envelope. Decoration places
 * macro-plan settlements first and then, unless the policy suppresses features, the inherited
 * decoration and phase-four decor. SemanticDescriptor folds the generator identity and the nested
 * biome-source descriptor into one hashed root.
 */
package de.quavero.settlements.runtime.worldgen.biome.source;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.worldgen.MacroPlanSettlements;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorWorldgen;
import de.quavero.settlements.runtime.worldgen.v10.CityWorldV10Versions;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotPolicyUnavailableException;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotRegionPolicy;
import de.quavero.settlements.runtime.worldgen.v9.facts.V10PilotRegionAuthority;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Noise-based chunk generator bound to the DTC macro biome source and the V10 pilot region policy.
 */
public final class DtcCityWorldV10ChunkGenerator extends NoiseBasedChunkGenerator {
    /**
     * Pinned: the codec's intRange(10, 10) rejects any other stored value on decode and encode,
     * and the private constructor throws for it too.
     */
    public static final int GENERATOR_VERSION = 10;
    public static final String GENERATOR_ID = "b7_settlements:city_world_v10_noise_v1";
    /**
     * Shared by both directions of flatXmap, so a wrong preset id fails when reading saved data
     * and also when writing it; the error message is built only when it is needed.
     */
    private static final Function<String, DataResult<String>> PRESET_CHECK =
            id -> "dtc:dtc_city_normal".equals(id)
                    ? DataResult.success(id)
                    : DataResult.error(() -> "unsupported city-world-v10 preset identity");
    private static final Codec<String> PRESET_CODEC =
            Codec.STRING.flatXmap(PRESET_CHECK, PRESET_CHECK);
    /**
     * Decoded values go through the private four-argument constructor, which repeats the source,
     * version and preset checks. A biome_source that is not a DtcMacroBiomeSource therefore fails
     * there with IllegalArgumentException rather than as a codec error.
     */
    public static final MapCodec<DtcCityWorldV10ChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(generator -> generator.macroBiomeSource),
            NoiseGeneratorSettings.f_64431_.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::m_224341_),
            Codec.intRange(GENERATOR_VERSION, GENERATOR_VERSION)
                    .fieldOf("generator_version").forGetter(DtcCityWorldV10ChunkGenerator::generatorVersion),
            PRESET_CODEC.fieldOf("preset_id").forGetter(DtcCityWorldV10ChunkGenerator::presetId)
    ).apply(instance, DtcCityWorldV10ChunkGenerator::new));
    /**
     * The same object handed to the superclass, kept with its concrete type after
     * requireMacroSource has checked it.
     */
    private final DtcMacroBiomeSource macroBiomeSource;
    private final int generatorVersion;
    private final String presetId;
    /**
     * These two fields are read and written only under synchronized(this) in the structure-state
     * method, and only to detect a seed change. The public boundWorldSeed() accessor reports the
     * macro source's seed, not this field.
     */
    private long boundWorldSeed;
    private boolean worldSeedBound;

    public DtcCityWorldV10ChunkGenerator(BiomeSource biomeSource,
            Holder<NoiseGeneratorSettings> settings) {
        // Direct construction uses the only version and preset that the checks accept.
        this(biomeSource, settings, GENERATOR_VERSION, "dtc:dtc_city_normal");
    }

    private DtcCityWorldV10ChunkGenerator(BiomeSource biomeSource,
            Holder<NoiseGeneratorSettings> settings, int generatorVersion, String presetId) {
        // requireMacroSource runs as the super argument, so a wrong source type throws before the
        // superclass is built, and the cast below cannot fail.
        super(requireMacroSource(biomeSource), settings);
        if (generatorVersion != GENERATOR_VERSION) {
            throw new IllegalArgumentException("unsupported city-world-v10 generator version");
        }
        if (!"dtc:dtc_city_normal".equals(presetId)) {
            throw new IllegalArgumentException("unsupported city-world-v10 preset identity");
        }
        this.macroBiomeSource = (DtcMacroBiomeSource) biomeSource;
        this.generatorVersion = generatorVersion;
        this.presetId = presetId;
    }

    public int generatorVersion() {
        return generatorVersion;
    }

    public String presetId() {
        return presetId;
    }

    /**
     * The settings holder must carry a registry key; a holder without one makes this throw
     * IllegalStateException, because the key's string form becomes part of the descriptor and its
     * hash.
     */
    public SemanticDescriptor semanticDescriptor() {
        String noiseSettingsId = m_224341_().m_203543_()
                .map(key -> key.m_135782_().toString())
                .orElseThrow(() -> new IllegalStateException(
                        "city-world-v10 noise settings must be registry-keyed"));
        return new SemanticDescriptor(GENERATOR_ID, generatorVersion, presetId,
                CityWorldV10Versions.SEMANTIC_ROOT, noiseSettingsId,
                macroBiomeSource.semanticDescriptor());
    }

    /**
     * Empty until the macro source has been bound.
     */
    public Optional<ZoneLayoutSnapshot> boundZoneLayoutSnapshot() {
        return macroBiomeSource.boundSnapshot();
    }

    public OptionalLong boundWorldSeed() {
        return macroBiomeSource.boundSeed();
    }

    /** The macro biome source this generator was built with. */
    public DtcMacroBiomeSource macroBiomeSource() {
        return macroBiomeSource;
    }

    /** The pilot region policy bound to this generator, if one has been published. */
    public Optional<V10PilotRegionPolicy.Ready> boundPilotPolicy() {
        return V10PilotRegionAuthority.boundPilotPolicy(this);
    }

    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk,
            StructureManager structureManager) {
        // try-with-resources closes the decoration access on every path, including the early
        // return and any exception.
        try (V10PilotRegionAuthority.DecorationAccess access =
                V10PilotRegionAuthority.openDecorationSource(this, level, chunk)) {
            // The macro plan's settlements are written first, also where features are suppressed.
            if (level instanceof WorldGenRegion region) {
                // Only a WorldGenRegion level gets settlements or phase-four decor; any other
                // WorldGenLevel still goes through the suppression check and the inherited step.
                MacroPlanSettlements.place(region, chunk, this);
            }
            if (access.suppressesFeatures()) {
                // With features suppressed, neither the inherited decoration nor the phase-four
                // decor runs for this chunk, but the settlements above are already written.
                return;
            }
            super.m_213609_(level, chunk, structureManager);
            if (level instanceof WorldGenRegion region) {
                PhaseFourDecorWorldgen.place(region, chunk, this, structureManager);
            }
        }
    }

    @Override
    public void m_255037_(RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState,
            StructureManager structureManager, ChunkAccess chunk,
            StructureTemplateManager templateManager) {
        // May be null when no server is running or no loaded level uses this generator; it is
        // passed to openStructureSource unchanged.
        ResourceKey<Level> dimension = generatingDimension();
        // Checked before the input checks, so a missing policy is reported as MISSING_POLICY even
        // when the inputs are also null.
        if (!V10PilotRegionAuthority.hasPublishedPolicy(this)) {
            throw new V10PilotPolicyUnavailableException(
                    V10PilotPolicyUnavailableException.Reason.MISSING_POLICY,
                    "V10 worldgen cannot run before level-bound policy publication");
        }
        if (structureState == null || structureManager == null || chunk == null) {
            throw new V10PilotPolicyUnavailableException(
                    V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                    "V10 STRUCTURE_STARTS requires complete engine inputs");
        }
        try (V10PilotRegionAuthority.StructureAccess access =
                V10PilotRegionAuthority.openStructureSource(
                        this, dimension, structureState.m_254887_(), chunk)) {
            super.m_255037_(registryAccess, structureState, structureManager, chunk,
                    templateManager);
            // Re-register valid starts whose bounds touch the policy's effect envelope.
            Map<Structure, StructureStart> before = new LinkedHashMap<>(chunk.m_6633_());
            SectionPos origin = SectionPos.m_175562_(chunk);
            for (Map.Entry<Structure, StructureStart> entry : before.entrySet()) {
                StructureStart start = entry.getValue();
                // Null entries and starts that fail their validity check are never re-registered.
                if (start == null || !start.m_73603_()) {
                    continue;
                }
                BoundingBox occupiedEffectBox = start.m_73601_();
                // Only boxes that intersect the envelope are touched; for example, a start whose
                // box lies wholly outside it keeps the entry the inherited step left.
                if (access.intersectsEffectEnvelope(occupiedEffectBox)) {
                    structureManager.m_220516_(origin, entry.getKey(),
                            StructureStart.f_73561_, chunk);
                }
            }
        }
    }

    protected Codec<? extends ChunkGenerator> m_6909_() {
        // Resolves the registered codec at call time, so the registry entry must exist before this
        // is called.
        return RuntimeWorldgenRegistries.CITY_WORLD_V10_CHUNK_GENERATOR.get();
    }

    @Override
    public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> structureSets,
            RandomState random, long seed) {
        // Example: a first call with seed 42 binds 42. A repeat call with 42 passes and rebinds
        // the macro source with the same value. A call with 43 throws here, before the superclass
        // builds any state.
        synchronized (this) {
            if (worldSeedBound && boundWorldSeed != seed) {
                throw new IllegalStateException("city-world-v10 generator cannot change its world seed");
            }
            macroBiomeSource.bindSeed(seed);
            boundWorldSeed = seed;
            worldSeedBound = true;
        }
        // Runs outside the lock; only the seed check and the binding are serialised.
        return super.m_255169_(structureSets, random, seed);
    }

    private static DtcMacroBiomeSource requireMacroSource(BiomeSource biomeSource) {
        if (biomeSource instanceof DtcMacroBiomeSource macro) {
            return macro;
        }
        throw new IllegalArgumentException(
                "city-world-v10 generator requires the pinned DTC macro biome source");
    }

    /**
     * Finds the level whose chunk source reports this exact instance as its generator, compared by
     * identity. It returns the first match, or null if no server is running or no level matches.
     */
    private ResourceKey<Level> generatingDimension() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_7726_().m_8481_() == this) {
                return level.m_46472_();
            }
        }
        return null;
    }

    /** Semantic binding covering both the noise generator and nested macro-source semantics. */
    public static final class SemanticDescriptor {
        private final String generatorId;
        private final int generatorVersion;
        private final String presetId;
        private final String semanticRoot;
        private final String noiseSettingsId;
        private final DtcMacroBiomeSource.SemanticDescriptor biomeSource;
        /**
         * Computed once in the constructor from every other field, so the getters and the root
         * always agree.
         */
        private final String descriptorRoot;

        private SemanticDescriptor(String generatorId, int generatorVersion, String presetId,
                String semanticRoot, String noiseSettingsId,
                DtcMacroBiomeSource.SemanticDescriptor biomeSource) {
            this.generatorId = generatorId;
            this.generatorVersion = generatorVersion;
            this.presetId = presetId;
            this.semanticRoot = semanticRoot;
            this.noiseSettingsId = noiseSettingsId;
            this.biomeSource = biomeSource;
            this.descriptorRoot = descriptorRoot(generatorId, generatorVersion, presetId,
                    semanticRoot, noiseSettingsId, biomeSource);
        }

        private static String descriptorRoot(String generatorId, int generatorVersion,
                String presetId, String semanticRoot, String noiseSettingsId,
                DtcMacroBiomeSource.SemanticDescriptor biomeSource) {
            // One value per line after a fixed header, in a fixed order. Reordering, adding or
            // changing any value changes the hash. For example, biome ids "a" then "b" contribute
            // the lines "a\n" and "b\n".
            StringBuilder text = new StringBuilder(1024)
                    .append("DTC-V10-GENERATOR-DESCRIPTOR-V1\n").append(generatorId).append('\n')
                    .append(generatorVersion).append('\n').append(presetId).append('\n')
                    .append(semanticRoot).append('\n').append(noiseSettingsId).append('\n')
                    .append(biomeSource.biomeSourceId()).append('\n');
            // The ordered id lists are written with no count, so each list's length is implied
            // only by the field lines that follow it.
            for (String id : biomeSource.orderedBiomeIds()) text.append(id).append('\n');
            text.append(biomeSource.nativeBiomeSourceClass()).append('\n');
            for (String id : biomeSource.orderedNativeBiomeIds()) text.append(id).append('\n');
            text.append(biomeSource.progressionHash()).append('\n')
                    .append(biomeSource.layoutVersion()).append('\n')
                    .append(biomeSource.cityClearanceBlocks()).append('\n');
            // The text is encoded as UTF-8 before hashing, so non-ASCII ids give the same root on
            // every platform's default charset.
            return Hashing.sha256(text.toString().getBytes(StandardCharsets.UTF_8));
        }

        public String generatorId() { return generatorId; }
        public int generatorVersion() { return generatorVersion; }
        public String presetId() { return presetId; }
        public String semanticRoot() { return semanticRoot; }
        public String noiseSettingsId() { return noiseSettingsId; }
        public DtcMacroBiomeSource.SemanticDescriptor biomeSource() { return biomeSource; }
        public String descriptorRoot() { return descriptorRoot; }
    }
}
