/*
 * Decides, per candidate chunk, whether a structure start could sit in a biome one of its
 * structures allows, by sampling the biome source down one quart column and caching the result as
 * a bitmask. capture runs on the server thread: it hashes the bytes of a fixed set of native
 * classes and of the generator, records the evidence in a sorted proof map, and returns an
 * immutable Snapshot of per-structure biome sets and a quart Y range. It also leaves a pending
 * binding of weak references to the live generator objects. prepare must then be called with that
 * same Snapshot; it consumes the binding and creates the single owned instance. close releases
 * ownership so capture can run again, and whenever an answer cannot be proven,
 * retainPotentialStart returns true and counts why.
 */
package com.ixnovik.cities.compat.lostcities;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure;
import net.minecraft.world.level.levelgen.structure.structures.OceanRuinStructure;
import net.minecraft.world.level.levelgen.structure.structures.ShipwreckStructure;

public final class DtcNativeSurfaceBiomeEligibility implements AutoCloseable {
    /**
     * Capped at 64 because each supported structure gets its own bit in a long mask.
     */
    static final int MAX_STRUCTURES = 64;
    static final int MAX_BIOMES_PER_STRUCTURE = 1_024;
    /**
     * Budgets for one instance: how many chunk columns may be cached, and how many single-quart
     * biome samples may be taken across all columns together.
     */
    static final int MAX_COLUMNS = 8_192;
    static final int MAX_QUARTS_PER_COLUMN = 1_024;
    static final long MAX_BIOME_SAMPLES = 1_048_576L;

    /**
     * The three retain counters split the requests that returned true without a biome answer: a
     * miss with no sampling allowed, an exhausted budget, or an unsupported member or sample.
     */
    public record Counters(
            long requests,
            long cacheHits,
            long cacheMisses,
            long preparedColumns,
            long biomeSamples,
            long ordinaryMissRetains,
            long budgetRetains,
            long unsupportedRetains
    ) {}

    /**
     * Keeps only the evidence root, the per-structure biome id sets and the quart range; it holds
     * no live world objects and cannot answer queries by itself.
     */
    public static final class Snapshot {
        private final String rootSha256;
        private final Map<String, Set<String>> effectiveBiomeIds;
        private final QuartRange range;

        private Snapshot(String rootSha256, Map<String, Set<String>> effectiveBiomes, QuartRange range) {
            this.rootSha256 = rootSha256;
            TreeMap<String, Set<String>> copy = new TreeMap<>();
            // Each biome set and the map are copied into immutable collections, so later changes
            // to the caller's map never reach the snapshot.
            effectiveBiomes.forEach((id, biomes) -> copy.put(id, Set.copyOf(biomes)));
            this.effectiveBiomeIds = Map.copyOf(copy);
            this.range = Objects.requireNonNull(range);
        }

        public String rootSha256() { return rootSha256; }
        /**
         * A structure counts as supported exactly when capture recorded a biome set for it.
         */
        public Set<String> supportedStructureIds() { return effectiveBiomeIds.keySet(); }
        public Map<String, Set<String>> effectiveBiomeIds() { return effectiveBiomeIds; }
        public int minimumQuartY() { return range.min(); }
        public int maximumQuartY() { return range.max(); }
    }

    /**
     * Reads of class files stop at 1 MiB.
     */
    private static final int MAX_CLASS_BYTES = 1 << 20;
    private static final String DTC_GENERATOR =
            "de.quavero.dtc.biomes.worldgen.DtcOverworldChunkGenerator";
    private static final String DTC_GENERATOR_SHA256 =
            "88b4cf9400a419ada54e970bbc8d9aa2019dc828416c740f6af415934a1ccbc8";
    /**
     * Each class has two accepted digests at index 0 and index 1, and supportedNativeDigests only
     * accepts a map in which every class matches the same index.
     */
    private static final Map<String, List<String>> NATIVE_CLASSES = Map.ofEntries(
            Map.entry("net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure",
                    List.of("c57c3130512c85ecf3b97d02092b11306bdc5054d810ac32c9ccdd7d52acc180",
                            "0ccc590ce5da0c9a39a4092cbd5ab871219153396a4525338349295a690ef95a")),
            Map.entry("net.minecraft.world.level.levelgen.structure.structures.OceanRuinStructure",
                    List.of("3569c604033f887d5dbfaa6bdc6f89428886e5211cb8493fa9cbc2cc7172918c",
                            "3fd22714169d989da138611591148ff89447f12b29dbf58210acf7e1a6f01734")),
            Map.entry("net.minecraft.world.level.levelgen.structure.structures.ShipwreckStructure",
                    List.of("7ca51f9df7b2cb78e936a7d062d8707e62851113179c6108c3bcda5a51c5415d",
                            "e6d31e8ca62835a7d08413070753a9eebf151ec412d062c221aa48a2cf031218")),
            Map.entry("net.minecraft.world.level.levelgen.structure.Structure",
                    List.of("3108b44455f175e314bc49870372791a4b03a97562bbcdf3a164643a71cb142e",
                            "e2fcae9703da8bfa68d9733a97f7665492c704dcb5d4cef02ab7b024789035bf")),
            Map.entry("net.minecraft.world.level.chunk.ChunkGenerator",
                    List.of("50931954ede82d5b08490b5e65cc6154ff9296001b6749dfa12da138e4820fd8",
                            "0ec0e295a1f1fa0fc2fdca90ff3dfd8f50116a86cd86f4ea7f8b57f4500c42c4")),
            Map.entry("net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator",
                    List.of("706ded980f65a5c17055c6f57fa010acb972de5f98ac7d41ffdaef3ff3458199",
                            "9c72d6a5bc4bab15ece73f20c671f40bed022172c37d5a556856030834fc89dc")),
            Map.entry("net.minecraft.world.level.levelgen.NoiseSettings",
                    List.of("53798493865281f73bc666ac875da4606d8672627f13521600faf60afc36babe",
                            "0137931d7bbcd141925a335853bd3eca8ef689e904f23af904e4c7095e7c0909")),
            Map.entry("net.minecraft.world.level.LevelHeightAccessor",
                    List.of("737539f0ee33b79c6ecb1821fef79c2082e26e2afd632f3197948115d16a6c84",
                            "a70f4506bf0c71a29c250805558401cc55165105fed03ab8a76b878a333608a7")),
            Map.entry("net.minecraft.core.QuartPos",
                    List.of("053d54bfd254bc748b32591caa299a5ea125039e7acfb006acb99c814319d6b3",
                            "116e343b8e0463fe752c675716755d8c15dfef54bcf5dd0ac9c075d865c8ca9a")));
    /**
     * Set by capture and cleared by prepare; it is read and written only under the class lock,
     * which capture, prepare and close take.
     */
    private static @Nullable CaptureBinding pendingCapture;
    /**
     * Held weakly, so an instance that is dropped without close stops blocking capture and prepare
     * once it is collected.
     */
    private static WeakReference<DtcNativeSurfaceBiomeEligibility> currentOwner =
            new WeakReference<>(null);

    private final Snapshot snapshot;
    /**
     * memberBits maps a structure id to its single bit, biomeMatches maps a biome id to the OR of
     * the bits of every structure allowing it, and columns maps a chunk key to the OR of
     * biomeMatches over that chunk's sampled column.
     */
    private final Map<String, Long> memberBits;
    private final Map<String, Long> biomeMatches;
    private final Map<Long, Long> columns = new HashMap<>();
    private final int columnLimit;
    private final long sampleLimit;
    private ColumnSampler sampler;
    private Runnable checkColdIdentity;
    private boolean closed;
    private long requests;
    private long cacheHits;
    private long cacheMisses;
    private long preparedColumns;
    private long biomeSamples;
    private long ordinaryMissRetains;
    private long budgetRetains;
    private long unsupportedRetains;

    private DtcNativeSurfaceBiomeEligibility(
            Snapshot snapshot,
            ColumnSampler sampler,
            Runnable identityCheck,
            int columnLimit,
            long sampleLimit
    ) {
        this.snapshot = Objects.requireNonNull(snapshot);
        Map<String, Long> members = new HashMap<>();
        Map<String, Long> biomes = new HashMap<>();
        int bit = 0;
        // Bits are assigned in sorted id order, so the same snapshot always yields the same bits.
        // For example, if a allows {x} and b allows {x, y}, then a is 1, b is 2, x matches 3 and y
        // matches 2.
        for (String structureId : new TreeSet<>(snapshot.supportedStructureIds())) {
            long mask = 1L << bit++;
            members.put(structureId, mask);
            for (String biomeId : snapshot.effectiveBiomeIds.get(structureId)) {
                biomes.merge(biomeId, mask, (left, right) -> left | right);
            }
        }
        this.memberBits = Map.copyOf(members);
        this.biomeMatches = Map.copyOf(biomes);
        this.sampler = Objects.requireNonNull(sampler);
        this.checkColdIdentity = Objects.requireNonNull(identityCheck);
        // Budgets outside 1..MAX_COLUMNS or 1..MAX_BIOME_SAMPLES throw IllegalStateException, as
        // every require failure in this class does.
        require(columnLimit > 0 && columnLimit <= MAX_COLUMNS
                && sampleLimit > 0 && sampleLimit <= MAX_BIOME_SAMPLES,
                "Invalid biome cache budget");
        this.columnLimit = columnLimit;
        this.sampleLimit = sampleLimit;
    }

    /**
     * Captures only immutable facts that were proven from the exact server
     * generator.  The returned snapshot is deliberately not a usable biome
     * cache; the pending capture is consumed by {@link #prepare}.
     */
    public static synchronized Snapshot capture(ServerLevel level, Map<String, Structure> structures) {
        Objects.requireNonNull(level, "level");
        // The two calls on the level's server must confirm the calling thread and that this very
        // level is the one it returns; CaptureBinding.validate repeats the same test later.
        require(level.m_7654_().m_18695_()
                        && level.m_7654_().m_129783_() == level,
                "Native biome capture requires exact server Overworld thread");
        // Recapture is refused while an instance still owns the cache; close clears the owner.
        require(currentOwner.get() == null,
                "An owned native biome cache must close before recapture");
        require(structures != null && structures.size() <= MAX_STRUCTURES,
                "Too many native biome structures");
        ServerChunkCache cache = level.m_7726_();
        ChunkGenerator generator = cache.m_8481_();
        BiomeSource source = generator.m_62218_();
        // A TreeMap keeps the proof entries in key order whatever order they are added in, and
        // they are passed to evidenceRoot in that order.
        TreeMap<String, String> proof = new TreeMap<>();
        proof.put("contract", "DTC-NATIVE-SURFACE-BIOME-ELIGIBILITY-V1");
        proof.put("seed", Long.toString(level.m_7328_()));
        proof.put("dimension", level.m_46472_().m_135782_().toString());
        proof.put("generator-class", generator.getClass().getName());
        proof.put("source-class", source.getClass().getName());
        proof.put("source-class-digest", classDigest(source.getClass()));
        // A missing class or an unknown set of digests turns the whole capture unsupported, but
        // the recorded digests stay in the proof.
        boolean nativeBound = bindNativeCode(proof);
        Map<String, Set<String>> effective = new TreeMap<>();
        QuartRange range = new QuartRange(0, 0);
        boolean supported = nativeBound && supportedGeneratorClass(generator.getClass(), proof);
        if (supported) {
            // The cast holds because supportedGeneratorClass accepts only NoiseBasedChunkGenerator
            // itself or a class that extends it directly.
            NoiseBasedChunkGenerator noiseGenerator = (NoiseBasedChunkGenerator) generator;
            NoiseSettings noise = ((NoiseGeneratorSettings) noiseGenerator.m_224341_().m_203334_())
                    .f_64439_();
            range = safeQuartRange(
                    noiseGenerator.m_142062_(),
                    noiseGenerator.m_6331_(),
                    level.m_141937_(),
                    level.m_141928_(),
                    noise.m_189212_());
            // When no safe range exists, the capture becomes unsupported and keeps a 0..0 range,
            // because a Snapshot needs a valid QuartRange.
            supported = range != null;
            if (!supported) {
                range = new QuartRange(0, 0);
            }
            RegistryOps<JsonElement> config = RegistryOps.m_255058_(
                    JsonOps.INSTANCE, level.m_9598_());
            // The generator is encoded through its codec with registry-aware JSON ops, unwrapped
            // by Port211.getOrThrow, and canonicalised, so its configuration becomes part of the
            // evidence.
            proof.put("generator-config",
                    DtcSinglePieceReservationGeometry.canonicalJson(
                            Port211.getOrThrow(ChunkGenerator.f_62136_.encodeStart(
                                    config, generator))));
        }
        // The range and the support flag are recorded even when unsupported, so a supported and an
        // unsupported capture never share a root.
        proof.put("range", range.min() + ":" + range.max());
        proof.put("supported", Boolean.toString(supported));
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        // Structures are visited in sorted order. Each key must be a canonical id whose registry
        // entry is this exact Structure object, otherwise capture throws.
        for (Map.Entry<String, Structure> entry : new TreeMap<>(structures).entrySet()) {
            String structureId = canonicalId(entry.getKey());
            Structure structure = Objects.requireNonNull(entry.getValue(), "structure");
            require(registry.m_7745_(ResourceLocation.parse(structureId)) == structure,
                    "Foreign structure registry value");
            proof.put(structureId + "/class", structure.getClass().getName());
            // Only these exact classes get biome sets; any other structure records just its class
            // and is later treated as unsupported by retainPotentialStart.
            if (supported && supportedStructureClass(structure.getClass())) {
                Set<String> biomes = new TreeSet<>();
                for (Holder<Biome> biome : structure.m_226559_()) {
                    // A biome holder without a key, or more than 1,024 biomes, drops the whole
                    // structure instead of keeping a partial set that could wrongly reject starts.
                    if (biome.m_203543_().isEmpty()) {
                        biomes = null;
                        break;
                    }
                    biomes.add(canonicalId(biome.m_203543_().orElseThrow()
                            .m_135782_().toString()));
                    if (biomes.size() > MAX_BIOMES_PER_STRUCTURE) {
                        biomes = null;
                        break;
                    }
                }
                if (biomes != null) {
                    effective.put(structureId, Set.copyOf(biomes));
                    proof.put(structureId + "/effective-biomes",
                            String.join(",", biomes));
                }
            }
        }
        Snapshot snapshot = new Snapshot(
                DtcSinglePieceReservationGeometry.evidenceRoot(proof),
                effective,
                range);
        // Every reference is weak, so the pending binding keeps neither the snapshot nor the world
        // objects alive; once the snapshot is collected, prepare fails.
        CaptureBinding binding = new CaptureBinding(
                new WeakReference<>(snapshot),
                new WeakReference<>(level),
                new WeakReference<>(cache.m_255415_()),
                new WeakReference<>(generator),
                new WeakReference<>(source),
                new WeakReference<>(cache.m_214994_()),
                new WeakReference<>(cache.m_214994_().m_224579_()),
                new WeakReference<>(level.m_7654_().m_177941_()),
                new WeakReference<>(level.m_9598_()));
        // The binding is validated at once. A later capture without a prepare in between
        // overwrites it, so the earlier snapshot is then refused by prepare.
        binding.validate(level);
        pendingCapture = binding;
        return snapshot;
    }

    public static synchronized DtcNativeSurfaceBiomeEligibility prepare(
            ServerLevel level,
            Snapshot snapshot
    ) {
        Objects.requireNonNull(level, "level");
        require(currentOwner.get() == null,
                "Another native biome cache is still owned");
        CaptureBinding binding = pendingCapture;
        // The snapshot must be the very object the pending capture returned; an equal but
        // different instance is refused.
        require(binding != null && binding.snapshot().get() == snapshot,
                "Foreign or expired biome snapshot");
        binding.validate(level);
        BiomeSource source = level.m_7726_().m_8481_().m_62218_();
        Climate.Sampler climate = level.m_7726_().m_214994_().m_224579_();
        // The sampler queries the live source with the level's climate sampler at quart
        // coordinates and turns a keyless biome holder into null. The identity check reruns the
        // full binding validation, and both budgets are set to their maximums.
        DtcNativeSurfaceBiomeEligibility cache = new DtcNativeSurfaceBiomeEligibility(
                snapshot,
                (x, y, z) -> source.m_203407_(x, y, z, climate).m_203543_()
                        .map(key -> key.m_135782_().toString()).orElse(null),
                () -> binding.validate(level),
                MAX_COLUMNS,
                MAX_BIOME_SAMPLES);
        currentOwner = new WeakReference<>(cache);
        // Clearing the pending binding means each snapshot can be prepared only once.
        pendingCapture = null;
        return cache;
    }

    /**
     * Returns true to keep the candidate. A false result means no listed structure allows any
     * biome found in the candidate's column.
     */
    public synchronized boolean retainPotentialStart(
            List<String> members,
            ChunkPos candidate,
            boolean positionedSamplerAndOriginProviderDeclared
    ) {
        require(!closed, "Native biome cache is closed");
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(members, "structure members");
        ++requests;
        // Only when the caller declares this flag may a missing column be sampled, so only then is
        // the binding checked before any work.
        if (positionedSamplerAndOriginProviderDeclared) {
            checkColdIdentity.run();
        }
        // An empty list, or one with more members than there are bits, cannot be answered and is
        // kept.
        if (members.isEmpty() || members.size() > MAX_STRUCTURES) {
            ++unsupportedRetains;
            return true;
        }
        long wanted = 0L;
        for (String member : members) {
            // One unknown member is enough to keep the candidate, because its biomes were never
            // proven.
            Long bit = memberBits.get(member);
            if (bit == null) {
                ++unsupportedRetains;
                return true;
            }
            wanted |= bit;
        }
        long key = candidate.m_45588_();
        Long biomeMask = columns.get(key);
        if (biomeMask == null) {
            ++cacheMisses;
            if (!positionedSamplerAndOriginProviderDeclared) {
                ++ordinaryMissRetains;
                return true;
            }
            // A miss is kept uncached when the column table is full or when sampling one more full
            // column would go past the sample limit. With a 97-quart range and a 1,048,576 limit,
            // sampling stops after 10,810 columns.
            if (columns.size() >= columnLimit
                    || biomeSamples + snapshot.range.size() > sampleLimit) {
                ++budgetRetains;
                return true;
            }
            long discovered = 0L;
            int quartX = QuartPos.m_175400_(candidate.m_151390_());
            int quartZ = QuartPos.m_175400_(candidate.m_151393_());
            for (int quartY = snapshot.range.min(); quartY <= snapshot.range.max(); ++quartY) {
                ++biomeSamples;
                String observed = sampler.sample(quartX, quartY, quartZ);
                // A sample without a biome key keeps the candidate and caches nothing, though the
                // samples already taken stay counted.
                if (observed == null) {
                    ++unsupportedRetains;
                    return true;
                }
                // An observed id that is not canonical throws, while a canonical biome no
                // structure allows adds nothing to the mask.
                discovered |= biomeMatches
                        .getOrDefault(canonicalId(observed), 0L);
            }
            // The binding is validated again after sampling and before storing, so a column is
            // cached only if the source objects were unchanged while it was sampled.
            checkColdIdentity.run();
            biomeMask = discovered;
            columns.put(key, biomeMask);
            ++preparedColumns;
        } else {
            ++cacheHits;
        }
        // Hits and fresh columns are answered the same way: with b's bit 2 wanted and a column
        // holding biome x (mask 3), 3 & 2 is nonzero, so the candidate is kept; a column of
        // unmatched biomes gives 0 and is rejected.
        return (biomeMask & wanted) != 0L;
    }

    /**
     * Built under the instance lock, so all eight values come from the same moment.
     */
    public synchronized Counters counters() {
        return new Counters(requests, cacheHits, cacheMisses, preparedColumns,
                biomeSamples, ordinaryMissRetains, budgetRetains, unsupportedRetains);
    }

    @Override
    public void close() {
        // Takes the class lock before the instance lock so that clearing ownership cannot
        // interleave with capture or prepare. A second close returns early.
        synchronized (DtcNativeSurfaceBiomeEligibility.class) {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                columns.clear();
                // The sampler and identity closures hold the source, climate sampler and level, so
                // dropping them releases those objects; ownership is cleared only if this instance
                // is the current owner.
                sampler = null;
                checkColdIdentity = null;
                if (currentOwner.get() == this) {
                    currentOwner = new WeakReference<>(null);
                }
            }
        }
    }

    static @Nullable QuartRange safeQuartRange(
            int fixedMinimum,
            int fixedHeight,
            int sourceMinimum,
            int sourceHeight,
            int noiseSizeHorizontal
    ) {
        // Non-positive heights, or a noise size other than 4, 8, 12 or 16, mean no range can be
        // proven.
        if (fixedHeight <= 0 || sourceHeight <= 0
                || !Set.of(4, 8, 12, 16).contains(noiseSizeHorizontal)) {
            return null;
        }
        // Long arithmetic prevents int overflow. The column spans from the lower minimum less the
        // noise size up to the higher top less one.
        long first = Math.min((long) fixedMinimum, sourceMinimum) - noiseSizeHorizontal;
        long last = Math.max((long) fixedMinimum + fixedHeight,
                (long) sourceMinimum + sourceHeight) - 1L;
        if (first < Integer.MIN_VALUE || last > Integer.MAX_VALUE || last < first) {
            return null;
        }
        // floorDiv rounds negative block values down. For example, minimum -64, height 384 and
        // size 4 give first -68 and last 319, so quarts -17 to 79, a size of 97.
        long min = Math.floorDiv(first, 4L);
        long max = Math.floorDiv(last, 4L);
        return max - min + 1L > MAX_QUARTS_PER_COLUMN
                ? null
                : new QuartRange((int) min, (int) max);
    }

    /**
     * Classes are compared exactly, so subclasses of these structures are not supported.
     */
    static boolean supportedStructureClass(Class<?> type) {
        return type == OceanRuinStructure.class
                || type == ShipwreckStructure.class
                || type == OceanMonumentStructure.class;
    }

    private static boolean supportedGeneratorClass(
            Class<?> type,
            Map<String, String> proof
    ) {
        if (type == NoiseBasedChunkGenerator.class) {
            return true;
        }
        // Any class other than NoiseBasedChunkGenerator is accepted only if it has this name,
        // extends it directly, is final and has the expected digest; its digest is added to the
        // proof before the comparison.
        if (type.getName().equals(DTC_GENERATOR)
                && type.getSuperclass() == NoiseBasedChunkGenerator.class
                && Modifier.isFinal(type.getModifiers())) {
            String digest = classDigest(type);
            proof.put("generator-subclass-digest", digest);
            return supportedDtcGeneratorDescriptor(type.getName(),
                    type.getSuperclass().getName(), Modifier.isFinal(type.getModifiers()),
                    digest);
        }
        return false;
    }

    /**
     * Runs the same check with a throwaway proof map and rejects a null type.
     */
    static boolean supportedGeneratorClass(Class<?> type) {
        return supportedGeneratorClass(Objects.requireNonNull(type, "generator type"),
                new TreeMap<>());
    }

    /**
     * Takes plain values, so the rule can be evaluated without loading a class.
     */
    static boolean supportedDtcGeneratorDescriptor(
            String name,
            String superName,
            boolean finalClass,
            String digest
    ) {
        return DTC_GENERATOR.equals(name)
                && NoiseBasedChunkGenerator.class.getName().equals(superName)
                && finalClass
                && DTC_GENERATOR_SHA256.equals(digest);
    }

    /**
     * Returns a biome id for one quart position, or null when the biome has no key, which makes
     * the request keep its candidate.
     */
    @FunctionalInterface
    interface ColumnSampler {
        @Nullable String sample(int quartX, int quartY, int quartZ);
    }

    record QuartRange(int min, int max) {
        /**
         * Rejects inverted ranges and ranges wider than 1,024 quarts, so size always fits an int
         * and is at least 1.
         */
        QuartRange {
            require(max >= min && (long) max - min + 1L <= MAX_QUARTS_PER_COLUMN,
                    "Unbounded native biome column");
        }

        int size() { return max - min + 1; }
    }

    /**
     * Builds an instance straight from the given biome sets, range, sampler and budgets without
     * capture or prepare. It does not set currentOwner, so it neither blocks capture nor is
     * released by close.
     */
    static DtcNativeSurfaceBiomeEligibility testing(
            Map<String, Set<String>> effectiveBiomeIds,
            QuartRange range,
            ColumnSampler sampler,
            Runnable identityCheck,
            int columnLimit,
            long sampleLimit
    ) {
        require(effectiveBiomeIds.size() <= MAX_STRUCTURES,
                "Too many test structures");
        Snapshot snapshot = new Snapshot("0".repeat(64), effectiveBiomeIds, range);
        return new DtcNativeSurfaceBiomeEligibility(
                snapshot, sampler, identityCheck, columnLimit, sampleLimit);
    }

    private static boolean bindNativeCode(Map<String, String> proof) {
        TreeMap<String, String> digests = new TreeMap<>();
        for (String name : NATIVE_CLASSES.keySet()) {
            try {
                // Classes are looked up through Structure's class loader without initialising
                // them; a missing class makes the binding fail instead of throwing.
                Class<?> type = Class.forName(
                        name, false, Structure.class.getClassLoader());
                String digest = classDigest(type);
                proof.put("native/" + name, digest);
                digests.put(name, digest);
            } catch (ClassNotFoundException ignored) {
                return false;
            }
        }
        return supportedNativeDigests(digests);
    }

    static boolean supportedNativeDigests(Map<String, String> digests) {
        // The digest map must cover exactly the known class names before any digest is compared.
        if (!digests.keySet().equals(NATIVE_CLASSES.keySet())) {
            return false;
        }
        // Accepts the map only if every class matches revision 0, or every class matches revision
        // 1; a mix of the two is rejected.
        for (int revision = 0; revision < 2; ++revision) {
            boolean complete = true;
            for (Map.Entry<String, List<String>> native_ : NATIVE_CLASSES.entrySet()) {
                complete &= native_.getValue().get(revision)
                        .equals(digests.get(native_.getKey()));
            }
            if (complete) {
                return true;
            }
        }
        return false;
    }

    private static String classDigest(Class<?> type) {
        String resource = "/" + type.getName().replace('.', '/') + ".class";
        try (InputStream input = type.getResourceAsStream(resource)) {
            require(input != null, "Missing native biome source class bytes");
            // Reading one byte past the limit is how an oversized class is detected; an empty or
            // oversized read throws.
            byte[] bytes = input.readNBytes(MAX_CLASS_BYTES + 1);
            require(bytes.length > 0 && bytes.length <= MAX_CLASS_BYTES,
                    "Unbounded native biome class bytes");
            // The digest is SHA-256 of the raw class bytes as lowercase hex.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (IOException cause) {
            throw new IllegalStateException("Cannot bind native biome code", cause);
        } catch (NoSuchAlgorithmException cause) {
            // Every Java platform must provide SHA-256, so its absence is treated as impossible
            // rather than as a recoverable failure.
            throw new AssertionError(cause);
        }
    }

    private static String canonicalId(String value) {
        // An id is accepted only if it is at most 256 characters and prints back unchanged after
        // parsing, so two spellings of one biome or structure can never both be stored.
        require(value != null && value.length() <= 256
                        && ResourceLocation.parse(value).toString().equals(value),
                "Noncanonical native biome identifier");
        return value;
    }

    private static void require(boolean valid, String message) {
        if (!valid) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Holds weak references to the snapshot, level and live generator objects taken during
     * capture, so later calls can prove they still see the same objects.
     */
    private record CaptureBinding(
            WeakReference<Snapshot> snapshot,
            WeakReference<ServerLevel> level,
            WeakReference<Object> state,
            WeakReference<Object> generator,
            WeakReference<Object> source,
            WeakReference<Object> randomState,
            WeakReference<Object> sampler,
            WeakReference<Object> resources,
            WeakReference<Object> registries
    ) {
        void validate(ServerLevel expected) {
            // The level must be the captured one and pass the same thread and server test as
            // capture; every stored object must also be identical to what the level returns now,
            // or validate throws.
            require(expected == level.get()
                            && expected.m_7654_().m_18695_()
                            && expected.m_7654_().m_129783_() == expected,
                    "Foreign or off-thread biome owner");
            ServerChunkCache cache = expected.m_7726_();
            require(cache.m_255415_() == state.get()
                            && cache.m_8481_() == generator.get()
                            && cache.m_8481_().m_62218_() == source.get()
                            && cache.m_214994_() == randomState.get()
                            && cache.m_214994_().m_224579_() == sampler.get()
                            && expected.m_7654_().m_177941_() == resources.get()
                            && expected.m_9598_() == registries.get(),
                    "Native biome source identity changed");
        }
    }
}
