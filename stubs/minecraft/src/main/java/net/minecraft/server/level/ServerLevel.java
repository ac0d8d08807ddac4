// Stand-in for net.minecraft.server.level.ServerLevel (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;

/**
 * The level of one dimension on the server: its chunks come from a {@link ServerChunkCache} that
 * generates them with the dimension's generator; it keeps the entities by UUID and id, its players,
 * its saved data, its time and its spawn point.
 */
public class ServerLevel extends Level implements WorldGenLevel, BiomeManager.NoiseBiomeSource {
    /** Asked before an entity joins a level; false keeps it out (the loader's join event). */
    private static volatile java.util.function.BiPredicate<ServerLevel, Entity> entityJoinHook = (level, entity) -> true;
    /** Told after an entity has left a level (the loader's leave event). */
    private static volatile java.util.function.BiConsumer<ServerLevel, Entity> entityLeaveHook = (level, entity) -> {
    };
    /** Told of the chunks (the loader's chunk events). */
    private static volatile ChunkHooks chunkHooks = new ChunkHooks() {
    };

    /** What the loader is told of a level's chunks. */
    public interface ChunkHooks {
        /** A chunk has become the level's chunk: generated now (newChunk) or read from the chunk folder. */
        default void loaded(ServerLevel level, LevelChunk chunk, boolean newChunk) {
        }

        /** A chunk's NBT was read from the chunk folder (load), or is about to be written to it. */
        default void data(ServerLevel level, ChunkAccess chunk, net.minecraft.nbt.CompoundTag data, boolean load) {
        }

        /** A player starts to see the chunk (the loaded chunk), or stops (null). */
        default void watched(ServerLevel level, ServerPlayer player, ChunkPos pos, LevelChunk chunk) {
        }
    }

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final long seed;
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final ServerLevelData serverLevelData;
    private final RandomSource random;
    private final BiomeManager biomeManager;
    private final StructureManager structureManager;
    private final DamageSources damageSources = new DamageSources();

    public ServerLevel(MinecraftServer server, ServerLevelData levelData, ResourceKey<Level> dimension,
            LevelStem levelStem, long seed) {
        super(levelData, dimension, server.m_206579_(), levelStem.type(), false);
        this.server = server;
        this.serverLevelData = levelData;
        this.seed = seed;
        this.random = RandomSource.m_216335_(seed ^ dimension.m_135782_().hashCode());
        this.biomeManager = new BiomeManager(this, BiomeManager.m_47877_(seed));
        this.structureManager = new StructureManager(this, new StructureCheck());
        this.chunkSource = new ServerChunkCache(this, levelStem.generator());
        // The level's data folder exists from the start, as the game's chunk cache makes it.
        dataFolder(server, dimension).toFile().mkdirs();
        this.dataStorage = new DimensionDataStorage(dataFolder(server, dimension).toFile(), server.m_129933_());
    }

    /** Installs what is asked before an entity joins (null: every entity may join). */
    public static void setEntityJoinHook(java.util.function.BiPredicate<ServerLevel, Entity> hook) {
        entityJoinHook = hook == null ? (level, entity) -> true : hook;
    }

    /** Installs what is told after an entity leaves (null: nothing). */
    public static void setEntityLeaveHook(java.util.function.BiConsumer<ServerLevel, Entity> hook) {
        entityLeaveHook = hook == null ? (level, entity) -> {
        } : hook;
    }

    /** Installs what is told of the chunks (null: nothing). */
    public static void setChunkHooks(ChunkHooks hooks) {
        chunkHooks = hooks == null ? new ChunkHooks() {
        } : hooks;
    }

    /** A chunk has become this level's chunk. */
    void chunkLoaded(LevelChunk chunk, boolean newChunk) {
        chunkHooks.loaded(this, chunk, newChunk);
    }

    /** A chunk's NBT was read, or is about to be written. */
    void chunkData(ChunkAccess chunk, net.minecraft.nbt.CompoundTag data, boolean load) {
        chunkHooks.data(this, chunk, data, load);
    }

    /** A player starts to see a chunk, or stops (null). */
    void chunkWatched(ServerPlayer player, ChunkPos pos, LevelChunk chunk) {
        chunkHooks.watched(this, player, pos, chunk);
    }

    /** Where the level keeps its chunks: beside its data folder. */
    java.nio.file.Path chunkFolder() {
        // Chunks go to a folder named chunks beside the data folder in this stub, while the game
        // keeps its region files in a folder named region there.
        return dataFolder(server, m_46472_()).resolveSibling("chunks");
    }

    private static java.nio.file.Path dataFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        java.nio.file.Path root = server.m_129843_(LevelResource.f_78182_);
        if (dimension.equals(Level.f_46428_)) {
            return root.resolve("data");
        }
        return root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_())
                .resolve(dimension.m_135782_().m_135815_()).resolve("data");
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** getRecipeManager: the server's */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    /** getLevel */
    public ServerLevel m_6018_() {
        return this;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** getSeed */
    public long m_7328_() {
        return seed;
    }

    /** getUncachedNoiseBiome: straight from the generator's biome source */
    public Holder<Biome> m_203675_(int x, int y, int z) {
        return chunkSource.m_8481_().m_62218_().m_203407_(x, y, z, chunkSource.m_214994_().m_224579_());
    }

    /** getNoiseBiome: from the chunk once its biomes exist, else straight from the generator */
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = chunkSource.m_7587_(quartX >> 2, quartZ >> 2, ChunkStatus.f_62317_, false);
        return chunk != null ? chunk.m_203495_(quartX, quartY, quartZ) : m_203675_(quartX, quartY, quartZ);
    }

    /** getBiomeManager */
    public BiomeManager m_7062_() {
        return biomeManager;
    }

    /** structureManager */
    public StructureManager m_215010_() {
        return structureManager;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /** getSeaLevel */
    public int m_5736_() {
        return chunkSource.m_8481_().m_6337_();
    }

    /** getCurrentDifficultyAt: normal difficulty, growing with the level's age */
    public DifficultyInstance m_6436_(BlockPos pos) {
        // The difficulty here is always normal, with no time spent in the chunk and full moon
        // brightness; the game takes the level's own difficulty, the chunk's inhabited time and
        // the moon phase.
        return new DifficultyInstance(Difficulty.NORMAL, m_46468_(), 0L, 1.0F);
    }

    /** damageSources */
    public DamageSources m_269111_() {
        return damageSources;
    }

    /** mayInteract: not under spawn protection */
    public boolean m_7966_(net.minecraft.world.entity.player.Player player, BlockPos pos) {
        // Only spawn protection is checked here; the game also refuses positions outside the world
        // border.
        return !server.m_7762_(this, pos, player);
    }

    public boolean mayInteract(net.minecraft.world.entity.player.Player player, BlockPos pos) {
        return m_7966_(player, pos);
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getStructureManager: the server's template manager */
    public StructureTemplateManager m_215082_() {
        return server.m_236738_();
    }

    // ---- time and spawn ----

    /** setDayTime */
    public void m_8615_(long time) {
        serverLevelData.m_6247_(time);
    }

    /**
     * setWeatherParameters: rain (and thunder) on or off, for the ticks given: a clear spell of clearTime, or rain and
     * thunder that change after rainTime (the weather cycle counts them down)
     */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        serverLevelData.setClearWeatherTime(clearTime);
        serverLevelData.setRainTime(rainTime);
        serverLevelData.setThunderTime(rainTime);
        serverLevelData.m_5565_(raining);
        serverLevelData.m_5557_(thundering);
    }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() {
        return new BlockPos(serverLevelData.m_6789_(), serverLevelData.m_6527_(), serverLevelData.m_6526_());
    }

    /** getSharedSpawnAngle */
    public float m_220361_() {
        return serverLevelData.m_6790_();
    }

    /** setDefaultSpawnPos */
    public void m_8733_(BlockPos pos, float angle) {
        serverLevelData.m_7250_(pos, angle);
    }

    /** getRandom */
    public RandomSource m_213780_() {
        return random;
    }

    /**
     * tick: the weather changes, the sky darkens with the weather and the time of day, time passes, the due block
     * ticks run, chunks and entities tick
     */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        advanceWeatherCycle();
        m_46465_();
        serverLevelData.m_6253_(m_46467_() + 1L);
        serverLevelData.m_6247_(m_46468_() + 1L);
        // the block ticks due by now, each on a block still of its type (as the game's tickBlock)
        m_183326_().m_193225_(m_46467_(), 65536, (pos, block) -> {
            BlockState state = m_8055_(pos);
            if (state.m_60713_(block)) {
                state.m_222963_(this, pos, random);
            }
        });
        chunkSource.m_201698_(hasTimeLeft, true);
        for (Entity entity : List.copyOf(entitiesByUuid.values())) {
            if (entity.m_213877_()) {
                removeEntity(entity);
            } else if (!entity.m_20159_()) {
                entity.m_8119_();
            }
        }
        tickBlockEntities();
    }

    /**
     * tickBlockEntities: every block entity of a loaded chunk runs the ticker its block hands out for the block's
     * state now (none for most).
     */
    @SuppressWarnings("unchecked")
    private void tickBlockEntities() {
        for (LevelChunk chunk : chunkSource.f_8325_.loadedChunks()) {
            for (BlockEntity blockEntity : List.copyOf(chunk.m_62954_().values())) {
                BlockPos pos = blockEntity.getBlockPos();
                BlockState state = m_8055_(pos);
                if (!blockEntity.isRemoved() && state.m_60734_() instanceof EntityBlock block) {
                    BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) block.getTicker(this,
                            state, blockEntity.getType());
                    if (ticker != null) {
                        ticker.tick(this, pos, state, blockEntity);
                    }
                }
            }
        }
    }

    /**
     * advanceWeatherCycle: in the overworld (whose level data the others share) while doWeatherCycle is on, a clear
     * spell set by a command runs out first; otherwise rain and thunder each count down to their next change, and
     * once it came the length of the new spell is drawn (rain 12000 to 24000 ticks, a dry spell 12000 to 180000;
     * thunder 3600 to 15600, its pause 12000 to 180000).
     */
    private void advanceWeatherCycle() {
        if (!m_46472_().equals(Level.f_46428_) || !m_46469_().m_46207_(net.minecraft.world.level.GameRules.RULE_WEATHER_CYCLE)) {
            return;
        }
        int clear = serverLevelData.getClearWeatherTime();
        int thunderTime = serverLevelData.getThunderTime();
        int rainTime = serverLevelData.getRainTime();
        boolean thundering = serverLevelData.isThundering();
        boolean raining = serverLevelData.isRaining();
        if (clear > 0) {
            clear--;
            thunderTime = thundering ? 0 : 1;
            rainTime = raining ? 0 : 1;
            thundering = false;
            raining = false;
        } else {
            if (thunderTime > 0) {
                thundering ^= --thunderTime == 0;
            } else {
                thunderTime = thundering ? f_46441_.m_216339_(3600, 15600) : f_46441_.m_216339_(12000, 180000);
            }
            if (rainTime > 0) {
                raining ^= --rainTime == 0;
            } else {
                rainTime = raining ? f_46441_.m_216339_(12000, 24000) : f_46441_.m_216339_(12000, 180000);
            }
        }
        serverLevelData.setClearWeatherTime(clear);
        serverLevelData.setThunderTime(thunderTime);
        serverLevelData.setRainTime(rainTime);
        serverLevelData.m_5557_(thundering);
        serverLevelData.m_5565_(raining);
    }

    /**
     * tickChunk: one tick of a loaded chunk. One time in 16 the weather works on a random column: the water below
     * the top (MOTION_BLOCKING) freezes where the biome freezes it, and while it rains snow settles on the top where
     * the biome snows. Then, per section, randomTickSpeed random blocks that tick randomly get their random tick.
     */
    public void m_8714_(LevelChunk chunk, int randomTickSpeed) {
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        // Thunder never brings lightning here, and rain and snow never fill a cauldron, unlike the
        // game's tickChunk.
        if (random.nextInt(16) == 0) {
            BlockPos top = m_5452_(Heightmap.Types.MOTION_BLOCKING,
                    new BlockPos(minX + random.nextInt(16), 0, minZ + random.nextInt(16)));
            BlockPos below = top.m_7495_();
            Biome biome = m_204166_(top).m_203334_();
            if (biome.m_47477_(this, below)) {
                m_46597_(below, Blocks.ICE.defaultBlockState());
            }
            if (m_46471_() && biome.m_47519_(this, top) && !m_8055_(top).m_60713_(Blocks.SNOW)) {
                m_46597_(top, Blocks.SNOW.defaultBlockState());
            }
        }
        if (randomTickSpeed <= 0) {
            return;
        }
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int index = 0; index < sections.length; index++) {
            int minY = chunk.m_151568_(index) << 4;
            for (int i = 0; i < randomTickSpeed; i++) {
                int x = random.nextInt(16);
                int y = random.nextInt(16);
                int z = random.nextInt(16);
                BlockState state = sections[index].m_62982_(x, y, z);
                // Only block states tick randomly here; the game also gives the fluid in a block
                // its random tick when that fluid ticks randomly.
                if (state.m_60823_()) {
                    state.randomTick(this, new BlockPos(minX + x, minY + y, minZ + z), random);
                }
            }
        }
    }

    /** save: chunks and saved data */
    public void save(boolean flush) {
        chunkSource.m_8419_(flush);
        dataStorage.m_78151_();
    }

    // ---- entities ----

    /** addFreshEntity: false when an entity with the UUID is already here */
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    public boolean m_7967_(Entity entity) {
        return addEntity(entity);
    }

    /** tryAddFreshEntityWithPassengers */
    public boolean m_8860_(Entity entity) {
        if (entity.m_20201_() != entity) {
            return false;
        }
        if (entitiesByUuid.containsKey(entity.m_20148_()) || !addEntity(entity)) {
            return false;
        }
        for (Entity passenger : entity.m_20197_()) {
            addEntity(passenger);
        }
        return true;
    }

    /** A mob whose spawn the loader's finalize event cancelled stays out. */
    private boolean addEntity(Entity entity) {
        if (entity.m_213877_() || entitiesByUuid.containsKey(entity.m_20148_())
                || entity instanceof net.minecraft.world.entity.Mob mob && mob.isSpawnCancelled()
                || !entityJoinHook.test(this, entity)) {
            return false;
        }
        entitiesByUuid.put(entity.m_20148_(), entity);
        entitiesById.put(entity.m_19879_(), entity);
        if (entity instanceof ServerPlayer player && !players.contains(player)) {
            players.add(player);
        }
        entity.onAddedToWorld();
        return true;
    }

    private void removeEntity(Entity entity) {
        entitiesByUuid.remove(entity.m_20148_());
        entitiesById.remove(entity.m_19879_());
        if (entity instanceof ServerPlayer player) {
            players.remove(player);
        }
        entity.onRemovedFromWorld();
        entityLeaveHook.accept(this, entity);
    }

    /** addNewPlayer: the chunks around the player load */
    public void m_8834_(ServerPlayer player) {
        addEntity(player);
        chunkSource.m_8385_(player);
    }

    /** removePlayerImmediately */
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) {
        player.m_142687_(reason);
        removeEntity(player);
        chunkSource.f_8325_.removePlayer(player);
    }

    /** getEntity(UUID) */
    public Entity m_8791_(UUID uuid) {
        return entitiesByUuid.get(uuid);
    }

    /** getEntity(int) */
    public Entity m_6815_(int id) {
        return entitiesById.get(id);
    }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() {
        return List.copyOf(entitiesByUuid.values());
    }

    /** getEntities(except, box, filter): entities whose box touches the given one */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entitiesByUuid.values()) {
            if (entity != except && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** getEntitiesOfClass(class, box, filter) */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesByUuid.values()) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    /** players */
    public List<ServerPlayer> m_6907_() {
        return players;
    }


    /** areEntitiesLoaded: the chunk is fully loaded */
    public boolean m_143319_(long chunkPos) {
        return chunkSource.m_7131_(ChunkPos.m_45592_(chunkPos), ChunkPos.m_45602_(chunkPos)) != null;
    }

    /** isPositionEntityTicking */
    public boolean m_143340_(BlockPos pos) {
        return chunkSource.m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    // ---- effects nobody sees without a client ----

    /** sendParticles: counts the players it would reach */
    public <T extends ParticleOptions> int m_8767_(T options, double x, double y, double z, int count, double xDist,
            double yDist, double zDist, double speed) {
        int reached = 0;
        for (ServerPlayer player : players) {
            // No particle packet goes out here; the game sends one to each player this counts.
            if (m_8624_(player, options, false, x, y, z, count, xDist, yDist, zDist, speed)) {
                reached++;
            }
        }
        return reached;
    }

    /** sendParticles to one player: within 32 blocks (512 when forced) */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T options, boolean force, double x,
            double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        if (player.m_9236_() != this) {
            return false;
        }
        double range = force ? 512.0 : 32.0;
        // True here means only that the player is in range; the game also sends the particle
        // packet to that player before it returns true.
        return player.m_20275_(x, y, z) < range * range;
    }
}
