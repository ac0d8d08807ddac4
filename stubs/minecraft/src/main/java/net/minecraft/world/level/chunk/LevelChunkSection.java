// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states and 4x4x4 biomes of one chunk section, with a count of non-air blocks. */
public class LevelChunkSection {
    public static final int SECTION_WIDTH = 16;
    public static final int SECTION_HEIGHT = 16;
    public static final int SECTION_SIZE = 4096;
    public static final int BIOME_CONTAINER_BITS = 2;

    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        m_63018_();
    }

    /** An all-air section; biomes start unset until the generator fills them. */
    public LevelChunkSection(Holder<Biome> biome) {
        this(new PalettedContainer<>(16, air()), new PalettedContainer<>(4, biome));
    }

    static BlockState air() {
        return Blocks.f_50016_.m_49966_();
    }

    static boolean isAir(BlockState state) {
        return state == null || state.m_60795_();
    }

    /** getBlockState(x, y, z) with section-local coordinates. */
    public BlockState m_62982_(int x, int y, int z) {
        return states.m_63087_(x & 15, y & 15, z & 15);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return m_62982_(x, y, z);
    }

    /** setBlockState(x, y, z, state) with locking. */
    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        return m_62991_(x, y, z, state, true);
    }

    /**
     * The lock argument is ignored here; in the game, true makes the write go through the
     * container's single-thread check. Only non-air blocks are counted; the game's section also
     * keeps counts of ticking blocks and fluids.
     */
    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean lock) {
        BlockState previous = states.m_63091_(x & 15, y & 15, z & 15, state);
        synchronized (this) {
            if (!isAir(previous)) {
                --nonEmptyBlockCount;
            }
            if (!isAir(state)) {
                ++nonEmptyBlockCount;
            }
        }
        return previous;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return m_62986_(x, y, z, state);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
        return m_62991_(x, y, z, state, lock);
    }

    /** hasOnlyAir. */
    public boolean m_188008_() {
        return nonEmptyBlockCount == 0;
    }

    public boolean hasOnlyAir() {
        return m_188008_();
    }

    /** recalcBlockCounts. */
    public void m_63018_() {
        int[] count = new int[1];
        states.m_196879_(state -> {
            if (!isAir(state)) {
                ++count[0];
            }
        });
        nonEmptyBlockCount = count[0];
    }

    /** maybeHas: whether any state in this section may match. */
    public boolean m_63002_(Predicate<BlockState> predicate) {
        return states.m_63109_(predicate);
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return m_63002_(predicate);
    }

    /** acquire / release of the section lock used while writing many blocks. */
    public void m_62981_() {
        states.m_63084_();
    }

    public void m_63006_() {
        states.m_63120_();
    }

    public void acquire() {
        m_62981_();
    }

    public void release() {
        m_63006_();
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    /** getBiomes. */
    public PalettedContainerRO<Holder<Biome>> m_187996_() {
        return biomes;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    /** getNoiseBiome(quartX, quartY, quartZ), section-local quart coordinates. */
    public Holder<Biome> m_204433_(int x, int y, int z) {
        return biomes.m_63087_(x & 3, y & 3, z & 3);
    }

    public void setBiomes(PalettedContainerRO<Holder<Biome>> biomes) {
        this.biomes = biomes;
    }

    /**
     * fillBiomesFromNoise: asks the resolver for each of the 4x4x4 biome cells. quartX, quartY and
     * quartZ are the section's minimum absolute quart coordinates.
     */
    public void m_280631_(net.minecraft.world.level.biome.BiomeResolver resolver,
            net.minecraft.world.level.biome.Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        PalettedContainer<Holder<Biome>> filled = biomes.m_238334_();
        for (int x = 0; x < 4; ++x) {
            for (int y = 0; y < 4; ++y) {
                for (int z = 0; z < 4; ++z) {
                    filled.m_63127_(x, y, z, resolver.m_203407_(quartX + x, quartY + y, quartZ + z, sampler));
                }
            }
        }
        this.biomes = filled;
    }
}
