// Stand-in for net.minecraft.world.level.Level (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.ticks.LevelTicks;

/**
 * A dimension: block states live in the chunks of its chunk source (a subclass supplies it), with block
 * entities, scheduled ticks and level data. A set block updates its neighbours' shapes (as the game's setBlock);
 * neighbour change notifications, lighting spread and physics are not run here.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final ResourceKey<Level> f_46428_ = OVERWORLD;
    public static final ResourceKey<Level> f_46429_ = NETHER;
    public static final ResourceKey<Level> f_46430_ = END;
    public static final int MAX_LEVEL_SIZE = 30000000;

    public final boolean isClientSide;
    public final boolean f_46443_;
    protected final WritableLevelData levelData;
    protected final WritableLevelData f_46442_;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionTypeRegistration;
    private final DimensionType dimensionType;
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private final LevelLightEngine lightEngine;
    private final net.minecraft.world.level.biome.BiomeManager biomeManager;
    /**
     * A fresh GameRules held by this level alone, whereas the game's level hands out the rules
     * kept in its level data.
     */
    private final GameRules gameRules = new GameRules();
    public final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    public final net.minecraft.util.RandomSource f_46441_ = random;
    /** The entities added to this level (levels with their own entity storage override the queries). */
    private final java.util.List<Entity> entities = new java.util.ArrayList<>();
    /** Forge: while true, block changes are recorded as snapshots instead of being final. */
    public boolean captureBlockSnapshots;
    public final java.util.ArrayList<Object> capturedBlockSnapshots = new java.util.ArrayList<>();

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
            Holder<DimensionType> dimensionTypeRegistration, Supplier<?> profiler, boolean isClientSide, boolean isDebug,
            long biomeZoomSeed, int maxChainedNeighborUpdates) {
        // The profiler, isDebug and maxChainedNeighborUpdates arguments are dropped here, whereas
        // the game keeps the debug flag and builds its chained neighbour updater with that limit.
        this.levelData = levelData;
        this.f_46442_ = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionTypeRegistration = dimensionTypeRegistration;
        this.dimensionType = dimensionTypeRegistration.value();
        this.isClientSide = isClientSide;
        this.f_46443_ = isClientSide;
        this.lightEngine = new LevelLightEngine(this, true, dimensionType.hasSkyLight(),
                (x, z) -> getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
        // Biomes are read from a chunk asked for with require true, so for an absent chunk m_6522_
        // throws if the source still gives null, whereas the game asks without requiring and falls
        // back to the generator's biome.
        this.biomeManager = new net.minecraft.world.level.biome.BiomeManager(
                (qx, qy, qz) -> getChunk(qx >> 2, qz >> 2, ChunkStatus.f_62317_, true).m_203495_(qx, qy, qz), biomeZoomSeed);
    }

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
            Holder<DimensionType> dimensionType, boolean isClientSide) {
        this(levelData, dimension, registryAccess, dimensionType, null, isClientSide, false, 0L, 1000000);
    }

    /** A level on its own: overworld-shaped (y -64..319), fresh level data, no registries. */
    protected Level() {
        this(new net.minecraft.world.level.storage.PrimaryLevelData("world", false, WorldDataConfiguration.DEFAULT,
                com.mojang.serialization.Lifecycle.stable()), OVERWORLD, RegistryAccess.EMPTY,
                Holder.direct(new DimensionType(java.util.OptionalLong.empty(), true, false, false, true, 1.0, true, false,
                        -64, 384, 384, net.minecraft.world.level.dimension.BuiltinDimensionTypes.OVERWORLD_EFFECTS, 0.0F)),
                false);
    }

    @Override public net.minecraft.util.RandomSource m_213780_() { return random; }

    // ---- entities ----
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }
    @Override
    public java.util.List<Entity> m_6249_(Entity except, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super Entity> filter) {
        java.util.List<Entity> out = new java.util.ArrayList<>();
        for (Entity e : entities) {
            // Only whole entities from the flat list are matched; the game also adds the parts of
            // multipart entities (the ender dragon's) that meet the box.
            if (e != except && e.m_20191_().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }
    /** The entity with that network id, or null. */
    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.m_19879_() == id) return e;
        }
        return null;
    }
    public Entity m_6815_(int id) { return getEntity(id); }

    @Override
    public java.util.List<? extends net.minecraft.world.entity.player.Player> m_6907_() {
        java.util.List<net.minecraft.world.entity.player.Player> out = new java.util.ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof net.minecraft.world.entity.player.Player p) out.add(p);
        }
        return out;
    }

    // ---- identity ----
    public ResourceKey<Level> dimension() { return dimension; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionTypeRegistration; }
    public Holder<DimensionType> m_204156_() { return dimensionTypeRegistration; }
    @Override public DimensionType m_6042_() { return dimensionType; }
    public ResourceKey<DimensionType> dimensionTypeId() {
        return dimensionTypeRegistration.unwrapKey().orElse(null);
    }
    public ResourceKey<DimensionType> m_220362_() { return dimensionTypeId(); }
    @Override public RegistryAccess m_9598_() { return registryAccess; }
    @Override public boolean m_5776_() { return isClientSide; }
    @Override public int m_141937_() { return dimensionType.minY(); }
    @Override public int m_141928_() { return dimensionType.height(); }
    @Override public int m_5736_() { return 63; }
    @Override public LevelLightEngine getLightEngine() { return lightEngine; }
    @Override public WritableLevelData m_6106_() { return levelData; }
    @Override public LevelTicks<Block> m_183326_() { return blockTicks; }
    @Override public LevelTicks<Fluid> m_183324_() { return fluidTicks; }

    // ---- time ----
    public long getGameTime() { return levelData.getGameTime(); }
    public long m_46467_() { return getGameTime(); }
    public long getDayTime() { return levelData.getDayTime(); }
    public long m_46468_() { return getDayTime(); }
    /**
     * Decided by the clock here: with sky light, day time modulo 24000 below 12300 is day, so
     * 13000 is night and -100 (23900) is night too; the game instead tests for a fixed-time
     * dimension and a sky darkness below 4.
     */
    public boolean isDay() { return dimensionType.hasSkyLight() && Math.floorMod(getDayTime(), 24000L) < 12300L; }
    public boolean m_46461_() { return isDay(); }
    public boolean isNight() { return dimensionType.hasSkyLight() && !isDay(); }
    public boolean m_46462_() { return isNight(); }
    private int skyDarken;
    @Override public int m_7445_() { return skyDarken; }
    /** updateSkyBrightness: from the sun's angle (up to 11 at night), less under rain and thunder */
    public void m_46465_() {
        // Rain and thunder count fully or not at all (factor 1 - 5/16 = 0.6875 each), where the
        // game uses their fading levels. Noon and clear: cos 1 clamps to 0.25, sun 1.0, darkness
        // 0; midnight: cos -1 gives sun 0, darkness 11; noon in rain: (1 - 0.6875) * 11 = 3.4,
        // stored as 3.
        double rain = 1.0 - (isRaining() ? 5.0 : 0.0) / 16.0;
        double thunder = 1.0 - (isThundering() ? 5.0 : 0.0) / 16.0;
        double sun = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, Math.cos(dimensionType.timeOfDay(getDayTime()) * Math.PI * 2.0)));
        skyDarken = (int) ((1.0 - sun * rain * thunder) * 11.0);
    }
    public boolean isRaining() { return levelData.isRaining(); }
    public boolean m_46471_() { return isRaining(); }
    public boolean isThundering() { return levelData.isThundering(); }
    public boolean m_46470_() { return isThundering(); }

    // ---- positions ----
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && isInWorldBoundsHorizontal(pos);
    }
    public boolean m_46739_(BlockPos pos) { return isInWorldBounds(pos); }
    private static boolean isInWorldBoundsHorizontal(BlockPos pos) {
        return pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }
    public static boolean isInSpawnableBounds(BlockPos pos) {
        return !isOutsideSpawnableHeight(pos.getY()) && isInWorldBoundsHorizontal(pos);
    }
    public static boolean m_46741_(BlockPos pos) { return isInSpawnableBounds(pos); }
    private static boolean isOutsideSpawnableHeight(int y) { return y < -20000000 || y >= 20000000; }
    /** Whether the chunk at pos is loaded. */
    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    public boolean m_46749_(BlockPos pos) { return isLoaded(pos); }

    // ---- chunks ----
    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }
    public LevelChunk m_46745_(BlockPos pos) { return getChunkAt(pos); }
    @Override public LevelChunk getChunk(int x, int z) { return (LevelChunk) getChunk(x, z, ChunkStatus.f_62326_, true); }
    @Override public LevelChunk m_6325_(int x, int z) { return getChunk(x, z); }
    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean require) {
        ChunkAccess chunk = m_7726_().m_7587_(x, z, status, require);
        if (chunk == null && require) throw new IllegalStateException("Should always be able to create a chunk!");
        return chunk;
    }
    @Override public boolean m_7232_(int x, int z) { return m_7726_().m_5563_(x, z); }
    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        if (x < -MAX_LEVEL_SIZE || z < -MAX_LEVEL_SIZE || x >= MAX_LEVEL_SIZE || z >= MAX_LEVEL_SIZE) return m_5736_() + 1;
        if (!hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))) return m_141937_();
        return getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)).m_5885_(type, x & 15, z & 15) + 1;
    }

    // ---- blocks ----
    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return getChunkAt(pos).m_8055_(pos);
    }
    @Override
    public FluidState m_6425_(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Fluids.EMPTY.defaultFluidState();
        return getChunkAt(pos).m_6425_(pos);
    }

    /** Stores the state in its chunk; makes or drops the block entity the state needs; reports the change. */
    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos) || !isInWorldBoundsHorizontal(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        // Forge: while capturing, the block as it was is kept (the loader may take the change back)
        Object snapshot = captureBlockSnapshots && !isClientSide
                ? net.minecraft.world.level.GameplayHooks.get().blockSnapshot(this, pos, flags) : null;
        if (snapshot != null) capturedBlockSnapshots.add(snapshot);
        BlockState old = chunk.m_6978_(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            capturedBlockSnapshots.remove(snapshot);
            return false;
        }
        if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock eb) {
            BlockEntity existing = chunk.m_7702_(pos);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity be = eb.m_142194_(pos.immutable(), state);
                if (be != null) setBlockEntity(be);
            } else {
                existing.setBlockState(state);
            }
        }
        // No update is sent to clients afterwards, where the game calls sendBlockUpdated when flag
        // 2 is set.
        onBlockStateChange(pos, old, state);
        // as the game's markAndNotifyBlock: unless the shape is known (16), each neighbour's shape is updated
        // against the new state; a neighbour that becomes air is destroyed
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0 && old != state) {
            // Unlike the game, the indirect-neighbour shape pass (redstone wire's diagonals) is
            // not run around this loop.
            int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (net.minecraft.core.Direction direction : new net.minecraft.core.Direction[]{net.minecraft.core.Direction.WEST,
                    net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH,
                    net.minecraft.core.Direction.DOWN, net.minecraft.core.Direction.UP}) {
                BlockPos side = pos.relative(direction);
                BlockState before = m_8055_(side);
                BlockState after = before.m_60728_(direction.getOpposite(), state, this, side, pos);
                if (after != before) {
                    if (after.isAir()) {
                        // The neighbour is destroyed with drop true whatever flag 32 says, where
                        // the game drops only when flag 32 is clear; m_7740_ here drops nothing
                        // anyway.
                        m_7740_(side, true, null, recursionLeft - 1);
                    } else {
                        m_6933_(side, after, neighbourFlags, recursionLeft - 1);
                    }
                }
            }
        }
        return true;
    }
    /** Hook for subclasses: a block changed from old to now. */
    public void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) { }
    public void m_6559_(BlockPos pos, BlockState old, BlockState now) { onBlockStateChange(pos, old, now); }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, Entity entity, int recursionLeft) {
        // The drop and entity arguments are ignored: there is no break effect, no dropped item and
        // no destroy game event, all of which the game's destroyBlock produces before setting the
        // fluid's legacy block.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean m_46597_(BlockPos pos, BlockState state) { return setBlockAndUpdate(pos, state); }

    // ---- block entities ----
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).m_7702_(pos);
    }
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (isOutsideBuildHeight(pos)) return;
        be.setLevel(this);
        getChunkAt(pos).m_142169_(be);
    }
    public void m_151523_(BlockEntity be) { setBlockEntity(be); }
    public void removeBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return;
        BlockEntity be = getChunkAt(pos).m_7702_(pos);
        if (be != null) be.setRemoved();
        getChunkAt(pos).m_8114_(pos);
    }
    public void m_46747_(BlockPos pos) { removeBlockEntity(pos); }
    /** A block entity's data changed: its chunk must be saved. */
    public void blockEntityChanged(BlockPos pos) {
        if (hasChunkAt(pos)) getChunkAt(pos).m_8092_(true);
    }
    public void m_151543_(BlockPos pos) { blockEntityChanged(pos); }

    // ---- biomes ----
    /** Biomes at block positions, read from the chunks' quarter grid. */
    public net.minecraft.world.level.biome.BiomeManager getBiomeManager() { return m_7062_(); }
    public net.minecraft.world.level.biome.BiomeManager m_7062_() { return biomeManager; }

    // ---- border ----
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return worldBorder; }
    public net.minecraft.world.level.border.WorldBorder m_6857_() { return getWorldBorder(); }

    // ---- rules ----
    public GameRules getGameRules() { return gameRules; }
    public GameRules m_46469_() { return getGameRules(); }

    // ---- sounds, particles and events: recorded in order (the newest 256), not played or drawn ----
    /** One sound or particle the level was asked to play or show. */
    public record Effect(String kind, String what, double x, double y, double z) {
    }

    private final java.util.ArrayDeque<Effect> effects = new java.util.ArrayDeque<>();

    protected synchronized void recordEffect(String kind, Object what, double x, double y, double z) {
        if (effects.size() >= 256) effects.removeFirst();
        effects.addLast(new Effect(kind, String.valueOf(what), x, y, z));
    }
    /** The sounds and particles asked for, oldest first. */
    public synchronized java.util.List<Effect> recordedEffects() { return java.util.List.copyOf(effects); }

    @Override
    public void playSound(net.minecraft.world.entity.player.Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    public void playSound(net.minecraft.world.entity.player.Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        // Only recorded; the game's server level sends the sound to the nearby players other than
        // except.
        recordEffect("sound", sound, x, y, z);
    }
    public void m_6263_(net.minecraft.world.entity.player.Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound, source, volume, pitch);
    }
    public void playSeededSound(net.minecraft.world.entity.player.Player except, double x, double y, double z,
            Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, long seed) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }
    public void m_262808_(net.minecraft.world.entity.player.Player except, double x, double y, double z,
            Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, long seed) {
        playSeededSound(except, x, y, z, sound, source, volume, pitch, seed);
    }
    public void playLocalSound(BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
        recordEffect("local_sound", sound, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }
    public void m_245747_(BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos, sound, source, volume, pitch, distanceDelay);
    }
    @Override
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // The game's base level ignores particles and only the client shows them; here each is
        // recorded on either side by its written string.
        recordEffect("particle", particle.writeToString(), x, y, z);
    }
    @Override
    public void gameEvent(Entity source, net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos) {
        recordEffect("game_event", event.getName(), pos.getX(), pos.getY(), pos.getZ());
    }
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) { m_46717_(pos, block); }
    /**
     * updateNeighbourForOutputSignal: the output signal of the block at pos changed. Beside it (horizontally, in
     * loaded chunks), behind each redstone conductor, a block that takes weak changes (a comparator) is told its
     * neighbour changed.
     */
    public void m_46717_(BlockPos pos, Block block) {
        // Only blocks behind a conductor are told; the game also tells a comparator standing
        // directly beside pos (Forge by first calling onNeighborChange on each loaded side block).
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(direction);
            if (m_46805_(side)) {
                BlockState state = m_8055_(side);
                if (state.isRedstoneConductor(this, side)) {
                    BlockPos behind = side.relative(direction);
                    BlockState behindState = m_8055_(behind);
                    if (behindState.getWeakChanges(this, behind)) {
                        behindState.neighborChanged(this, behind, block, pos, false);
                    }
                }
            }
        }
    }

    // ---- updates that only an engine with neighbours, clients and sounds would act on ----
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) { }
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) { sendBlockUpdated(pos, old, now, flags); }
    /**
     * Empty here, where the game tells each of the six neighbours that the block at pos changed.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) { }
    public void m_46672_(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        getBlockState(pos).triggerEvent(this, pos, id, param);
    }
    public void m_7696_(BlockPos pos, Block block, int id, int param) { blockEvent(pos, block, id, param); }

    @Override
    public void close() throws java.io.IOException {
        m_7726_().close();
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
