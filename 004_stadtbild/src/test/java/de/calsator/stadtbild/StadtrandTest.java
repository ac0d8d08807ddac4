/*
 * Checks how the V4 chunk generator shapes the ground around a city, using the shared test
 * server's registries. Setup builds a plains-only biome source and a noise settings holder. It
 * then scans candidate sites with a city-free generator until the natural ground 60 blocks past
 * the pad's east edge lies below 50. A 32 x 32 pad at y 40 and its reserved area are then bound to
 * a second generator. Tests compare that generator's ground, with the new look on and off, against
 * the city-free one. Others fill or carve real proto chunks to read the mod's per-chunk ground
 * mark and the carving mask.
 */
package de.calsator.stadtbild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.dtc.biomes.worldgen.DtcV4BiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4TerrainAccess;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The city edge in the V4 chunk generator: a city terrain plan bound to the generator as the cities mod binds
 * it, the ground asked for as the game asks (base height by heightmap).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@ExtendWith(EinServer.class)
class StadtrandTest {
    /**
     * One seed is used for the random state, for both generators' city planning and for the
     * terrain plan.
     */
    private static final long SEED = 4242L;
    /** The city: a 32 x 32 pad at y 40. */
    private static final int STADT_Y = 40;

    private HostServer server;
    private DtcV4ChunkGenerator generator;
    /** The same generator without a city. */
    private DtcV4ChunkGenerator natuerlich;
    /** The city's north-west corner. */
    private int x0 = Integer.MIN_VALUE;
    private int z0;
    private RandomState zufall;
    /**
     * The two values given here, 384 and -64, are also the ones passed to the CarvingMask built in
     * hoehlenSchonenDenBoden.
     */
    private final LevelHeightAccessor hoehen = new LevelHeightAccessor() {
        @Override
        public int m_141928_() {
            return 384;
        }

        @Override
        public int m_141937_() {
            return -64;
        }
    };

    @BeforeAll
    void starten() throws Exception {
        // Skips the class before the server is touched if the mixins are absent.
        Stadt.mitMixins();
        server = EinServer.server();
        RegistryAccess registries = server.game().m_206579_();
        Holder<Biome> ebene = registries.registryOrThrow(Registries.f_256952_)
                .getHolderOrThrow(ResourceKey.create(Registries.f_256952_, ResourceLocation.withDefaultNamespace("plains")));
        DtcV4BiomeSource biome = new DtcV4BiomeSource(MultiNoiseBiomeSource.m_274591_(registries
                .registryOrThrow(Registries.f_273919_).getHolderOrThrow(MultiNoiseBiomeSourceParameterLists.f_273878_)),
                ebene, ebene, ebene, ebene, ebene, false);
        Holder<NoiseGeneratorSettings> settings = registries.registryOrThrow(Registries.f_256932_)
                .getHolderOrThrow(NoiseGeneratorSettings.f_64432_);
        zufall = RandomState.m_255302_(settings.m_203334_(), null, SEED);
        natuerlich = new DtcV4ChunkGenerator(biome, settings, false);
        natuerlich.prepareCityPlanning(SEED);
        // The city goes where the natural ground at the outer end of its ring lies below the sea.
        for (int versuch = 0; versuch < 4000 && x0 == Integer.MIN_VALUE; versuch++) {
            // Candidates step 256 blocks across a grid 64 sites wide, starting at -8192. Try 0 is
            // at -8192,-8192 and try 65 at -7936,-7936. The 4000 tries cover 62 full rows and half
            // of the next.
            int x = (versuch % 64) * 256 - 8192;
            int z = (versuch / 64) * 256 - 8192;
            // The probe at x + 91 lies 60 blocks past the pad's last column x + 31, at mid-pad in
            // z. meeresspiegel62 uses the same column and needs ground under water there.
            if (natur(x + 31 + 60, z + 16) < 50) {
                x0 = x;
                z0 = z;
            }
        }
        assertTrue(x0 != Integer.MIN_VALUE, "no low ground for the city");
        generator = new DtcV4ChunkGenerator(biome, settings, false);
        generator.prepareCityPlanning(SEED);
        List<DtcV4CityTerrainPlan.PlannedColumn> pad = new ArrayList<>();
        // Every column of the 32 x 32 pad is planned at STADT_Y. The reserved area's corners, x0
        // and x0+31, match the pad.
        for (int x = x0; x < x0 + 32; x++) {
            for (int z = z0; z < z0 + 32; z++) {
                pad.add(new DtcV4CityTerrainPlan.PlannedColumn(x, z, STADT_Y));
            }
        }
        generator.bindCityPlan(DtcV4CityTerrainPlan.of(SEED, pad,
                List.of(new DtcV4CityTerrainPlan.ReservedArea(x0, z0, x0 + 31, z0 + 31)), 0));
    }

    private int boden(int x, int z, boolean an) {
        // Subtracts one from the OCEAN_FLOOR_WG answer to get the top solid block instead of the
        // first free one, as natur does. The flag is set only for this call.
        return Stadt.mitWelt(an, () -> generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, hoehen, zufall)) - 1;
    }

    /** Natural ground (top solid block) of a column, from a generator without a city. */
    private int natur(int x, int z) {
        return natuerlich.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, hoehen, zufall) - 1;
    }

    /**
     * In the blend ring the ground runs from the city's gentle exterior to the natural ground along the edge's own
     * noisy course (not the generator's plain blend), never leaving the span between the two.
     */
    @Test
    void randMitEigenemVerlauf() {
        // Counts ring samples where the ground differs from the same generator's answer with the
        // new look off.
        int anders = 0;
        // Samples odd distances from 1 to 63 past the pad's east edge, at every fourth z along the
        // pad. d is also the distance handed to exteriorGroundY.
        for (int d = 1; d < 64; d += 2) {
            int x = x0 + 31 + d;
            for (int z = z0; z < z0 + 32; z += 4) {
                int rand = boden(x, z, true);
                int aussen = DtcV4TerrainAccess.exteriorGroundY(SEED, x, z, d);
                int natur = natur(x, z);
                // The bounds accept either order, because the city exterior can lie above or below
                // the natural ground.
                assertTrue(rand >= Math.min(aussen, natur) && rand <= Math.max(aussen, natur),
                        "ring ground " + rand + " at " + x + "," + z + " outside " + aussen + ".." + natur);
                if (rand != boden(x, z, false)) {
                    anders++;
                }
            }
        }
        assertTrue(anders > 0, "the ring follows the generator's own blend");
    }

    /** In a city's ring where the ground lies below the sea, the water surface is at 62: the first free block is 63. */
    @Test
    void meeresspiegel62() {
        // This is the probe column from the site search, where the natural ground was below 50.
        int x = x0 + 31 + 60;
        int z = z0 + 16;
        assertTrue(boden(x, z, true) < 62, "ground under water: " + boden(x, z, true));
        // WORLD_SURFACE_WG counts water as filled, so above a sea surface at 62 the first free
        // block is 63. The cast unboxes the supplier's Integer.
        assertEquals(63, (int) Stadt.mitWelt(true,
                () -> generator.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, hoehen, zufall)));
    }

    /**
     * A chunk of the ring, written by the generator, is sealed: each column's ocean floor is remembered on the
     * chunk, and the 8 blocks under it bear (no water, lava or hollow left there).
     */
    @Test
    void bodenAbgeschlossen() throws Exception {
        // This is the chunk holding x0 + 32, one block past the pad's east edge, at mid-pad z.
        // Shifting right by 4 turns block coordinates into chunk coordinates.
        ChunkPos lage = new ChunkPos((x0 + 32) >> 4, (z0 + 16) >> 4);
        ProtoChunk chunk = new ProtoChunk(lage, UpgradeData.f_63320_, hoehen,
                server.game().m_206579_().registryOrThrow(Registries.f_256952_), null);
        long spalten = Boden.SPALTEN.sum();
        // Runnable::run as the executor makes the generator's work run on this thread, and join
        // blocks until it is done.
        Stadt.mitWelt(true, () -> generator.m_213974_(Runnable::run, null, zufall, null, chunk).join());
        // The mixin array has one entry per column of the chunk, indexed z << 4 | x.
        int[] boden = ((Marke) chunk).b7stadtbild$boden();
        assertNotNull(boden, "ground mark on the chunk");
        // SPALTEN must have grown, showing that columns were sealed during this fill.
        assertTrue(Boden.SPALTEN.sum() > spalten);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int gesehen = 0;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int keller = boden[z << 4 | x];
                // Columns whose entry is KEIN carry no sealed floor and are skipped.
                if (keller == Boden.KEIN) {
                    continue;
                }
                gesehen++;
                assertEquals(chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z), keller);
                // Tests the TIEFE blocks from keller - TIEFE up to keller - 1, using the
                // heightmap's own opacity test.
                for (int y = keller - Boden.TIEFE; y < keller; y++) {
                    BlockState zustand = chunk.getBlockState(pos.set(lage.getMinBlockX() + x, y, lage.getMinBlockZ() + z));
                    assertTrue(Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(zustand),
                            "unsealed " + zustand + " at " + x + "," + y + "," + z);
                }
            }
        }
        assertTrue(gesehen > 0, "sealed columns");
    }

    /**
     * The generator's carving takes the ground protection: while carvers run, the 8 blocks under a sealed
     * column's mark read as cut already (no carver cuts them), the blocks deeper down do not.
     */
    @Test
    void hoehlenSchonenDenBoden() {
        ChunkPos lage = new ChunkPos((x0 + 32) >> 4, (z0 + 16) >> 4);
        // Records every mask passed to the overridden method, so the first one can still be
        // queried after carving.
        List<CarvingMask.Mask> masken = new ArrayList<>();
        CarvingMask maske = new CarvingMask(384, -64) {
            @Override
            public void m_196710_(CarvingMask.Mask mask) {
                masken.add(mask);
                super.m_196710_(mask);
            }
        };
        // The anonymous chunk returns the recording mask for any carving step, so the generator's
        // carving works on it.
        ProtoChunk chunk = new ProtoChunk(lage, UpgradeData.f_63320_, hoehen,
                server.game().m_206579_().registryOrThrow(Registries.f_256952_), null) {
            @Override
            public CarvingMask m_183613_(GenerationStep.Carving step) {
                return maske;
            }
        };
        Stadt.mitWelt(true, () -> {
            generator.m_213974_(Runnable::run, null, zufall, null, chunk).join();
            // Carving runs after the fill, because only the fill leaves the ground mark on the
            // chunk.
            generator.m_213679_(null, SEED, zufall, null, null, chunk, GenerationStep.Carving.AIR);
            return null;
        });
        int[] boden = ((Marke) chunk).b7stadtbild$boden();
        // If no mask was recorded, this throws IndexOutOfBoundsException and the test fails.
        CarvingMask.Mask waehrend = masken.get(0);
        int geschuetzt = 0;
        for (int i = 0; i < 256; i++) {
            // A column counts only if its mark is set and the block 20 below the mark does not
            // read as cut, so deeper ground is left to the carvers. The block 3 below, inside the
            // sealed depth, must then read as cut. Here i & 15 is x and i >> 4 is z.
            if (boden[i] != Boden.KEIN && !waehrend.m_196716_(i & 15, boden[i] - 20, i >> 4)) {
                assertTrue(waehrend.m_196716_(i & 15, boden[i] - 3, i >> 4), "carvers may cut under the mark");
                geschuetzt++;
            }
        }
        assertTrue(geschuetzt > 0, "protected columns");
    }
}
