/*
 * Captures biome data for the 3×3×3 block of chunk sections around one render section, so later
 * biome and ground queries never touch the live level. capture reads each loaded chunk's biome
 * containers and river ground attachment, wraps the containers in SnapshotNoiseSource and builds a
 * BiomeManager over that source. visualBiomeAt and availabilityAt both go through one per-block
 * memo for positions inside the center section. A position whose biome interpolation needs a
 * section the snapshot lacks is reported as unavailable rather than read from outside the captured
 * region. Ground queries add the river ground data on top and fall back to the plain visual biome
 * when that data is missing or its lookup fails.
 */
package de.quavero.dtc.biomes.client.render;

import de.calsator.world.port201.Attachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.jspecify.annotations.Nullable;

public final class DtcBiomeRenderSnapshot {
    private static final int REGION_SIZE = 3;
    private static final int REGION_SECTION_COUNT = REGION_SIZE * REGION_SIZE * REGION_SIZE;
    private static final int CENTER_BLOCK_COUNT = 16 * 16 * 16;
    /**
     * Gives acquire reads and compare-and-exchange writes on single memo bytes, so several threads
     * can fill the memo without locks.
     */
    private static final VarHandle MEMO_ENTRY = MethodHandles.arrayElementVarHandle(byte[].class);
    private static final DtcVisualBiome[] VISUAL_BIOMES = DtcVisualBiome.values();
    /**
     * Memo code for positions that cannot be resolved from the snapshot; visualBiomeAt turns it
     * into BASE and availabilityAt into UNAVAILABLE. It must differ from 0, which the memo
     * reserves for not resolved yet.
     */
    private static final int UNAVAILABLE_CODE = 0xff;

    private final SnapshotNoiseSource noiseSource;
    private final BiomeManager publicBiomeManager;
    private final int centerSectionX;
    private final int centerSectionY;
    private final int centerSectionZ;
    // Per-block codes for the center section: 0 = not resolved yet, UNAVAILABLE_CODE, otherwise ordinal + 1.
    private final byte[] centerVisualBiomeMemo = new byte[CENTER_BLOCK_COUNT];
    private final DtcRiverGroundSnapshot riverGround;

    private DtcBiomeRenderSnapshot(
            SnapshotNoiseSource noiseSource,
            BiomeManager publicBiomeManager,
            int centerSectionX,
            int centerSectionY,
            int centerSectionZ) {
        this(noiseSource, publicBiomeManager, centerSectionX, centerSectionY, centerSectionZ,
                DtcRiverGroundSnapshot.EMPTY);
    }

    private DtcBiomeRenderSnapshot(
            SnapshotNoiseSource noiseSource,
            BiomeManager publicBiomeManager,
            int centerSectionX,
            int centerSectionY,
            int centerSectionZ,
            DtcRiverGroundSnapshot riverGround) {
        this.noiseSource = noiseSource;
        this.publicBiomeManager = publicBiomeManager;
        this.centerSectionX = centerSectionX;
        this.centerSectionY = centerSectionY;
        this.centerSectionZ = centerSectionZ;
        this.riverGround = riverGround;
    }

    public static DtcBiomeRenderSnapshot capture(ClientLevel level, long centerSection) {
        Objects.requireNonNull(level, "level");
        int centerSectionX = SectionPos.m_123213_(centerSection);
        int centerSectionY = SectionPos.m_123225_(centerSection);
        int centerSectionZ = SectionPos.m_123230_(centerSection);
        int minSectionX = centerSectionX - 1;
        int minSectionY = centerSectionY - 1;
        int minSectionZ = centerSectionZ - 1;
        // Holds 27 slots in the order index() gives. A slot stays null when its chunk was not
        // returned or its section index falls outside the chunk's section array.
        PalettedContainerRO<Holder<Biome>>[] sections = new PalettedContainerRO[REGION_SECTION_COUNT];
        // Holds nine river ground entries, one per chunk column, indexed x + z * 3 from the
        // minimum section. An entry is null when the chunk is missing or has no attachment.
        DtcRiverGroundData[] riverGroundData = new DtcRiverGroundData[REGION_SIZE * REGION_SIZE];
        for (int z = minSectionZ; z < minSectionZ + REGION_SIZE; z++) {
            for (int x = minSectionX; x < minSectionX + REGION_SIZE; x++) {
                // Chunk lookup with false as its last argument; a null result leaves that column's
                // three section slots and its ground slot empty.
                ChunkAccess chunk = level.m_6522_(x, z, ChunkStatus.f_62317_, false);
                if (chunk == null) {
                    continue;
                }
                riverGroundData[x - minSectionX + (z - minSectionZ) * REGION_SIZE] =
                        Attachments.getExistingDataOrNull(chunk, DtcRiverGroundAttachments.GROUND);
                LevelChunkSection[] chunkSections = chunk.m_7103_();
                for (int y = minSectionY; y < minSectionY + REGION_SIZE; y++) {
                    int sectionIndex = chunk.m_151566_(y);
                    // Sections above or below the chunk's stored range are skipped, so later
                    // queries there find a null section.
                    if (sectionIndex < 0 || sectionIndex >= chunkSections.length) {
                        continue;
                    }
                    // A PalettedContainer is stored as the result of its m_199931_ call; any other
                    // read-only container is stored as it is.
                    sections[index(minSectionX, minSectionY, minSectionZ, x, y, z)] =
                            chunkSections[sectionIndex].m_187996_() instanceof PalettedContainer<Holder<Biome>> biomes
                                    ? biomes.m_199931_()
                                    : chunkSections[sectionIndex].m_187996_();
                }
            }
        }

        // The Y quart range runs from the first level value in quarts to that value plus the
        // second value in quarts, minus one. For example -16 and 96 give -16..79, and
        // SnapshotNoiseSource clamps Y queries into this range.
        SnapshotNoiseSource noiseSource = new SnapshotNoiseSource(
                minSectionX,
                minSectionY,
                minSectionZ,
                QuartPos.m_175400_(level.m_141937_()),
                QuartPos.m_175400_(level.m_141937_()) + QuartPos.m_175400_(level.m_141928_()) - 1,
                sections);
        BiomeManager biomeManager = level.m_7062_().m_186687_(noiseSource);
        return new DtcBiomeRenderSnapshot(noiseSource, biomeManager, centerSectionX, centerSectionY, centerSectionZ,
                new DtcRiverGroundSnapshot(minSectionX, minSectionZ, riverGroundData));
    }

    public boolean hasGroundDataAt(BlockPos pos) {
        return riverGround.hasDataAt(pos);
    }

    /**
     * Returns the plain visual biome unless all three hold: it has no custom textures, river
     * ground data exists at pos, and the position is resolvable. Only then is the river ground
     * resolver asked, and any runtime failure there falls back to the plain biome.
     */
    public DtcVisualBiome groundVisualBiomeAt(BlockPos pos, BlockState state) {
        DtcVisualBiome visualBiome = visualBiomeAt(pos);
        if (visualBiome.hasCustomTextures()
                || !riverGround.hasDataAt(pos)
                || availabilityAt(pos) == DtcRenderBiomeView.Availability.UNAVAILABLE) {
            return visualBiome;
        }
        try {
            return riverGround.resolve(publicBiomeManager.m_204214_(pos), pos, state);
        } catch (RuntimeException ignored) {
            return visualBiome;
        }
    }

    /**
     * A custom-textured ground biome reports KNOWN_DTC even where the plain lookup would say
     * KNOWN_NATIVE; otherwise the plain availability is returned.
     */
    public DtcRenderBiomeView.Availability groundAvailabilityAt(BlockPos pos, BlockState state) {
        return groundVisualBiomeAt(pos, state).hasCustomTextures()
                ? DtcRenderBiomeView.Availability.KNOWN_DTC
                : availabilityAt(pos);
    }

    public DtcVisualBiome visualBiomeAt(BlockPos pos) {
        int code = visualBiomeCodeAt(pos);
        // Stored codes are ordinal + 1, so code 3 maps to VISUAL_BIOMES[2].
        return code == UNAVAILABLE_CODE ? DtcVisualBiome.BASE : VISUAL_BIOMES[code - 1];
    }

    public DtcRenderBiomeView.Availability availabilityAt(BlockPos pos) {
        int code = visualBiomeCodeAt(pos);
        if (code == UNAVAILABLE_CODE) {
            return DtcRenderBiomeView.Availability.UNAVAILABLE;
        }
        // Only the BASE code counts as native; every other resolved code counts as a DTC biome.
        return code == DtcVisualBiome.BASE.ordinal() + 1
                ? DtcRenderBiomeView.Availability.KNOWN_NATIVE
                : DtcRenderBiomeView.Availability.KNOWN_DTC;
    }

    /**
     * Positions outside the center section are resolved again on every call, without the memo.
     */
    private int visualBiomeCodeAt(BlockPos pos) {
        int memoIndex = centerBlockIndex(centerSectionX, centerSectionY, centerSectionZ, pos);
        if (memoIndex < 0) {
            return resolveVisualBiomeCode(pos);
        }

        int cached = Byte.toUnsignedInt((byte) MEMO_ENTRY.getAcquire(centerVisualBiomeMemo, memoIndex));
        if (cached != 0) {
            return cached;
        }

        int code = resolveVisualBiomeCode(pos);
        // If another thread stored a code first, its value is returned instead of this one, so all
        // callers see the same code for one block.
        byte previous = (byte) MEMO_ENTRY.compareAndExchange(centerVisualBiomeMemo, memoIndex, (byte) 0, (byte) code);
        return previous == 0 ? code : Byte.toUnsignedInt(previous);
    }

    private int resolveVisualBiomeCode(BlockPos pos) {
        // Checking all eight interpolation quarts first keeps the biome manager away from missing
        // sections. A throw from the noise source is still caught below and reported as
        // unavailable.
        if (!noiseSource.containsAllZoomCorners(pos)) {
            return UNAVAILABLE_CODE;
        }
        try {
            Holder<Biome> biome = publicBiomeManager.m_204214_(pos);
            return DtcVisualBiome.fromPublicHolder(biome).ordinal() + 1;
        } catch (RuntimeException ignored) {
            return UNAVAILABLE_CODE;
        }
    }

    /**
     * Returns -1 for positions outside the center section; otherwise returns x + y * 16 + z * 256
     * of the offset from the section origin. For the offset (4, 5, 13) that is 4 + 80 + 3328 =
     * 3412.
     */
    static int centerBlockIndex(int centerSectionX, int centerSectionY, int centerSectionZ, BlockPos pos) {
        int relX = pos.m_123341_() - SectionPos.m_123223_(centerSectionX);
        int relY = pos.m_123342_() - SectionPos.m_123223_(centerSectionY);
        int relZ = pos.m_123343_() - SectionPos.m_123223_(centerSectionZ);
        // OR-ing the three offsets gives a negative number exactly when any one of them is
        // negative, so one test covers all three lower bounds.
        if ((relX | relY | relZ) < 0 || relX >= 16 || relY >= 16 || relZ >= 16) {
            return -1;
        }
        return relX + relY * 16 + relZ * 16 * 16;
    }

    /**
     * On each axis the required quarts are the one holding pos - 2 and the next one. The
     * arithmetic shift rounds down, so x = 5 gives quarts 0..1 and x = 1 gives -1..0.
     */
    static ZoomQuartBounds requiredZoomQuarts(BlockPos pos) {
        int minX = (pos.m_123341_() - 2) >> 2;
        int minY = (pos.m_123342_() - 2) >> 2;
        int minZ = (pos.m_123343_() - 2) >> 2;
        return new ZoomQuartBounds(minX, minY, minZ, minX + 1, minY + 1, minZ + 1);
    }

    /**
     * X varies fastest, then Y, then Z. With the minimum at offset 0, section offsets (2, 1, 0)
     * land in slot 2 + 3 + 0 = 5.
     */
    private static int index(int minSectionX, int minSectionY, int minSectionZ, int x, int y, int z) {
        return x - minSectionX + (y - minSectionY) * REGION_SIZE + (z - minSectionZ) * REGION_SIZE * REGION_SIZE;
    }

    private static final class SnapshotNoiseSource implements BiomeManager.NoiseBiomeSource {
        private final int minSectionX;
        private final int minSectionY;
        private final int minSectionZ;
        private final int minQuartY;
        private final int maxQuartY;
        private final PalettedContainerRO<Holder<Biome>>[] sections;

        private SnapshotNoiseSource(
                int minSectionX,
                int minSectionY,
                int minSectionZ,
                int minQuartY,
                int maxQuartY,
                PalettedContainerRO<Holder<Biome>>[] sections) {
            this.minSectionX = minSectionX;
            this.minSectionY = minSectionY;
            this.minSectionZ = minSectionZ;
            this.minQuartY = minQuartY;
            this.maxQuartY = maxQuartY;
            // Cloning the array keeps later writes to the caller's array out of this source.
            this.sections = sections.clone();
        }

        /**
         * Checks all eight quarts from requiredZoomQuarts; a single null section makes the
         * position unavailable.
         */
        private boolean containsAllZoomCorners(BlockPos pos) {
            ZoomQuartBounds quarts = requiredZoomQuarts(pos);
            for (int xOffset = 0; xOffset <= 1; xOffset++) {
                for (int yOffset = 0; yOffset <= 1; yOffset++) {
                    for (int zOffset = 0; zOffset <= 1; zOffset++) {
                        if (sectionForQuart(quarts.minX() + xOffset, quarts.minY() + yOffset, quarts.minZ() + zOffset)
                                == null) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
            // Y is clamped to the level's quart range, so queries above or below the world read
            // the top or bottom captured section, the same way sectionForQuart does.
            int clampedQuartY = Mth.m_14045_(quartY, minQuartY, maxQuartY);
            PalettedContainerRO<Holder<Biome>> section =
                    sectionForQuart(quartX, clampedQuartY, quartZ);
            if (section == null) {
                // Thrown for X or Z beyond the captured 3×3 columns and for sections that were
                // never filled. resolveVisualBiomeCode and groundVisualBiomeAt catch it as a
                // RuntimeException.
                throw new IllegalStateException("Biome quart is outside the render snapshot");
            }
            // The three quart coordinates are reduced with m_198376_ before the section's
            // container is read.
            return section.m_63087_(
                    QuartPos.m_198376_(quartX),
                    QuartPos.m_198376_(clampedQuartY),
                    QuartPos.m_198376_(quartZ));
        }

        private @Nullable PalettedContainerRO<Holder<Biome>> sectionForQuart(int quartX, int quartY, int quartZ) {
            int clampedQuartY = Mth.m_14045_(quartY, minQuartY, maxQuartY);
            int sectionX = QuartPos.m_175406_(quartX);
            int sectionY = QuartPos.m_175406_(clampedQuartY);
            int sectionZ = QuartPos.m_175406_(quartZ);
            // Any offset outside 0..2 means the quart lies beyond the captured region, so the
            // method returns null.
            int xOffset = sectionX - minSectionX;
            int yOffset = sectionY - minSectionY;
            int zOffset = sectionZ - minSectionZ;
            if (xOffset < 0 || xOffset >= REGION_SIZE
                    || yOffset < 0 || yOffset >= REGION_SIZE
                    || zOffset < 0 || zOffset >= REGION_SIZE) {
                return null;
            }
            int index = xOffset + yOffset * REGION_SIZE + zOffset * REGION_SIZE * REGION_SIZE;
            return sections[index];
        }
    }

    record ZoomQuartBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
