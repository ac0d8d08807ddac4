/*
 * Maps each biome-coordinate query to either a preserved native Overworld water or shore biome or
 * one of ten configured zone biomes, chosen from a seed-bound macro zone layout. The configured
 * holders, progression hash, layout version and clearance radius are fixed at construction, and
 * construction rejects inputs outside those rules. bindSeed must run before any sampling: it
 * builds the zone layout once, and later calls must use the same seed. bindInitializationSnapshot
 * can then replace that layout with an externally supplied snapshot, which is frozen once
 * committed. Each zone gets an open biome near its trader anchor and elsewhere an open or
 * alternate variant picked by smooth per-zone value noise.
 */
package de.quavero.settlements.runtime.worldgen.biome.source;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshotFactory;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

public final class DtcMacroBiomeSource extends BiomeSource {
    public static final String BIOME_SOURCE_ID = "b7_settlements:macro_zones";
    /**
     * Side length of the square grid cells used by variantNoise; the noise is interpolated between
     * cell corners, so variants change gradually across roughly this distance.
     */
    public static final int VARIANT_CELL_SIZE_BLOCKS = 512;
    /**
     * Layout version assumed when a serialized source has no layout_version field.
     */
    static final int MISSING_LAYOUT_VERSION = 1;
    /**
     * Equals 2^-53, so a 53-bit unsigned integer multiplied by it lands in [0, 1).
     */
    private static final double HASH_TO_UNIT = 1.0d / (1L << 53);
    private static final long X_GAMMA = 0x9e3779b97f4a7c15L;
    private static final long Z_GAMMA = -3335678366873096957L;

    /**
     * Field order in group must match the constructor's parameter order, because apply passes
     * values positionally; the snow fields come before the radioactive ones here and in the
     * constructor. layout_version decodes only 1 to 3, and city_clearance_blocks accepts only
     * 1024.
     */
    public static final MapCodec<DtcMacroBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("native_overworld").forGetter(source -> source.nativeOverworld),
            Biome.f_47431_.fieldOf("start_forest_open").forGetter(source -> source.startForestOpen),
            Biome.f_47431_.fieldOf("start_forest_pine").forGetter(source -> source.startForestPine),
            Biome.f_47431_.fieldOf("burnt_forest_open").forGetter(source -> source.burntForestOpen),
            Biome.f_47431_.fieldOf("burnt_forest_charred").forGetter(source -> source.burntForestCharred),
            Biome.f_47431_.fieldOf("desert_open").forGetter(source -> source.desertOpen),
            Biome.f_47431_.fieldOf("desert_sandstone").forGetter(source -> source.desertSandstone),
            Biome.f_47431_.fieldOf("snow_open").forGetter(source -> source.snowOpen),
            Biome.f_47431_.fieldOf("snow_pine").forGetter(source -> source.snowPine),
            Biome.f_47431_.fieldOf("radioactive_open").forGetter(source -> source.radioactiveOpen),
            Biome.f_47431_.fieldOf("radioactive_dead").forGetter(source -> source.radioactiveDead),
            Codec.STRING.fieldOf("progression_hash").forGetter(source -> source.progressionHash),
            Codec.intRange(1, 3)
                .optionalFieldOf("layout_version", MISSING_LAYOUT_VERSION)
                .forGetter(source -> source.layoutVersion),
            Codec.intRange(1024, 1024)
                .optionalFieldOf("city_clearance_blocks", 1024)
                .forGetter(source -> source.cityClearanceBlocks)
        ).apply(instance, DtcMacroBiomeSource::new));

    private final BiomeSource nativeOverworld;
    private final Holder<Biome> startForestOpen;
    private final Holder<Biome> startForestPine;
    private final Holder<Biome> burntForestOpen;
    private final Holder<Biome> burntForestCharred;
    private final Holder<Biome> desertOpen;
    private final Holder<Biome> desertSandstone;
    private final Holder<Biome> radioactiveOpen;
    private final Holder<Biome> radioactiveDead;
    private final Holder<Biome> snowOpen;
    private final Holder<Biome> snowPine;
    private final String progressionHash;
    private final int layoutVersion;
    private final int cityClearanceBlocks;
    /**
     * Null until bindSeed; seed and snapshot travel together in one record, so a single volatile
     * write replaces both and readers never see a seed paired with another seed's snapshot.
     */
    private volatile BoundLayout boundLayout;
    /**
     * Set once a snapshot has been committed through bindInitializationSnapshot; after that only
     * an equal snapshot may be bound again.
     */
    private volatile boolean initializationSnapshotBound;

    public DtcMacroBiomeSource(
        BiomeSource nativeOverworld,
        Holder<Biome> startForestOpen,
        Holder<Biome> startForestPine,
        Holder<Biome> burntForestOpen,
        Holder<Biome> burntForestCharred,
        Holder<Biome> desertOpen,
        Holder<Biome> desertSandstone,
        Holder<Biome> snowOpen,
        Holder<Biome> snowPine,
        Holder<Biome> radioactiveOpen,
        Holder<Biome> radioactiveDead,
        String progressionHash,
        int layoutVersion,
        int cityClearanceBlocks
    ) {
        this.nativeOverworld = Objects.requireNonNull(nativeOverworld, "native Overworld biome source");
        // Only a MultiNoiseBiomeSource that matches the
        // MultiNoiseBiomeSourceParameterLists.f_273878_ preset is accepted; any other source fails
        // here even though it is not null.
        if (!(nativeOverworld instanceof MultiNoiseBiomeSource noiseSource)
                || !noiseSource.m_274493_(MultiNoiseBiomeSourceParameterLists.f_273878_)) {
            throw new IllegalArgumentException("native biome source must be the stable minecraft:overworld preset");
        }
        this.startForestOpen = requireHolder(startForestOpen, "start forest open biome");
        this.startForestPine = requireHolder(startForestPine, "start forest pine biome");
        this.burntForestOpen = requireHolder(burntForestOpen, "burnt forest open biome");
        this.burntForestCharred = requireHolder(burntForestCharred, "burnt forest charred biome");
        this.desertOpen = requireHolder(desertOpen, "desert open biome");
        this.desertSandstone = requireHolder(desertSandstone, "desert sandstone biome");
        this.snowOpen = requireHolder(snowOpen, "snow open biome");
        this.snowPine = requireHolder(snowPine, "snow pine biome");
        this.radioactiveOpen = requireHolder(radioactiveOpen, "radioactive open biome");
        this.radioactiveDead = requireHolder(radioactiveDead, "radioactive dead biome");
        // Trims and lowercases the hash, so uppercase or space-padded input is accepted, while
        // null or anything other than 64 hex digits throws.
        this.progressionHash = canonicalHash(progressionHash);
        // The codec's 1-to-3 range is only a first filter; the factory has the final say on which
        // versions are supported.
        if (!ZoneLayoutSnapshotFactory.isSupportedLayoutVersion(layoutVersion)) {
            throw new IllegalArgumentException("unsupported DTC layout version " + layoutVersion);
        }
        if (cityClearanceBlocks != 1024) {
            throw new IllegalArgumentException("DTC city biome clearance contract mismatch");
        }
        this.layoutVersion = layoutVersion;
        this.cityClearanceBlocks = cityClearanceBlocks;
    }

    /**
     * Double-checked locking: the unsynchronized read serves the common already-bound case, and
     * the second read inside the lock stops two threads racing to build the layout twice. A
     * different seed on a later call throws IllegalStateException instead of rebinding.
     */
    public void bindSeed(long worldSeed) {
        BoundLayout currentBinding = boundLayout;
        if (currentBinding != null) {
            requireSameSeed(currentBinding, worldSeed);
            return;
        }
        synchronized (this) {
            currentBinding = boundLayout;
            if (currentBinding != null) {
                requireSameSeed(currentBinding, worldSeed);
                return;
            }
            // Version 3 uses the shared-ring factory; versions 1 and 2 build the layout through
            // the general factory with a TraderAnchorPlanner seeded by the same world seed.
            ZoneLayoutSnapshot layout = layoutVersion == 3
                ? ZoneLayoutSnapshotFactory.createSharedRing(worldSeed, progressionHash)
                : ZoneLayoutSnapshotFactory.create(
                    worldSeed,
                    progressionHash,
                    layoutVersion,
                    new TraderAnchorPlanner(worldSeed)
                );
            boundLayout = new BoundLayout(worldSeed, layout);
        }
    }

    public Optional<ZoneLayoutSnapshot> boundSnapshot() {
        BoundLayout bound = boundLayout;
        return bound == null ? Optional.empty() : Optional.of(bound.snapshot());
    }

    public OptionalLong boundSeed() {
        BoundLayout bound = boundLayout;
        return bound == null ? OptionalLong.empty() : OptionalLong.of(bound.worldSeed());
    }

    public String progressionHash() {
        return progressionHash;
    }

    public int layoutVersion() {
        return layoutVersion;
    }

    /**
     * The ten configured ids are listed in a fixed order, and the preserved native ids are sorted,
     * so equal configurations give equal descriptors whatever order the native source reports its
     * biomes in. Throws if any holder, configured or native, lacks a registry key.
     */
    public SemanticDescriptor semanticDescriptor() {
        return new SemanticDescriptor(
            BIOME_SOURCE_ID,
            List.of(
                stableId(startForestOpen),
                stableId(startForestPine),
                stableId(burntForestOpen),
                stableId(burntForestCharred),
                stableId(desertOpen),
                stableId(desertSandstone),
                stableId(snowOpen),
                stableId(snowPine),
                stableId(radioactiveOpen),
                stableId(radioactiveDead)
            ),
            nativeOverworld.getClass().getName(),
            nativeOverworld.m_207840_().stream()
                .filter(DtcMacroBiomeSource::preservesNativeHydrology)
                .map(DtcMacroBiomeSource::stableId)
                .sorted()
                .toList(),
            progressionHash,
            layoutVersion,
            cityClearanceBlocks
        );
    }

    /**
     * Requires bindSeed with the same seed first, plus a snapshot whose layout version and
     * progression hash equal this source's. The first call may swap the seed-derived layout for
     * any matching snapshot; later calls succeed only with an equal snapshot.
     */
    public synchronized void bindInitializationSnapshot(long worldSeed, ZoneLayoutSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "zone layout snapshot");
        BoundLayout bound = boundLayout;
        if (bound == null) {
            throw new IllegalStateException("DTC macro biome source must be seed-bound first");
        }
        requireSameSeed(bound, worldSeed);
        if (snapshot.layoutVersion() != layoutVersion || !snapshot.progressionHash().equals(progressionHash)) {
            throw new IllegalArgumentException("DTC initialization layout contract mismatch");
        }
        if (initializationSnapshotBound && !bound.snapshot().equals(snapshot)) {
            throw new IllegalStateException("DTC macro biome layout cannot move after initialization was committed");
        }
        boundLayout = new BoundLayout(worldSeed, snapshot);
        initializationSnapshotBound = true;
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        return Stream.concat(
            nativeOverworld.m_207840_().stream()
                .filter(DtcMacroBiomeSource::preservesNativeHydrology),
            Stream.of(
                startForestOpen,
                startForestPine,
                burntForestOpen,
                burntForestCharred,
                desertOpen,
                desertSandstone,
                snowOpen,
                snowPine,
                radioactiveOpen,
                radioactiveDead
            )
        ).distinct();
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return RuntimeWorldgenRegistries.MACRO_ZONE_BIOME_SOURCE.get();
    }

    @Override
    public Holder<Biome> m_203407_(int biomeX, int biomeY, int biomeZ, Climate.Sampler climateSampler) {
        BoundLayout bound = boundLayout;
        if (bound == null) {
            throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
        }
        // QuartPos converts the biome-grid coordinates into block coordinates, which the zone
        // sampler, clearance check and noise all use.
        int blockX = QuartPos.m_175402_(biomeX);
        int blockZ = QuartPos.m_175402_(biomeZ);
        Holder<Biome> nativeBiome = nativeBiomeAt(biomeX, biomeY, biomeZ, climateSampler);
        if (preservesNativeHydrology(nativeBiome)) {
            return nativeBiome;
        }
        MacroZone zone = MacroZoneSampler.sample(bound.snapshot(), bound.worldSeed(), blockX, blockZ);
        if (insideTraderClearance(bound.snapshot(), zone, blockX, blockZ)) {
            return openBiome(zone);
        }
        double sharedVariantNoise = variantNoise(bound.worldSeed(), zone, blockX, blockZ);
        // variantNoise lies in [-1, 1); values at or above -0.1 pick the open biome. If all four
        // cell corners hash to -0.5, the result is -0.5 and the alternate biome is returned.
        return sharedVariantNoise >= -0.1d ? openBiome(zone) : alternateBiome(zone);
    }

    /**
     * The first anchor in the snapshot that belongs to the given zone decides the result; anchors
     * of other zones are skipped, and a zone with no anchor is never inside clearance.
     */
    private boolean insideTraderClearance(ZoneLayoutSnapshot snapshot, MacroZone zone, int blockX, int blockZ) {
        // Squared distances are compared in long to avoid int overflow. With the radius 1024 the
        // limit is 1,048,576, so an offset of dx = 600, dz = 800 gives 1,000,000 and counts as
        // inside.
        long limit = (long) cityClearanceBlocks * cityClearanceBlocks;
        for (ZoneLayoutSnapshot.TraderAnchor anchor : snapshot.traderAnchors()) {
            if (anchor.zone() != zone) {
                continue;
            }
            long dx = (long) blockX - anchor.x();
            long dz = (long) blockZ - anchor.z();
            return dx * dx + dz * dz <= limit;
        }
        return false;
    }

    private Holder<Biome> openBiome(MacroZone zone) {
        // Switch expression with no default: a new MacroZone constant needs a case here and in
        // alternateBiome, or these switches stop compiling.
        return switch (zone) {
            case START_FOREST -> startForestOpen;
            case BURNT_FOREST -> burntForestOpen;
            case DESERT -> desertOpen;
            case SNOW -> snowOpen;
            case RADIOACTIVE -> radioactiveOpen;
        };
    }

    private Holder<Biome> alternateBiome(MacroZone zone) {
        return switch (zone) {
            case START_FOREST -> startForestPine;
            case BURNT_FOREST -> burntForestCharred;
            case DESERT -> desertSandstone;
            case SNOW -> snowPine;
            case RADIOACTIVE -> radioactiveDead;
        };
    }

    /** Samples the macro biome at the given block column and reports whether it is a desert variant. */
    public boolean isDtcDesertLandBiome(int blockX, int blockZ, Climate.Sampler climateSampler) {
        // Converts block to quart coordinates and samples at biome y 16, block height 64. The
        // identity comparison works because m_203407_ hands back the exact desert holder fields; a
        // preserved native biome or an unbound source gives false or throws as m_203407_ does.
        Holder<Biome> biome = m_203407_(QuartPos.m_175400_(blockX), 16, QuartPos.m_175400_(blockZ), climateSampler);
        return biome == desertOpen || biome == desertSandstone;
    }

    public Holder<Biome> nativeBiomeAt(int biomeX, int biomeY, int biomeZ, Climate.Sampler climateSampler) {
        // A null climate sampler fails here with NullPointerException before the native source is
        // queried.
        return nativeOverworld.m_203407_(biomeX, biomeY, biomeZ, Objects.requireNonNull(climateSampler, "climate sampler"));
    }

    /**
     * Value noise over 512-block cells: the four corner values are blended with the smoothstep
     * curve 3t^2 - 2t^3. floorDiv keeps negative coordinates in the right cell: blockX = -1 gives
     * cellX = -1 and fractionX = 511/512. A fraction of 0.25 smooths to 0.15625, and 0.5 stays
     * 0.5.
     */
    private static double variantNoise(long worldSeed, MacroZone zone, int blockX, int blockZ) {
        int cellX = Math.floorDiv(blockX, VARIANT_CELL_SIZE_BLOCKS);
        int cellZ = Math.floorDiv(blockZ, VARIANT_CELL_SIZE_BLOCKS);
        double fractionX = (blockX - (long) cellX * VARIANT_CELL_SIZE_BLOCKS) / (double) VARIANT_CELL_SIZE_BLOCKS;
        double fractionZ = (blockZ - (long) cellZ * VARIANT_CELL_SIZE_BLOCKS) / (double) VARIANT_CELL_SIZE_BLOCKS;
        double smoothX = fractionX * fractionX * (3.0d - 2.0d * fractionX);
        double smoothZ = fractionZ * fractionZ * (3.0d - 2.0d * fractionZ);
        // Mixing the zone's progression index into the seed gives each zone its own noise pattern,
        // so zone borders do not carry one shared variant pattern across.
        long zoneSeed = worldSeed ^ zone.progressionIndex() * -6752110988234923001L;
        double northWest = unitNoise(zoneSeed, cellX, cellZ);
        double northEast = unitNoise(zoneSeed, cellX + 1, cellZ);
        double southWest = unitNoise(zoneSeed, cellX, cellZ + 1);
        double southEast = unitNoise(zoneSeed, cellX + 1, cellZ + 1);
        double north = northWest + (northEast - northWest) * smoothX;
        double south = southWest + (southEast - southWest) * smoothX;
        return north + (south - north) * smoothZ;
    }

    /**
     * A biome with any of the four checked tags is kept from the native source. Otherwise it is
     * kept only if its registry key is one of the listed vanilla ocean, river or beach ids; an
     * unkeyed holder is not preserved.
     */
    public static boolean preservesNativeHydrology(Holder<Biome> biome) {
        Objects.requireNonNull(biome, "native biome");
        if (biome.m_203656_(BiomeTags.f_207603_)
            || biome.m_203656_(BiomeTags.f_207602_)
            || biome.m_203656_(BiomeTags.f_207605_)
            || biome.m_203656_(BiomeTags.f_207604_)) {
            return true;
        }
        return biome.m_203543_()
            .map(key -> switch (key.m_135782_().toString()) {
                case "minecraft:ocean", "minecraft:deep_ocean", "minecraft:warm_ocean",
                     "minecraft:lukewarm_ocean", "minecraft:deep_lukewarm_ocean",
                     "minecraft:cold_ocean", "minecraft:deep_cold_ocean",
                     "minecraft:frozen_ocean", "minecraft:deep_frozen_ocean",
                     "minecraft:river", "minecraft:frozen_river", "minecraft:beach",
                     "minecraft:snowy_beach" -> true;
                default -> false;
            })
            .orElse(false);
    }

    /**
     * Cell coordinates are widened to long before multiplying, so overflow wraps in 64 bits. The
     * top 53 bits of the mixed value scale into [0, 1), then map to [-1, 1).
     */
    private static double unitNoise(long zoneSeed, int cellX, int cellZ) {
        long value = zoneSeed + cellX * X_GAMMA + cellZ * Z_GAMMA;
        return (mix64(value) >>> 11) * HASH_TO_UNIT * 2.0d - 1.0d;
    }

    /**
     * Alternating xor-shifts and multiplications spread each input bit across the whole result, so
     * neighbouring cells get unrelated corner values.
     */
    private static long mix64(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException, naming the missing biome.
     */
    private static Holder<Biome> requireHolder(Holder<Biome> holder, String name) {
        if (holder == null) {
            throw new IllegalArgumentException(name + " is required");
        }
        return holder;
    }

    /**
     * Identifiers come from registry keys only; a direct holder with no key fails with
     * IllegalStateException.
     */
    private static String stableId(Holder<?> holder) {
        return holder.m_203543_()
            .map(key -> key.m_135782_().toString())
            .orElseThrow(() -> new IllegalStateException("v9 macro-biome selections must be registry-keyed"));
    }

    private static String canonicalHash(String value) {
        String trimmed = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Exactly 64 lowercase hexadecimal characters are required after trimming and lowercasing;
        // an empty result from null fails too.
        if (!trimmed.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be a lowercase SHA-256 value");
        }
        return trimmed;
    }

    private static void requireSameSeed(BoundLayout bound, long worldSeed) {
        if (bound.worldSeed() != worldSeed) {
            throw new IllegalStateException("DTC macro biome source is already bound to another seed");
        }
    }

    /**
     * Keeps the seed next to the snapshot built or accepted for it, so both can be checked against
     * later bind calls.
     */
    private record BoundLayout(long worldSeed, ZoneLayoutSnapshot snapshot) {
    }

    /**
     * Immutable summary of everything that shapes this source's output, for comparing
     * configurations by value.
     */
    public static final class SemanticDescriptor {
        private final String biomeSourceId;
        private final List<String> orderedBiomeIds;
        private final String nativeBiomeSourceClass;
        private final List<String> orderedNativeBiomeIds;
        private final String progressionHash;
        private final int layoutVersion;
        private final int cityClearanceBlocks;

        private SemanticDescriptor(
            String biomeSourceId,
            List<String> orderedBiomeIds,
            String nativeBiomeSourceClass,
            List<String> orderedNativeBiomeIds,
            String progressionHash,
            int layoutVersion,
            int cityClearanceBlocks
        ) {
            this.biomeSourceId = biomeSourceId;
            // List.copyOf makes an unmodifiable copy and rejects null elements, so later changes
            // to the caller's list cannot alter the descriptor.
            this.orderedBiomeIds = List.copyOf(orderedBiomeIds);
            // Only this field is null-checked; the other values arrive already validated from
            // semanticDescriptor.
            this.nativeBiomeSourceClass = Objects.requireNonNull(nativeBiomeSourceClass, "nativeBiomeSourceClass");
            this.orderedNativeBiomeIds = List.copyOf(orderedNativeBiomeIds);
            this.progressionHash = progressionHash;
            this.layoutVersion = layoutVersion;
            this.cityClearanceBlocks = cityClearanceBlocks;
        }

        public String biomeSourceId() { return biomeSourceId; }

        public List<String> orderedBiomeIds() { return orderedBiomeIds; }

        public String nativeBiomeSourceClass() {
            return nativeBiomeSourceClass;
        }

        public List<String> orderedNativeBiomeIds() {
            return orderedNativeBiomeIds;
        }

        public String progressionHash() { return progressionHash; }

        public int layoutVersion() { return layoutVersion; }

        public int cityClearanceBlocks() { return cityClearanceBlocks; }
    }
}
