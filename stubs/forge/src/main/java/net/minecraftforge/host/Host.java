// Stand-in for the host's part of the start (Forge's launcher and the game's dedicated-server main): loads the mods
// on the class path and runs a dedicated server on a world folder, with a console on standard input.
package net.minecraftforge.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.WorldStem;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.host.mixin.HostMixins;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The start. {@code java ... net.minecraftforge.host.Host <worldDir>} (with {@code -Dfml.dist=CLIENT} the game's
 * client, {@link HostClient}, whose integrated server is this start) loads every mod whose META-INF/mods.toml is on
 * the class path (constructing each {@code @Mod} class with its mod bus, then the registration and setup events),
 * then runs a dedicated server on the world folder (created when missing) and reads console lines from standard
 * input. The server directory (server.properties, config/) is the working directory.
 *
 * <p>Console lines: {@code join <name>} (a player joins), {@code leave <name>}, {@code as <name> <command>} (the
 * player runs the command), {@code wait <ticks>} (that many ticks run before the next line), {@code block <x> <y> <z>}
 * and {@code biome <x> <y> <z>} (what is there), {@code stop}; any other line is a command run by the console.
 * Replies, what players are shown and the log go to standard output. The server ticks at the game's rate, 20 times a
 * second, while it waits for a line.
 *
 * <p>The game and the mods are loaded through the host's class loader ({@link HostMixins}), which applies the
 * mixins of every {@code [[mixins]]} config the mods name (server side). {@link #main} starts one itself; a caller of
 * {@link #start} has it when its JVM runs with it as the system class loader, else no mixin applies.
 *
 * <p>The start, in order: the mods load (once per JVM); the data packs of the loaded mods and the world's datapacks
 * folder are opened; the world's registries and dimensions are read from them; the server resources are made
 * (RegisterCommandsEvent as the command tree is built), AddReloadListenerEvent adds the mods' reload listeners,
 * every listener runs over the packs, TagsUpdatedEvent; the server is made, the biome modifiers run,
 * ServerAboutToStartEvent; the levels are made (LevelEvent.Load for each); a new world's spawn is decided
 * (CreateSpawnPosition); the chunks around spawn are loaded, or generated through the generator's steps
 * (prepareLevels); ServerStartingEvent; ServerStartedEvent.
 */
public final class Host {
    /** Chunks kept loaded around spawn: the square of this radius (system property host.spawnRadius). */
    private static final int SPAWN_RADIUS = Integer.getInteger("host.spawnRadius", 2);
    /** Chunks loaded around each player: the square of this radius, unless server.properties sets view-distance. */
    private static final int VIEW_DISTANCE = 2;

    private static ModLoader modLoader;

    private Host() {
    }

    /** The loader of the mods, once they are loaded. */
    static synchronized ModLoader modLoader() {
        return modLoader;
    }

    /** Loads the mods on the class path, once per JVM, and lists them. */
    public static synchronized void loadMods(PrintStream out) {
        if (modLoader == null) {
            if (HostMixins.applies(Host.class)) {
                out.println("[host] mixin configs: " + String.join(", ", HostMixins.configs()));
            } else {
                out.println("[host] no mixins apply: the classes are not loaded through the host's class loader");
            }
            BuiltInRegistries.bootStrap();
            modLoader = ModLoader.loadMods();
            loadLanguage();
            ModList.get().forEachModContainer(container -> out.println("[host] mod " + container.getModId() + " "
                    + container.getModInfo().getVersion() + (container.getMod() != null
                            ? " constructed (" + container.getMod().getClass().getName() + ")" : "")));
        }
    }

    /**
     * As Forge's server language hook: the English texts of every loaded mod ({@code assets/<ns>/lang/en_us.json}
     * in its file) join the game's, so texts the server renders (console replies, what players are shown) read as
     * the client would show them.
     */
    private static void loadLanguage() {
        Map<String, String> table = new HashMap<>();
        for (IModFileInfo file : ModList.get().getModFiles()) {
            if (!(file.getFile() instanceof ModFile modFile) || !Files.isDirectory(modFile.getRoot().resolve("assets"))) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(modFile.getRoot().resolve("assets"))) {
                for (Path namespace : namespaces.toList()) {
                    Path lang = namespace.resolve("lang").resolve(Language.f_169099_ + ".json");
                    if (Files.isRegularFile(lang)) {
                        try (InputStream in = Files.newInputStream(lang)) {
                            Language.m_128108_(in, table::put);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[host] cannot read the texts of " + modFile.getFilePath() + ": " + e);
            }
        }
        Language game = Language.m_128107_();
        Language.m_128114_(new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                String text = table.get(key);
                return text != null ? text : game.getOrDefault(key, defaultValue);
            }

            @Override
            public boolean m_6722_(String key) {
                return table.containsKey(key) || game.m_6722_(key);
            }

            @Override
            public boolean m_6627_() {
                return false;
            }
        });
    }

    /** The game's server made from the world's data (its class is the game's: the start's own). */
    interface GameServer {
        MinecraftServer make(WorldStem stem, PackRepository packs, WorldSetup world, StructureTemplateManager structures);
    }

    /**
     * Loads the mods (if not yet) and starts the game's dedicated server (with the dedicated player list) on the world
     * folder; null when a listener stopped it.
     */
    public static HostServer start(Path serverDir, Path worldDir, PrintStream out) throws IOException {
        return start(serverDir, worldDir, out, (stem, packs, world, structures) -> new DedicatedServer(serverDir,
                worldDir, stem, packs, world.dimensions(), world.seed(), null, structures,
                new PlayerDataStorage(worldDir.resolve("playerdata").toFile())));
    }

    /** As {@link #start(Path, Path, PrintStream)}, with the server the given start makes. */
    static HostServer start(Path serverDir, Path worldDir, PrintStream out, GameServer game) throws IOException {
        loadMods(out);
        Files.createDirectories(worldDir);
        PackRepository packs = ModPacks.repository(worldDir.resolve("datapacks"), modLoader);
        out.println("[host] data packs: " + String.join(", ", packs.m_10523_()));
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA, packs.m_10525_());
        WorldSetup world = WorldSetup.load(serverDir, worldDir, resources);

        ReloadableServerResources serverResources = new ReloadableServerResources(world.registries());
        Commands commands = serverResources.getCommands();
        // Posted here with the dispatcher only. Forge posts it from inside the Commands
        // constructor, where it also carries the command selection and the build context.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        // AddReloadListenerEvent adds the mods' listeners; binding the tags posts TagsUpdatedEvent
        List<PreparableReloadListener> listeners = serverResources.loadListeners(world.registries());
        // Both executors run each task on the calling thread, so every listener prepares and
        // applies here in turn. The game prepares them on its background executor.
        SimpleReloadInstance.m_143930_(resources, listeners, Runnable::run, Runnable::run).join();
        serverResources.m_206868_(world.registries());
        out.println("[host] data reload: " + listeners.size() + " reload listener(s) ran over the data packs");

        WorldStem stem = new WorldStem(resources, serverResources, world.registries(), world.levelData());
        StructureTemplateManager structures = new StructureTemplateManager(resources, worldDir.resolve("generated"),
                BuiltInRegistries.BLOCK.asLookup());
        HostServer host = new HostServer(game.make(stem, packs, world, structures), worldDir, world, out);
        MinecraftServer server = host.game();
        PlayerWords.watch(out);
        // As Forge does before ServerAboutToStartEvent: the biome modifiers of the data packs run over the biomes.
        BiomeModifiers.apply(resources, world.registries(), out);
        if (!ServerLifecycleHooks.handleServerAboutToStart(server)) {
            out.println("[host] a ServerAboutToStartEvent listener stopped the start");
            return null;
        }
        server.m_7038_();
        // A missing or non-numeric view-distance gives 2 here, where the game's server.properties
        // default is 10.
        server.m_6846_().m_11217_(parseOr(WorldSetup.properties(serverDir.resolve("server.properties"))
                .getOrDefault("view-distance", ""), VIEW_DISTANCE));
        prepareSpawn(server, world, out);
        if (!ServerLifecycleHooks.handleServerStarting(server)) {
            out.println("[host] a ServerStartingEvent listener stopped the start");
            host.stopHost();
            return null;
        }
        ServerLifecycleHooks.handleServerStarted(server);
        out.println("[host] Done: world " + worldDir + ", seed " + world.seed() + ", preset " + world.preset());
        return host;
    }

    /**
     * As the game's start: a new world's spawn is decided first (CreateSpawnPosition; unless a listener cancels it and
     * places the spawn itself, the surface of the generated chunk at the origin), the world is marked initialized, then the chunks around
     * that spawn are generated through the server's prepareLevels (a ticket keeps them loaded).
     */
    private static void prepareSpawn(MinecraftServer server, WorldSetup world, PrintStream out) {
        ServerLevel overworld = server.m_129783_();
        if (!world.levelData().m_6535_()) {
            // A listener that cancels CreateSpawnPosition has placed the spawn itself.
            if (!MinecraftForge.EVENT_BUS.post(new LevelEvent.CreateSpawnPosition(overworld, world.levelData()))) {
                // as the game looks for it: on the surface of the generated chunk
                int y = overworld.m_6325_(0, 0).m_5885_(Heightmap.Types.MOTION_BLOCKING, 0, 0) + 1;
                overworld.m_8733_(new BlockPos(0, y, 0), 0.0F);
            }
            world.levelData().m_5555_(true);
        }
        // The radius comes from host.spawnRadius, 2 when unset. The game's own prepareLevels takes
        // no such setting: it adds a start ticket of radius 11 at spawn and waits until 441
        // chunks, 21 by 21, are generated.
        server.m_129940_(SPAWN_RADIUS);
        out.println("[host] spawn " + overworld.m_220360_().m_123344_() + ", " + overworld.m_7726_().m_8482_()
                + " chunks loaded, generator " + overworld.m_7726_().m_8481_().getClass().getName());
    }

    /**
     * Runs one console line; false once the server is stopped (by {@code stop}, or because the line halted it).
     * {@code join}, {@code leave}, {@code as}, {@code respawn}, {@code wait}, {@code block}, {@code biome} and
     * {@code stop} are the host's words (with the action words of {@link PlayerWords} after {@code as <name>}),
     * anything else is a command of the console.
     */
    public static boolean console(HostServer server, String line, PrintStream out) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return true;
        }
        String[] words = trimmed.split("\\s+", 3);
        switch (words[0]) {
            case "stop" -> {
                out.println("[host] Stopping the server");
                server.stopHost();
                out.println("[host] Stopped");
                return false;
            }
            case "join" -> {
                if (words.length < 2) {
                    out.println("[host] usage: join <name>");
                } else {
                    server.join(words[1]);
                }
            }
            case "wait" -> {
                int ticks = words.length < 2 ? -1 : parseOr(words[1], -1);
                if (ticks < 0) {
                    out.println("[host] usage: wait <ticks>");
                } else {
                    server.runTicks(ticks);
                    out.println("[host] waited " + ticks + " ticks (day time " + server.game().m_129783_().m_46468_()
                            + ")");
                }
            }
            case "block", "biome" -> look(server, words, out);
            case "leave" -> {
                if (words.length < 2 || !server.leave(words[1])) {
                    out.println("[host] usage: leave <name of an online player>");
                }
            }
            case "respawn" -> PlayerWords.respawn(server, words.length < 2 ? "" : words[1], out);
            case "as" -> {
                ServerPlayer player = words.length < 3 ? null : server.game().m_6846_().m_11255_(words[1]);
                if (player == null) {
                    out.println("[host] usage: as <name of an online player> <command>");
                } else if (!PlayerWords.run(server, words[1], words[2], out)) {
                    out.println("[host] " + words[1] + " runs /" + stripSlash(words[2]));
                    server.runCommand(server.sourceOf(player), words[2]);
                }
            }
            default -> server.runCommand(server.consoleSource(), trimmed);
        }
        return stopIfHalted(server, out);
    }

    /**
     * {@code block <x> <y> <z>} prints the block state there (with its block entity's id), {@code biome <x> <y> <z>}
     * the biome; the overworld's chunk there is loaded, or generated, first.
     */
    private static void look(HostServer server, String[] words, PrintStream out) {
        String[] xyz = words.length < 3 ? new String[0] : (words[1] + " " + words[2]).split("\\s+");
        if (xyz.length != 3 || !xyz[0].matches("-?\\d+") || !xyz[1].matches("-?\\d+") || !xyz[2].matches("-?\\d+")) {
            out.println("[host] usage: " + words[0] + " <x> <y> <z>");
            return;
        }
        BlockPos pos = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        ServerLevel overworld = server.game().m_129783_();
        if (words[0].equals("biome")) {
            out.println("[host] biome at " + pos.m_123344_() + ": " + overworld.m_204166_(pos).unwrapKey()
                    .map(key -> key.location().toString()).orElse("(unregistered)"));
            return;
        }
        var blockEntity = overworld.m_7702_(pos);
        out.println("[host] block at " + pos.m_123344_() + ": " + BlockStateParser.m_116769_(overworld.m_8055_(pos))
                + (blockEntity == null ? "" : " with block entity "
                        + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType())));
    }

    /** As the game's server loop once a listener halted the server: it stops (the stop events run); false then. */
    private static boolean stopIfHalted(HostServer server, PrintStream out) {
        if (server.game().m_130010_()) {
            return true;
        }
        out.println("[host] The server was halted; stopping");
        server.stopHost();
        out.println("[host] Stopped");
        return false;
    }

    private static int parseOr(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String stripSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /**
     * Starts the pack on the world folder named by the first argument (default "world") and runs until {@code stop}
     * or the end of standard input (which stops the server too).
     */
    public static void main(String[] args) throws Exception {
        if (!HostMixins.applies(Host.class)) {
            // Once more, through the host's class loader: the game and the mods get their mixins.
            HostMixins.launch(Host.class, Host.class.getName(), args);
            return;
        }
        PrintStream out = System.out;
        Path serverDir = Path.of("").toAbsolutePath();
        Path worldDir = serverDir.resolve(args.length > 0 ? args[0] : "world").normalize();
        if (FMLEnvironment.dist.isClient()) {
            HostClient.main(serverDir, worldDir, out);
            return;
        }
        HostServer server = start(serverDir, worldDir, out);
        if (server == null) {
            return;
        }
        BlockingQueue<String> lines = consoleLines(out, "Server console handler");
        while (true) {
            String line = lines.poll(server.nanosToNextTick(), TimeUnit.NANOSECONDS);
            if (line != null) {
                try {
                    if (!console(server, line, out)) {
                        return;
                    }
                } catch (RuntimeException e) {
                    // As the game's console: a failing line is reported and the server runs on.
                    out.println("[host] " + line.trim() + " failed: " + e);
                    e.printStackTrace(out);
                }
                continue;
            }
            server.runTicks(1);
            if (!stopIfHalted(server, out)) {
                return;
            }
        }
    }

    /** The console's lines as a reader thread takes them from standard input; "stop" at its end. */
    static BlockingQueue<String> consoleLines(PrintStream out, String threadName) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                out.println("[host] console closed: " + e);
            }
            // The end of input stops the server here. The game's console thread just ends at that
            // point and leaves the server running.
            lines.add("stop");
        }, threadName);
        reader.setDaemon(true);
        reader.start();
        return lines;
    }
}
