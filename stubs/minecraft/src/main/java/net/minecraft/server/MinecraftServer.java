// Stand-in for net.minecraft.server.MinecraftServer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.mojang.datafixers.DataFixer;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/**
 * A server: its folders, the level of each dimension, the player list, the loaded data pack
 * resources and registries, a tick counter and a queue of tasks run on the server thread.
 *
 * <p>The host starts it with {@link #m_7038_()} (which makes the levels in {@link #createLevels()}),
 * then loads the chunks around spawn with {@link #m_129940_(int)}, calls {@link #m_5705_(BooleanSupplier)}
 * once per tick while {@link #m_130010_()} holds, and ends with {@link #m_7041_()}.
 */
public abstract class MinecraftServer extends net.minecraft.util.thread.BlockableEventLoop<TickTask> implements AutoCloseable {
    /** Told of each level made in {@link #createLevels()}, from inside that method. */
    private static volatile Consumer<ServerLevel> levelLoadHook = level -> {
    };
    /** The ticket that keeps the chunks around spawn loaded. */
    private static final TicketType<ChunkPos> START =
            TicketType.m_9462_("start", Comparator.comparingLong(ChunkPos::m_45588_));

    private final Path serverDirectory;
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, LevelStem> dimensions;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PackRepository packRepository;
    private final WorldData worldData;
    private final RegistryAccess.Frozen registryAccess;
    private final DataFixer fixerUpper;
    private final StructureTemplateManager structureTemplateManager;
    /** The command tree of the resources the server starts with; kept across reloads. */
    private final Commands commands;
    private ReloadableResources resources;
    private PlayerList playerList;
    private Thread serverThread;
    private volatile boolean running = true;
    private volatile boolean stopped;
    private int tickCount;
    private final long[] tickTimes = new long[100];

    protected MinecraftServer(Path serverDirectory, Path worldFolder, WorldStem worldStem,
            PackRepository packRepository, Map<ResourceKey<Level>, LevelStem> dimensions, long seed,
            DataFixer fixerUpper, StructureTemplateManager structureTemplateManager) {
        super("Server");
        this.serverDirectory = serverDirectory;
        this.worldFolder = worldFolder;
        this.dimensions = new LinkedHashMap<>(dimensions);
        this.seed = seed;
        this.packRepository = packRepository;
        this.worldData = worldStem.f_206895_();
        if (worldData instanceof net.minecraft.world.level.storage.PrimaryLevelData primary
                && primary.m_246337_().m_245499_() != seed) {
            primary.setWorldOptions(new net.minecraft.world.level.levelgen.WorldOptions(seed, primary.m_246337_().generateStructures(), false));
        }
        this.registryAccess = worldStem.f_244619_() instanceof RegistryAccess.Frozen frozen ? frozen : worldStem.f_244619_().freeze();
        this.resources = new ReloadableResources(worldStem.f_206892_(), worldStem.f_206893_());
        this.commands = worldStem.f_206893_().getCommands();
        this.fixerUpper = fixerUpper;
        this.structureTemplateManager = structureTemplateManager;
        this.serverThread = Thread.currentThread();
    }

    /** Installs what is told of each level as {@link #createLevels()} makes it (the loader's level-load event). */
    public static void setLevelLoadHook(Consumer<ServerLevel> hook) {
        levelLoadHook = hook == null ? level -> {
        } : hook;
    }

    // ---- start, tick, stop ----

    /** initServer: binds the server thread, makes the player list and the levels */
    public boolean m_7038_() {
        serverThread = Thread.currentThread();
        m_6846_();
        createLevels();
        return true;
    }

    /** createLevels: one level per dimension, the overworld first; each is announced as it is made */
    protected void createLevels() {
        for (Map.Entry<ResourceKey<Level>, LevelStem> dimension : dimensions.entrySet()) {
            ServerLevel level = new ServerLevel(this, worldData.m_5996_(), dimension.getKey(), dimension.getValue(), seed);
            levels.put(dimension.getKey(), level);
            levelLoadHook.accept(level);
        }
    }

    /** prepareLevels: the chunks within the radius of the overworld's spawn are generated and kept loaded */
    public void m_129940_(int radius) {
        // This only adds the ticket and returns, unlike the game's prepareLevels, which keeps
        // ticking until the spawn chunks have been generated.
        ServerLevel overworld = m_129783_();
        ChunkPos center = new ChunkPos(overworld.m_220360_());
        overworld.m_7726_().m_8387_(START, center, radius, center);
    }

    /** tickServer: runs the queued tasks, then ticks every level, the player list and the running game tests; the time taken is kept */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        // No autosave happens in this tick, unlike the game's tickServer, which saves the world at
        // a fixed interval of ticks.
        long started = System.nanoTime();
        tickCount++;
        m_18699_();
        for (ServerLevel level : levels.values()) {
            level.m_8793_(hasTimeLeft);
        }
        m_6846_().m_11288_();
        GameTestTicker.SINGLETON.tick();
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - started;
    }

    /** getAverageTickTime: milliseconds, over the last hundred ticks */
    public float m_129903_() {
        // The game's server returns a moving average that it updates every tick, whereas this stub
        // averages the entries stored in tickTimes.
        int counted = Math.min(tickCount, tickTimes.length);
        if (counted == 0) {
            return 0.0F;
        }
        long total = 0L;
        for (int i = 0; i < counted; i++) {
            total += tickTimes[i];
        }
        return total / (float) counted / 1_000_000.0F;
    }

    /** stopServer: players leave, the levels are saved and closed */
    public void m_7041_() {
        running = false;
        if (playerList != null) {
            playerList.m_11302_();
            playerList.m_11313_();
        }
        for (ServerLevel level : levels.values()) {
            level.save(true);
        }
        stopped = true;
    }

    public void stopServer() {
        m_7041_();
    }

    /** halt */
    public void m_7570_(boolean waitForServer) {
        // The argument is ignored here, while the game's halt also joins the server thread when it
        // is true.
        running = false;
    }

    /** isRunning */
    public boolean m_130010_() {
        return running;
    }

    /** isStopped */
    public boolean m_129918_() {
        return stopped;
    }

    @Override
    public void close() {
        if (!stopped) {
            m_7041_();
        }
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    // ---- the server thread and its task queue ----

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    public boolean isSameThread() {
        return m_18695_();
    }

    /** getRunningThread */
    public Thread m_6304_() {
        return serverThread;
    }

    /** wrapRunnable */
    public TickTask wrapRunnable(Runnable task) {
        return new TickTask(tickCount, task);
    }

    @Override
    protected TickTask m_6681_(Runnable task) {
        return wrapRunnable(task);
    }

    /** shouldRun: a queued task runs at the next drain */
    @Override
    protected boolean m_6362_(TickTask task) {
        // Every queued task runs at the next drain here; the game's server runs a task only when
        // it was queued more than three ticks ago or the current tick still has time left.
        return true;
    }

    /** schedule: queued for the next tick, on the event loop's queue */
    public void schedule(TickTask task) {
        m_6937_(task);
    }

    /** doRunTask: a failing task fails the tick that runs it */
    @Override
    protected void m_6367_(TickTask task) {
        // The game's event loop catches and logs an exception thrown by a task, so there the tick
        // carries on.
        task.run();
    }

    // ---- levels ----

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }


    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return List.copyOf(levels.values());
    }

    public Iterable<ServerLevel> getAllLevels() {
        return m_129785_();
    }

    // ---- players ----

    /** setPlayerList */
    public void m_129823_(PlayerList list) {
        this.playerList = list;
    }

    /** getPlayerList: made on first use */
    public PlayerList m_6846_() {
        if (playerList == null) {
            playerList = new PlayerList(this);
        }
        return playerList;
    }

    public PlayerList getPlayerList() {
        return m_6846_();
    }

    /** getProfilePermissions: the operator level of the player, 0 for one who is no operator */
    public int m_129944_(com.mojang.authlib.GameProfile profile) {
        return m_6846_().opLevel(profile);
    }

    /** isUnderSpawnProtection: no spawn protection is configured */
    public boolean m_7762_(ServerLevel level, BlockPos pos, Player player) {
        return false;
    }

    /** isDedicatedServer */
    public abstract boolean m_6982_();

    public boolean isDedicatedServer() {
        return m_6982_();
    }

    /** isSingleplayer: a server that is not dedicated belongs to one player's game */
    public boolean m_129792_() {
        // The game's server decides this by whether a single-player profile is set, not by whether
        // it is dedicated.
        return !m_6982_();
    }

    /** isPublished */
    public boolean m_6992_() {
        return false;
    }

    // ---- folders, data and resources ----

    /** getServerDirectory */
    public Path getServerDirectory() {
        return serverDirectory;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.m_78187_()).normalize();
    }

    public Path getWorldPath(LevelResource resource) {
        return m_129843_(resource);
    }

    /** getWorldData */
    public WorldData m_129910_() {
        return worldData;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** registryAccess */
    public RegistryAccess.Frozen m_206579_() {
        return registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** getFixerUpper */
    public DataFixer m_129933_() {
        return fixerUpper;
    }

    /** getStructureManager */
    public StructureTemplateManager m_236738_() {
        return structureTemplateManager;
    }

    /** The command dispatcher's owner: commands registered on it are what the server runs. */
    public Commands getCommands() {
        return commands;
    }

    /** getCommands */
    public Commands m_129892_() {
        return getCommands();
    }

    /** getPackRepository */
    public PackRepository m_129891_() {
        return packRepository;
    }

    public ResourceManager getResourceManager() {
        return resources.f_206584_();
    }

    /** getLootData: the loot tables of the current data packs */
    public net.minecraft.world.level.storage.loot.LootDataManager m_278653_() {
        return resources.f_206585_().m_278643_();
    }

    /** The recipes of the current data packs. */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return resources.f_206585_().getRecipeManager();
    }

    /** getResourceManager */
    public ResourceManager m_177941_() {
        return getResourceManager();
    }

    public ReloadableResources getServerResources() {
        return resources;
    }

    /**
     * reloadResources: the selected packs make a new resource manager; the listeners of the new managers
     * (the game's and the loader's) run against it; once all succeeded they become the server's resources and
     * then bind the registry tags. A failed reload leaves the old resources in place.
     */
    public CompletableFuture<Void> m_129861_(Collection<String> selectedIds) {
        packRepository.m_10509_(selectedIds);
        ResourceManager manager = new net.minecraft.server.packs.resources.MultiPackResourceManager(
                net.minecraft.server.packs.PackType.SERVER_DATA, packRepository.m_10525_());
        ReloadableServerResources managers = new ReloadableServerResources(registryAccess);
        ReloadableResources reloaded = new ReloadableResources(manager, managers);
        // Background work runs on the calling thread here through Runnable::run; the game's server
        // uses a worker executor and afterwards closes the old resources and updates the players.
        return net.minecraft.server.packs.resources.SimpleReloadInstance.m_143930_(manager,
                managers.loadListeners(registryAccess), Runnable::run, this).thenRun(() -> {
                    this.resources = reloaded;
                    managers.m_206868_(registryAccess);
                });
    }

    /** The loaded data pack resources: the resource manager and the managers filled from it. */
    public record ReloadableResources(ResourceManager f_206584_, ReloadableServerResources f_206585_)
            implements AutoCloseable {
        /**
         * Closing does nothing here, unlike the game's, which closes the resource manager.
         */
        @Override
        public void close() {
        }
    }
}
