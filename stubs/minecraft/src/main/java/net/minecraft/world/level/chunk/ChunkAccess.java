// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A chunk column: sections of block states from the minimum build height up, heightmaps, block
 * entities (live ones and pending NBT), structure starts and references.
 */
public abstract class ChunkAccess implements net.minecraft.world.level.BlockGetter,
        net.minecraft.world.level.biome.BiomeManager.NoiseBiomeSource {
    protected final ChunkPos f_187604_;
    protected final UpgradeData f_187603_;
    protected final LevelChunkSection[] f_187612_;
    protected final Map<Heightmap.Types, Heightmap> f_187608_ = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> f_187610_ = new LinkedHashMap<>();
    protected final Map<BlockPos, CompoundTag> f_187609_ = new LinkedHashMap<>();
    protected final Registry<Biome> biomeRegistry;
    protected volatile boolean f_187602_;
    protected volatile boolean f_187606_;
    protected long f_187607_;
    protected NoiseChunk f_187614_;
    private final int minBuildHeight;
    private final int height;
    private final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();
    private final Map<Structure, LongSet> structuresRefences = new LinkedHashMap<>();

    /**
     * The blending data argument is ignored here, whereas Minecraft's ChunkAccess keeps it as the
     * chunk's blending data.
     */
    protected ChunkAccess(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
            Registry<Biome> biomeRegistry, long inhabitedTime, LevelChunkSection[] sections, Object blendingData) {
        this(pos, upgradeData, heightAccessor.m_141937_(), heightAccessor.m_141928_(), biomeRegistry,
                inhabitedTime, sections);
    }

    protected ChunkAccess(ChunkPos pos, UpgradeData upgradeData, int minBuildHeight, int height,
            Registry<Biome> biomeRegistry, long inhabitedTime, LevelChunkSection[] sections) {
        if (height <= 0 || (height & 15) != 0 || (minBuildHeight & 15) != 0) {
            throw new IllegalArgumentException("height " + height + " from " + minBuildHeight);
        }
        this.f_187604_ = pos;
        this.f_187603_ = upgradeData;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
        this.biomeRegistry = biomeRegistry;
        this.f_187607_ = inhabitedTime;
        this.f_187612_ = new LevelChunkSection[height >> 4];
        if (sections != null) {
            // A sections array of the wrong length throws in this stub; Minecraft's ChunkAccess
            // only logs a warning, leaves the given array unused and fills every section itself.
            if (sections.length != f_187612_.length) {
                throw new IllegalArgumentException("Expected " + f_187612_.length + " sections, got " + sections.length);
            }
            System.arraycopy(sections, 0, f_187612_, 0, sections.length);
        }
        Holder<Biome> defaultBiome = defaultBiome(biomeRegistry);
        for (int i = 0; i < f_187612_.length; ++i) {
            if (f_187612_[i] == null) {
                f_187612_[i] = new LevelChunkSection(defaultBiome);
            }
        }
    }

    /** Plains, or the first biome of the registry, until the generator fills in the biomes. */
    private static Holder<Biome> defaultBiome(Registry<Biome> biomeRegistry) {
        // With no registry this stub gives a null biome, and when plains is missing it falls back
        // to the registry's first biome; Minecraft's empty section takes plains from the registry
        // and throws when it is missing.
        if (biomeRegistry == null) {
            return null;
        }
        return biomeRegistry.getHolder(ResourceKey.create(Registries.f_256952_, ResourceLocation.withDefaultNamespace("plains")))
                .<Holder<Biome>>map(holder -> holder)
                .orElseGet(() -> biomeRegistry.holders().findFirst().orElse(null));
    }

    // ---- height (LevelHeightAccessor) ----

    /** getHeight. */
    public int m_141928_() {
        return height;
    }

    /** getMinBuildHeight. */
    public int m_141937_() {
        return minBuildHeight;
    }

    /** getHeightAccessorForGeneration. */
    public ChunkAccess m_183618_() {
        return this;
    }

    // ---- position and sections ----

    /** getPos. */
    public ChunkPos m_7697_() {
        return f_187604_;
    }

    public ChunkPos getPos() {
        return m_7697_();
    }

    /** getSections. */
    public LevelChunkSection[] m_7103_() {
        return f_187612_;
    }

    public LevelChunkSection[] getSections() {
        return m_7103_();
    }

    /** getSection(index). */
    public LevelChunkSection m_183278_(int index) {
        return f_187612_[index];
    }

    public LevelChunkSection getSection(int index) {
        return m_183278_(index);
    }

    // ---- blocks ----

    /** getBlockState. */
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (isOutsideBuildHeight(y)) {
            return LevelChunkSection.air();
        }
        LevelChunkSection section = f_187612_[m_151564_(y)];
        return section.m_62982_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15);
    }

    /**
     * setBlockState: stores the state, updates the heightmaps and drops a block entity the new
     * state no longer holds. Returns the previous state, or null when nothing changed.
     */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.m_123342_();
        if (isOutsideBuildHeight(y)) {
            return null;
        }
        int x = pos.m_123341_() & 15;
        int z = pos.m_123343_() & 15;
        LevelChunkSection section = f_187612_[m_151564_(y)];
        BlockState previous = section.m_62991_(x, y & 15, z, state, false);
        if (previous == state) {
            return null;
        }
        for (Heightmap heightmap : f_187608_.values()) {
            heightmap.m_64249_(x, y, z, state);
        }
        if (previous != null && previous.m_155947_() && (state == null || !state.m_155947_())
                && dropsBlockEntityWithState()) {
            m_8114_(pos);
        }
        f_187602_ = true;
        return previous;
    }

    /**
     * Whether setting a state drops the old block entity right away; a server's level chunk leaves that to the old
     * block's onRemove, which still sees its block entity.
     */
    protected boolean dropsBlockEntityWithState() {
        return true;
    }

    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        return m_6978_(pos, state, isMoving);
    }

    public BlockState setBlockState(BlockPos pos, BlockState state) {
        return m_6978_(pos, state, false);
    }

    // ---- block entities ----

    /** getBlockEntity. */
    public BlockEntity m_7702_(BlockPos pos) {
        return f_187610_.get(pos);
    }

    /** setBlockEntity: keyed by the entity's own position. */
    public void m_142169_(BlockEntity blockEntity) {
        f_187610_.put(blockEntity.m_58899_(), blockEntity);
        f_187602_ = true;
    }

    /** getBlockEntityNbt. */
    public CompoundTag m_8049_(BlockPos pos) {
        return f_187609_.get(pos);
    }

    /** removeBlockEntity. */
    public void m_8114_(BlockPos pos) {
        f_187610_.remove(pos);
        f_187609_.remove(pos);
    }

    /** getBlockEntitiesPos: positions of live and pending block entities. */
    public Set<BlockPos> m_5928_() {
        Set<BlockPos> positions = new HashSet<>(f_187609_.keySet());
        positions.addAll(f_187610_.keySet());
        return positions;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return m_5928_();
    }

    // ---- heightmaps ----

    /** getHeightmaps. */
    public Collection<Map.Entry<Heightmap.Types, Heightmap>> m_6890_() {
        return Collections.unmodifiableSet(f_187608_.entrySet());
    }

    /** getOrCreateHeightmapUnprimed. */
    public Heightmap m_6005_(Heightmap.Types type) {
        return f_187608_.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** hasPrimedHeightmap. */
    public boolean m_187658_(Heightmap.Types type) {
        return f_187608_.get(type) != null;
    }

    /** getHeight(type, localX, localZ): y of the first block above the highest matching one, minus one. */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        Heightmap heightmap = f_187608_.get(type);
        if (heightmap == null) {
            heightmap = m_6005_(type);
            Heightmap.m_64256_(this, java.util.EnumSet.of(type));
        }
        return heightmap.m_64242_(x & 15, z & 15) - 1;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return m_5885_(type, x, z);
    }

    // ---- structures ----

    /** getStartForStructure. */
    public StructureStart m_213652_(Structure structure) {
        return structureStarts.get(structure);
    }

    /** setStartForStructure. */
    public void m_213792_(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        f_187602_ = true;
    }

    /** getAllStarts. */
    public Map<Structure, StructureStart> m_6633_() {
        return Collections.unmodifiableMap(structureStarts);
    }

    /** setAllStarts. */
    public void m_8040_(Map<Structure, StructureStart> starts) {
        structureStarts.clear();
        structureStarts.putAll(starts);
        f_187602_ = true;
    }

    /** getReferencesForStructure. */
    public LongSet m_213649_(Structure structure) {
        return structuresRefences.getOrDefault(structure, new LongOpenHashSet());
    }

    /** addReferenceForStructure. */
    public void m_213843_(Structure structure, long reference) {
        structuresRefences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
        f_187602_ = true;
    }

    /** getAllReferences. */
    public Map<Structure, LongSet> m_62769_() {
        return Collections.unmodifiableMap(structuresRefences);
    }

    /** setAllReferences. */
    public void m_7946_(Map<Structure, LongSet> references) {
        structuresRefences.clear();
        structuresRefences.putAll(references);
        f_187602_ = true;
    }

    /** hasAnyStructureReferences. */
    public boolean m_187678_() {
        return !structuresRefences.isEmpty();
    }

    // ---- state ----

    /** setUnsaved. */
    public void m_8092_(boolean unsaved) {
        f_187602_ = unsaved;
    }

    /** isUnsaved: changed since it was last saved. */
    public boolean m_6344_() {
        return f_187602_;
    }

    /** getStatus. */
    public abstract ChunkStatus m_6415_();

    /** getHighestGeneratedStatus. */
    public ChunkStatus m_284331_() {
        return m_6415_();
    }

    public net.minecraft.world.level.chunk.status.ChunkStatus getPersistedStatus() {
        return net.minecraft.world.level.chunk.status.ChunkStatus.of(m_6415_());
    }

    /** getUpgradeData. */
    public UpgradeData m_7387_() {
        return f_187603_;
    }

    /** getBelowZeroRetrogen: no old worlds are upgraded here. */
    public Object m_183407_() {
        return null;
    }

    /** isUpgrading. */
    public boolean m_187675_() {
        return m_183407_() != null;
    }

    /** isOldNoiseGeneration. */
    public boolean m_187679_() {
        // Always false in this stub, unlike Minecraft's ChunkAccess, which answers from the
        // chunk's blending data.
        return false;
    }

    /** getInhabitedTime / setInhabitedTime. */
    public long m_6319_() {
        return f_187607_;
    }

    /** isLightCorrect / setLightCorrect. */
    public boolean m_6332_() {
        return f_187606_;
    }

    public void m_8094_(boolean correct) {
        f_187606_ = correct;
        f_187602_ = true;
    }

    /** getOrCreateNoiseChunk: made once by the factory and kept. */
    public NoiseChunk m_223012_(Function<ChunkAccess, NoiseChunk> factory) {
        if (f_187614_ == null) {
            f_187614_ = factory.apply(this);
        }
        return f_187614_;
    }

    // ---- biomes ----

    /** getNoiseBiome(quartX, quartY, quartZ) with absolute quart coordinates. */
    @Override
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        int minQuart = minBuildHeight >> 2;
        int maxQuart = minQuart + (height >> 2) - 1;
        int y = Math.max(minQuart, Math.min(maxQuart, quartY));
        LevelChunkSection section = f_187612_[m_151566_(y >> 2)];
        return section.m_204433_(quartX & 3, y & 3, quartZ & 3);
    }

    /** fillBiomesFromNoise: every section asks the resolver for its 4x4x4 cells. */
    public void m_183442_(net.minecraft.world.level.biome.BiomeResolver resolver,
            net.minecraft.world.level.biome.Climate.Sampler sampler) {
        int quartX = f_187604_.f_45578_ << 2;
        int quartZ = f_187604_.f_45579_ << 2;
        for (int i = 0; i < f_187612_.length; ++i) {
            f_187612_[i].m_280631_(resolver, sampler, quartX, m_151568_(i) << 2, quartZ);
        }
    }

    /** getBiomeRegistry (not a member of the real class, kept for chunks made from it). */
    public Registry<Biome> biomeRegistry() {
        return biomeRegistry;
    }
}
