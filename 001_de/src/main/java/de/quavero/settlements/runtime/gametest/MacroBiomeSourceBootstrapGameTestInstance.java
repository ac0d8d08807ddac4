/*
 * Runs game tests against a DtcMacroBiomeSource layered over a native multi-noise overworld
 * source, with one test instance per Scenario value. Each run builds a fresh Fixture and
 * dispatches to one check method chosen by the scenario. The checks cover four areas: the one-shot
 * seed and layout binding; zone membership and biome choice around trader anchors plus variant
 * coverage across a wide raster; what a codec roundtrip keeps and drops; and native hydrology
 * passing through unchanged. Seed and layout bindings cannot be changed once set, so every check
 * needs its own unbound source, and the per-run fixture provides one.
 */
package de.quavero.settlements.runtime.gametest;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port201.J17Lists;
import de.calsator.world.port211.Port211;
import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

/**
 * Game test instance whose body depends only on the scenario it was created with; the environment
 * is handed to the parent unchanged.
 */
final class MacroBiomeSourceBootstrapGameTestInstance extends FunctionGameTestInstance {
    /**
     * Selects which of the four checks run executes.
     */
    private final Scenario scenario;

    MacroBiomeSourceBootstrapGameTestInstance(
        TestData<Holder<TestEnvironmentDefinition<?>>> environment,
        Scenario scenario
    ) {
        // ALWAYS_PASS goes to the parent, while the checks themselves live in the run override
        // below.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
        this.scenario = scenario;
    }

    @Override
    public void run(GameTestHelper helper) {
        helper.m_177279_(() -> {
            // The fixture is built inside the lambda on every run, so the source starts unbound
            // and is never shared between scenarios.
            Fixture fixture = fixture(helper);
            // Each of the four Scenario constants has its own branch.
            switch (scenario) {
                case SEED_BINDING -> assertSeedBindingAndImmutability(helper, fixture);
                case ZONE_VARIANTS -> assertClearancesAndZoneVariants(helper, fixture);
                case CODEC_STATE -> assertCodecState(helper, fixture);
                case NATIVE_HYDROLOGY -> assertNativeHydrology(helper, fixture);
            }
        });
    }

    private static void assertSeedBindingAndImmutability(
        GameTestHelper helper,
        Fixture fixture
    ) {
        DtcMacroBiomeSource source = fixture.source();
        // The climate sampler comes from the test level through these chained accessors and is
        // passed to every sampling call in this check.
        Climate.Sampler sampler = helper.m_177100_()
            .m_7726_()
            .m_214994_()
            .m_224579_();
        helper.m_246336_(
            source.boundSeed().isEmpty() && source.boundSnapshot().isEmpty(),
            "fresh bootstrap BiomeSource must start unbound"
        );
        // The flag becomes true only if sampling before any bindSeed throws IllegalStateException;
        // any other exception escapes and fails the run.
        boolean samplingRejected = false;
        try {
            source.m_203407_(0, 0, 0, sampler);
        } catch (IllegalStateException expected) {
            samplingRejected = true;
        }
        helper.m_246336_(
            samplingRejected,
            "sampling before the first seed binding must fail closed"
        );

        long seed = 4_848_499_216_668_111_937L;
        // The second call with the same seed must be accepted silently, and the bound value must
        // still equal the seed.
        source.bindSeed(seed);
        source.bindSeed(seed);
        GtAssert.assertValueEqual(
            helper,
            source.boundSeed().orElseThrow(),
            seed,
            "same-seed binding must be idempotent"
        );
        boolean rebindRejected = false;
        try {
            // Seed plus one differs from the bound seed, so this call must throw
            // IllegalStateException.
            source.bindSeed(seed + 1L);
        } catch (IllegalStateException expected) {
            rebindRejected = true;
        }
        helper.m_246336_(
            rebindRejected,
            "rebinding one BiomeSource to a different seed must fail closed"
        );

        // The snapshot bound by bindSeed is the provisional layout that later calls recenter and
        // replace.
        ZoneLayoutSnapshot snapshot = source.boundSnapshot().orElseThrow();
        // Sampling once a seed is bound must succeed against the provisional layout; a throw here
        // fails the test before the layout is replaced.
        source.m_203407_(0, 0, 0, sampler);
        // Builds a finalized layout from the provisional one with the origin moved 16 blocks in +x
        // and 16 blocks in -z.
        ZoneLayoutSnapshot recentered = TraderAnchorPlanner.recenter(
            seed,
            snapshot,
            snapshot.origin().x() + 16,
            snapshot.origin().z() - 16
        );
        // Binding the same snapshot twice must be accepted, and afterwards the bound snapshot must
        // equal the recentered one.
        source.bindInitializationSnapshot(seed, recentered);
        source.bindInitializationSnapshot(seed, recentered);
        GtAssert.assertValueEqual(
            helper,
            source.boundSnapshot().orElseThrow(),
            recentered,
            "first finalized macro layout must replace and seal the provisional layout"
        );

        // Also recentered from the provisional snapshot, but with +32 on x, so its origin sits 16
        // blocks away from the bound layout on x and must be rejected.
        ZoneLayoutSnapshot shiftedSnapshot = TraderAnchorPlanner.recenter(
            seed,
            snapshot,
            snapshot.origin().x() + 32,
            snapshot.origin().z() - 16
        );
        boolean mutationRejected = false;
        try {
            source.bindInitializationSnapshot(seed, shiftedSnapshot);
        } catch (IllegalStateException expected) {
            mutationRejected = true;
        }
        helper.m_246336_(
            mutationRejected,
            "bound initialization layout must remain immutable"
        );
    }

    private static void assertClearancesAndZoneVariants(
        GameTestHelper helper,
        Fixture fixture
    ) {
        DtcMacroBiomeSource source = fixture.source();
        Climate.Sampler sampler = helper.m_177100_()
            .m_7726_()
            .m_214994_()
            .m_224579_();
        long seed = 6_507_506_046_431_605_825L;
        source.bindSeed(seed);
        ZoneLayoutSnapshot snapshot = source.boundSnapshot().orElseThrow();

        // Each anchor is sampled at five points: the anchor itself and 512 blocks away along +x,
        // -x, +z and -z.
        int clearance = 512;
        int[][] offsets = {
            {0, 0},
            {clearance, 0},
            {-clearance, 0},
            {0, clearance},
            {0, -clearance}
        };
        for (ZoneLayoutSnapshot.TraderAnchor anchor : snapshot.traderAnchors()) {
            // The holder list stores two variants per zone in progression order, with the lowland
            // variant at the even index, so progressionIndex 2 selects index 4,
            // "desert/pale_sand_lowland".
            Holder<Biome> lowlandHolder = fixture.holders()
                .get(anchor.zone().progressionIndex() * 2);
            for (int[] offset : offsets) {
                int sampleX = anchor.x() + offset[0];
                int sampleZ = anchor.z() + offset[1];
                // Every clearance point must fall in the anchor's own zone according to the zone
                // sampler with the same seed and snapshot.
                GtAssert.assertValueEqual(
                    helper,
                    MacroZoneSampler.sample(snapshot, seed, sampleX, sampleZ),
                    anchor.zone(),
                    "trader clearance sample must remain in its macro zone"
                );
                int quartX = QuartPos.m_175400_(sampleX);
                int quartZ = QuartPos.m_175400_(sampleZ);
                // A fixed quart height of 16 is used for the native lookup and for the mapped
                // lookup that is compared against it.
                Holder<Biome> nativeHolder = source.nativeBiomeAt(
                    quartX,
                    16,
                    quartZ,
                    sampler
                );
                // The expected biome is the native one when it passes the hydrology gate, and the
                // zone's lowland variant otherwise.
                Holder<Biome> expectedHolder = DtcMacroBiomeSource
                    .preservesNativeHydrology(nativeHolder)
                    ? nativeHolder
                    : lowlandHolder;
                GtAssert.assertValueEqual(
                    helper,
                    source.m_203407_(quartX, 16, quartZ, sampler),
                    expectedHolder,
                    "trader clearance must preserve native hydrology or use open-lowland"
                );
            }
        }

        // Collects, for each zone, the distinct DTC land holders seen in that zone across the
        // raster; every zone starts with an empty set.
        EnumMap<MacroZone, Set<Holder<Biome>>> holdersByZone =
            new EnumMap<>(MacroZone.class);
        for (MacroZone zone : MacroZone.values()) {
            holdersByZone.put(zone, new HashSet<>());
        }
        // The raster reaches 4000 blocks beyond the outermost ring; with an outer radius of 6000,
        // it spans origin ±10000 with a 192-block step, giving 105 samples per axis.
        int radius = J17Lists.last(snapshot.ringBoundaries()).outerRadiusBlocks()
            + 4000;
        for (
            int x = snapshot.origin().x() - radius;
            x <= snapshot.origin().x() + radius;
            x += 192
        ) {
            for (
                int z = snapshot.origin().z() - radius;
                z <= snapshot.origin().z() + radius;
                z += 192
            ) {
                MacroZone zone = MacroZoneSampler.sample(snapshot, seed, x, z);
                Holder<Biome> sampled = source.m_203407_(
                    QuartPos.m_175400_(x),
                    16,
                    QuartPos.m_175400_(z),
                    sampler
                );
                // Holders outside the ten DTC land biomes, such as preserved native hydrology, are
                // not recorded.
                if (fixture.holders().contains(sampled)) {
                    holdersByZone.get(zone).add(sampled);
                }
            }
        }
        for (MacroZone zone : MacroZone.values()) {
            int zoneIndex = zone.progressionIndex() * 2;
            // The check uses exact set equality, so a zone must show both of its variants and no
            // holder of another zone; progressionIndex 1 must yield exactly holders 2 and 3.
            GtAssert.assertValueEqual(
                helper,
                holdersByZone.get(zone),
                Set.of(
                    fixture.holders().get(zoneIndex),
                    fixture.holders().get(zoneIndex + 1)
                ),
                "flächiges Bootstrap-Sampling muss beide Unterbiomvarianten "
                    + "beobachten: "
                    + zone.serializedName()
            );
        }
    }

    private static void assertCodecState(
        GameTestHelper helper,
        Fixture fixture
    ) {
        DtcMacroBiomeSource source = fixture.source();
        helper.m_246336_(
            source.boundSeed().isEmpty() && source.boundSnapshot().isEmpty(),
            "new bootstrap source must be unbound"
        );
        GtAssert.assertValueEqual(
            helper,
            source.progressionHash(),
            fixture.progressionHash(),
            "new source must preserve the production progression hash"
        );
        // The expected size is ten DTC land holders plus every hydrology holder of the native
        // source; the count matches only when these groups do not overlap.
        int expectedBiomeCount = 10 + fixture.nativeHydrology().size();
        GtAssert.assertValueEqual(
            helper,
            source.m_207840_().size(),
            expectedBiomeCount,
            "new source must expose ten DTC land biomes plus native hydrology"
        );

        // JSON ops backed by the level's registry access, so that the codec can encode and parse
        // the biome holders the source refers to.
        RegistryOps<JsonElement> ops = Port211.ops(
            helper.m_177100_().m_9598_(),
            JsonOps.INSTANCE
        );
        JsonElement encoded = Port211.getOrThrow(
            DtcMacroBiomeSource.CODEC.codec().encodeStart(ops, source)
        );
        DtcMacroBiomeSource decoded = Port211.getOrThrow(
            DtcMacroBiomeSource.CODEC.codec().parse(ops, encoded)
        );
        // The decoded source must be unbound, meaning seed and snapshot bindings are not part of
        // the encoded state.
        helper.m_246336_(
            decoded.boundSeed().isEmpty() && decoded.boundSnapshot().isEmpty(),
            "decoded bootstrap source must start unbound"
        );
        GtAssert.assertValueEqual(
            helper,
            decoded.progressionHash(),
            fixture.progressionHash(),
            "codec roundtrip must preserve the production progression hash"
        );
        GtAssert.assertValueEqual(
            helper,
            decoded.m_207840_().size(),
            expectedBiomeCount,
            "decoded source must expose ten DTC land biomes plus native hydrology"
        );
        Set<Holder<Biome>> expectedHolders = new HashSet<>(fixture.holders());
        expectedHolders.addAll(fixture.nativeHydrology());
        // Compared as sets, so holder order and duplicates are ignored.
        GtAssert.assertValueEqual(
            helper,
            new HashSet<>(decoded.m_207840_()),
            expectedHolders,
            "codec roundtrip must preserve native and DTC biome holders"
        );
        // The semantic descriptor must record the class name of the native source the fixture
        // wrapped.
        GtAssert.assertValueEqual(
            helper,
            decoded.semanticDescriptor().nativeBiomeSourceClass(),
            fixture.nativeOverworld().getClass().getName(),
            "codec roundtrip must bind the native biome-source identity"
        );
    }

    private static void assertNativeHydrology(
        GameTestHelper helper,
        Fixture fixture
    ) {
        Climate.Sampler sampler = helper.m_177100_()
            .m_7726_()
            .m_214994_()
            .m_224579_();
        // Confirms that the ocean biome from the level's registry passes the hydrology gate, so
        // the gate admits at least one known water biome.
        helper.m_246336_(
            DtcMacroBiomeSource.preservesNativeHydrology(
                helper.m_177100_()
                    .m_9598_()
                    .m_255025_(Registries.f_256952_)
                    .m_254902_(Biomes.f_48174_)
                    .orElseThrow()
            ),
            "minecraft:ocean must be in the native hydrology gate"
        );
        // Same seed as the zone-variant check, which makes the raster below repeatable.
        fixture.source().bindSeed(6_507_506_046_431_605_825L);
        boolean found = false;
        // A 129 by 129 grid from -2048 to 2048 with a step of 32, covering up to 16641 points;
        // these values are passed to both sampling calls without QuartPos conversion.
        for (int x = -2048; x <= 2048 && !found; x += 32) {
            for (int z = -2048; z <= 2048; z += 32) {
                Holder<Biome> holder = fixture.source()
                    .nativeBiomeAt(x, 16, z, sampler);
                if (DtcMacroBiomeSource.preservesNativeHydrology(holder)) {
                    GtAssert.assertValueEqual(
                        helper,
                        fixture.source().m_203407_(x, 16, z, sampler),
                        holder,
                        "native hydrology must survive DTC macro mapping unchanged"
                    );
                    found = true;
                    // The break leaves the inner loop and the !found condition stops the outer
                    // loop, so only the first hydrology hit is compared.
                    break;
                }
            }
        }
        // Fails when no point of the grid yields a biome that passes the hydrology gate.
        helper.m_246336_(
            found,
            "bounded native Overworld raster must expose hydrology evidence"
        );
    }

    /**
     * Assembles the shared inputs from the test level's registries: the ten DTC holders, the
     * progression hash, the native source, its hydrology subset, and the macro source built over
     * them.
     */
    private static Fixture fixture(GameTestHelper helper) {
        Registry<Biome> registry = helper.m_177100_()
            .m_9598_()
            .m_175515_(Registries.f_256952_);
        // Order matters: each zone has two consecutive entries with the lowland variant first, and
        // both the index arithmetic in the checks and the constructor arguments depend on this
        // order.
        List<Holder<Biome>> holders = List.of(
            Port211.getHolder(
                registry,
                DtcSettlements.id("start_forest/open_lowland")
            ).orElseThrow(),
            Port211.getHolder(
                registry,
                DtcSettlements.id("start_forest/pine_meadow")
            ).orElseThrow(),
            Port211.getHolder(
                registry,
                DtcSettlements.id("burnt_forest/ash_lowland")
            ).orElseThrow(),
            Port211.getHolder(
                registry,
                DtcSettlements.id("burnt_forest/charred_woodland")
            ).orElseThrow(),
            Port211.getHolder(
                registry,
                DtcSettlements.id("desert/pale_sand_lowland")
            ).orElseThrow(),
            Port211.getHolder(
                registry,
                DtcSettlements.id("desert/sandstone_flats")
            ).orElseThrow(),
            Port211.getHolder(
                registry,
                DtcSettlements.id("snow/frozen_lowland")
            ).orElseThrow(),
            Port211.getHolder(
                registry,
                DtcSettlements.id("snow/pine_woodland")
            ).orElseThrow(),
            Port211.getHolder(
                registry,
                DtcSettlements.id("radioactive/rubble_lowland")
            ).orElseThrow(),
            Port211.getHolder(
                registry,
                DtcSettlements.id("radioactive/dead_woodland")
            ).orElseThrow()
        );
        // The hash comes from the progression catalog's current snapshot and is what both the
        // fresh and the decoded source must report.
        String progressionHash = BiomeProgressionCatalog.get()
            .snapshot()
            .definitionHash();
        // The native source is built from a parameter-list entry looked up in the level's registry
        // access; orElseThrow fails the fixture if that entry is absent.
        BiomeSource nativeSource = MultiNoiseBiomeSource.m_274591_(
            helper.m_177100_()
                .m_9598_()
                .m_255025_(Registries.f_273919_)
                .m_254902_(MultiNoiseBiomeSourceParameterLists.f_273878_)
                .orElseThrow()
        );
        DtcMacroBiomeSource macroSource = source(
            nativeSource,
            holders,
            progressionHash
        );
        // Applies the same hydrology gate to every biome the native source can produce, which
        // gives the extra holders the codec check expects.
        List<Holder<Biome>> nativeHydrology = nativeSource.m_207840_()
            .stream()
            .filter(DtcMacroBiomeSource::preservesNativeHydrology)
            .toList();
        return new Fixture(
            macroSource,
            holders,
            nativeSource,
            nativeHydrology,
            progressionHash
        );
    }

    private static DtcMacroBiomeSource source(
        BiomeSource nativeOverworld,
        List<Holder<Biome>> holders,
        String progressionHash
    ) {
        // The holders are passed positionally in list order, followed by the progression hash and
        // the two fixed numeric arguments 2 and 1024.
        return new DtcMacroBiomeSource(
            nativeOverworld,
            holders.get(0),
            holders.get(1),
            holders.get(2),
            holders.get(3),
            holders.get(4),
            holders.get(5),
            holders.get(6),
            holders.get(7),
            holders.get(8),
            holders.get(9),
            progressionHash,
            2,
            1024
        );
    }

    /**
     * One constant per check method; each carries a string identifier returned by id().
     */
    enum Scenario {
        SEED_BINDING("seed_binding_contract"),
        ZONE_VARIANTS("zone_variants_contract"),
        CODEC_STATE("codec_state_contract"),
        NATIVE_HYDROLOGY("native_hydrology_contract");

        private final String id;

        Scenario(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }
    }

    /**
     * Immutable bundle of the fixture inputs; nativeOverworld is the same source that macroSource
     * wraps.
     */
    private record Fixture(
        DtcMacroBiomeSource source,
        List<Holder<Biome>> holders,
        BiomeSource nativeOverworld,
        List<Holder<Biome>> nativeHydrology,
        String progressionHash
    ) {
    }
}
