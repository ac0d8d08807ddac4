// Part of the stand-in for the host's start: the game's client (Forge's client start and the game's client loop, with
// the integrated server), without a window: console words stand for the screen, the keyboard, the mouse and a frame.
package net.minecraftforge.host;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ScreenHooks;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * The start as the game's client ({@code -Dfml.dist=CLIENT}). Minecraft is made before the mods load; after their
 * setup, on each mod bus with that mod active, in the game's order: RegisterKeyMappingsEvent (the keys join the
 * options), RegisterGuiOverlaysEvent, EntityRenderersEvent.RegisterRenderers (each renderer is made from its
 * context), ModelEvent.RegisterAdditional, AddPackFindersEvent for the client's resources; then the resource manager
 * over the mods' assets (and the packs in resourcepacks/) is set on Minecraft and the models are baked
 * (ModelEvent.ModifyBakingResult); the screens post Forge's screen events; the title screen opens.
 *
 * <p>{@code join <name>} starts the integrated server (the host's server start) when none runs and logs the player
 * in: a client level that takes the server level's chunks in view, the local player (which follows the server's
 * player), the packet listener, every channel's client receiver and local sender, ClientPlayerNetworkEvent.LoggingIn.
 * Each loop turn hands what the client sent to the server's end of the connection, ticks the server, then the client
 * (ClientTickEvent START, Minecraft's tick, END; the NeoForge stand-in's client tick events too when it is present).
 *
 * <p>Words besides the server's: {@code screen <title|create_world|select_world|world_settings|video_settings|pause|
 * inventory>}, {@code key <mapping> [down|up]} (by default a press, one loop turn and a release), {@code aim x y z}
 * (the block the player looks at), {@code click <x> <y>} (a left click on the screen), {@code menu} (the client takes
 * what the server sent, so a menu the server opened opens here), {@code render} (one frame, whose draws are
 * printed) and {@code wait <ticks>} (that many loop turns, client and server).
 */
public final class HostClient {
    /**
     * Runs a game client without a window from console lines. start makes Minecraft, posts the
     * client's registration events, loads the resources and bakes the models. join starts the
     * integrated server and logs a local player in. tick, key, aim, click and render then drive
     * the client. A frame is drawn only when render is called, and its draws are printed rather
     * than shown, unlike Minecraft, which draws frames continuously between ticks.
     */
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private static final String NEOFORGE_CLIENT_HOOKS = "net.neoforged.neoforge.client.ClientHooks";
    /** The screens of other mods' stand-ins the {@code screen} word opens, when they are on the class path. */
    private static final Map<String, String> MOD_SCREENS = Map.of(
            "world_settings", "com.ixnovik.survival.xp.client.CreateGameSettingsScreen",
            "video_settings", "net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen");

    private final Path serverDir;
    private final Path worldDir;
    private final PrintStream out;
    private final Minecraft minecraft;
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();
    private final ForgeGui gui = new ForgeGui();
    /** What the channels received for the local player, handled on the client's next turn. */
    private final Queue<Runnable> received = new ArrayDeque<>();
    private ModLoader modLoader;
    private HostServer server;
    private String localName;
    private ServerPlayer player;
    private EmbeddedChannel connection;
    /** The client's end of the connection: what the client sends is read from it and reaches the server's end. */
    private EmbeddedChannel toServer;

    private HostClient(Path serverDir, Path worldDir, PrintStream out) {
        this.serverDir = serverDir;
        this.worldDir = worldDir;
        this.out = out;
        this.minecraft = new Minecraft(serverDir.toFile(), WIDTH, HEIGHT);
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public HostServer server() {
        return server;
    }

    /** Makes Minecraft, loads the mods, runs the client's registrations, resources and model bake; the title opens. */
    public static HostClient start(Path serverDir, Path worldDir, PrintStream out) {
        HostClient client = new HostClient(serverDir, worldDir, out);
        out.println("[host] client: Minecraft made (" + WIDTH + "x" + HEIGHT + ", no window)");
        Host.loadMods(out);
        client.setUp(Host.modLoader());
        return client;
    }

    private void setUp(ModLoader loader) {
        this.modLoader = loader;
        List<KeyMapping> keys = new ArrayList<>();
        modLoader.postEach(container -> new RegisterKeyMappingsEvent(keys));
        minecraft.options.addKeyMappings(keys.toArray(KeyMapping[]::new));
        KeyMapping.resetMapping();
        out.println("[host] client: key mappings " + keys.stream().map(KeyMapping::getName).toList());
        modLoader.postEach(container -> new RegisterGuiOverlaysEvent(overlays));
        out.println("[host] client: HUD overlays " + overlays.stream().map(overlay -> overlay.id().toString()).toList());
        registerRenderers();
        Set<ResourceLocation> models = new LinkedHashSet<>();
        modLoader.postEach(container -> new ModelEvent.RegisterAdditional(models));
        PackRepository packs = ModPacks.repository(PackType.CLIENT_RESOURCES, serverDir.resolve("resourcepacks"),
                modLoader);
        minecraft.options.loadSelectedResourcePacks(packs);
        out.println("[host] client: resource packs " + packs.getAvailableIds() + ", selected " + packs.m_10523_());
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs.m_10525_());
        minecraft.setResourceManager(resources);
        ModelManager.setBakeHook((baked, bakery) ->
                modLoader.postEach(container -> new ModelEvent.ModifyBakingResult(baked, bakery)));
        ModelManager.ReloadState bake = minecraft.getModelManager().reload(resources, models);
        out.println("[host] client: model bake " + bake.models().size() + " models (" + models.size()
                + " additional), " + bake.atlases().values().iterator().next().sprites().size() + " sprites");
        ScreenHooks.register(new ForgeScreenEvents());
        minecraft.setScreen(new TitleScreen());
        describeScreen();
    }

    /** RegisterRenderers on each mod bus; each renderer is made from its context and kept by its dispatcher. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerRenderers() {
        List<EntityRenderersEvent.RegisterRenderers> events = new ArrayList<>();
        modLoader.postEach(container -> {
            EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
            events.add(event);
            return event;
        });
        EntityRendererProvider.Context entities = new EntityRendererProvider.Context(
                minecraft.getEntityRenderDispatcher(), minecraft.font);
        BlockEntityRendererProvider.Context blockEntities = new BlockEntityRendererProvider.Context(
                minecraft.getBlockEntityRenderDispatcher(), minecraft.font, minecraft.getItemModelResolver());
        List<String> made = new ArrayList<>();
        for (EntityRenderersEvent.RegisterRenderers event : events) {
            event.getEntityRenderers().forEach((type, provider) -> {
                minecraft.getEntityRenderDispatcher().register((net.minecraft.world.entity.EntityType) type,
                        provider.m_174009_(entities));
                made.add(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
            });
            event.getBlockEntityRenderers().forEach((type, provider) -> {
                minecraft.getBlockEntityRenderDispatcher().register(
                        (net.minecraft.world.level.block.entity.BlockEntityType) type,
                        (BlockEntityRenderer) provider.m_173570_(blockEntities));
                made.add(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
            });
        }
        out.println("[host] client: renderers " + made);
    }

    // ---- the loop ----

    /** One turn of the loop: the server's tick (when one runs), then the client's. */
    public void tick() {
        if (server != null) {
            sendToServer();
            // The server ticks on this thread, inside the client's turn, so a slow server tick
            // delays the client's tick too. In Minecraft the integrated server runs on its own
            // thread.
            server.tickOnce();
            if (!server.game().m_130010_()) {
                out.println("[host] The server was halted; stopping");
                stopServer();
                return;
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        neoForge("fireClientTickPre");
        follow();
        minecraft.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        neoForge("fireClientTickPost");
    }

    /** A step of the NeoForge stand-in's client hooks (its client tick events), when that stand-in is present. */
    private static void neoForge(String step) {
        Class<?> hooks;
        try {
            hooks = Class.forName(NEOFORGE_CLIENT_HOOKS, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            hooks.getMethod(step).invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("NeoForge client hook " + step + " unavailable", e);
        }
    }

    /**
     * What reaches the client from its server: the local player takes the server player's place, the client level the
     * server level's chunks in view, the packet listener the packets sent, the channels' handlers what they sent.
     */
    private void follow() {
        if (player == null) {
            return;
        }
        // Here the local player is moved to the server player's position and look, and the server
        // level's loaded chunks are put straight into the client's chunk cache. In Minecraft the
        // client moves its own player and sends the moves to the server, and it gets chunks only
        // through chunk packets.
        LocalPlayer local = minecraft.player;
        local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        ServerLevel level = player.m_284548_();
        int centerX = player.m_20183_().m_123341_() >> 4;
        int centerZ = player.m_20183_().m_123343_() >> 4;
        int radius = minecraft.options.renderDistance().get();
        minecraft.level.m_7726_().updateViewCenter(centerX, centerZ);
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                if (chunk != null) {
                    minecraft.level.m_7726_().put(x, z, chunk);
                }
            }
        }
        handleReceived();
    }

    /** What the client sent since the last turn reaches the server's end of the connection, in order. */
    private void sendToServer() {
        if (toServer == null) {
            return;
        }
        for (Object packet = toServer.readOutbound(); packet != null; packet = toServer.readOutbound()) {
            connection.writeInbound(packet);
        }
    }

    @SuppressWarnings("unchecked")
    private void handleReceived() {
        for (Object packet = connection.readOutbound(); packet != null; packet = connection.readOutbound()) {
            if (packet instanceof Packet<?> game) {
                ((Packet<ClientGamePacketListener>) game).m_5797_(minecraft.getConnection());
            }
        }
        for (Runnable message = received.poll(); message != null; message = received.poll()) {
            message.run();
        }
    }

    // ---- players ----

    /** The integrated server starts when none runs; the first player who joins is the client's. */
    private void join(String name) {
        if (server == null) {
            minecraft.setScreen(new LevelLoadingScreen());
            try {
                server = Host.start(serverDir, worldDir, out, (stem, packs, world, structures) -> new IntegratedServer(
                        minecraft, worldDir, stem, packs, world.dimensions(), world.seed(), null, structures));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            if (server == null) {
                minecraft.setScreen(new TitleScreen());
                return;
            }
        }
        if (player == null) {
            localName = name;
            listen();
        }
        ServerPlayer joined = server.join(name);
        if (player == null) {
            logIn(joined);
        }
    }

    /** Every channel hands what it sends to the local player to the client, and sends from the local player. */
    private void listen() {
        for (ResourceLocation name : NetworkRegistry.channelNames()) {
            SimpleChannel channel = NetworkRegistry.findChannel(name);
            channel.setClientReceiver((to, buffer) -> {
                if (to.m_36316_().getName().equals(localName)) {
                    out.println("[host] client receives " + name);
                    received.add(() -> channel.receive(buffer,
                            new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null)));
                }
            });
            channel.setLocalSender(() -> {
                out.println("[host] client sends " + name);
                return player;
            });
        }
    }

    private void logIn(ServerPlayer joined) {
        ServerLevel level = joined.m_284548_();
        ClientLevel clientLevel = new ClientLevel(level.m_6106_(), level.m_46472_(), level.m_9598_(),
                level.m_204156_(), minecraft.options.renderDistance().get());
        LocalPlayer local = new LocalPlayer(clientLevel, joined.m_36316_());
        clientLevel.addFreshEntity(local);
        Connection clientConnection = new Connection(PacketFlow.CLIENTBOUND);
        toServer = new EmbeddedChannel(clientConnection);
        ClientPacketListener listener = new ClientPacketListener(minecraft, clientConnection);
        MultiPlayerGameMode gameMode = new MultiPlayerGameMode(minecraft, listener);
        minecraft.setLevel(clientLevel);
        minecraft.setPlayer(local);
        minecraft.setGameMode(gameMode);
        minecraft.setConnection(listener);
        // The server's end of the player's connection gets a channel: what the server sends is read from it here.
        connection = new EmbeddedChannel(joined.f_8906_.f_9742_);
        player = joined;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, local, clientConnection));
        follow();
        minecraft.setScreen(null);
        out.println("[host] client: " + joined.m_36316_().getName() + " in " + level.m_46472_().location() + ", "
                + minecraft.level.m_7726_().loadedCount() + " chunks in view");
    }

    private void logOut() {
        if (player == null) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.gameMode, minecraft.player,
                new Connection(PacketFlow.CLIENTBOUND)));
        for (ResourceLocation name : NetworkRegistry.channelNames()) {
            NetworkRegistry.findChannel(name).setClientReceiver(null);
            NetworkRegistry.findChannel(name).setLocalSender(() -> null);
        }
        received.clear();
        toServer = null;
        player = null;
        localName = null;
        minecraft.setLevel(null);
        minecraft.setPlayer(null);
        minecraft.setGameMode(null);
        minecraft.setConnection(null);
        minecraft.setHitResult(null);
    }

    private void stopServer() {
        logOut();
        server.stopHost();
        server = null;
        out.println("[host] Stopped");
        minecraft.setScreen(new TitleScreen());
    }

    // ---- console ----

    /** Runs one console line; false once the client stops. */
    public boolean console(String line) {
        String trimmed = line.trim();
        String[] words = trimmed.split("\\s+");
        switch (words[0]) {
            case "" -> {
                return true;
            }
            case "stop" -> {
                if (server != null) {
                    out.println("[host] Stopping the server");
                    stopServer();
                }
                minecraft.stop();
                return false;
            }
            case "join" -> {
                if (words.length < 2) {
                    out.println("[host] usage: join <name>");
                } else {
                    join(words[1]);
                }
            }
            case "leave" -> {
                if (server == null) {
                    out.println("[host] usage: leave <name of an online player>");
                } else {
                    if (words.length > 1 && words[1].equals(localName)) {
                        logOut();
                        minecraft.setScreen(new TitleScreen());
                    }
                    Host.console(server, trimmed, out);
                }
            }
            case "screen" -> screen(words.length > 1 ? words[1] : "");
            case "key" -> key(words);
            case "aim" -> aim(words);
            case "click" -> click(words);
            case "menu" -> {
                if (player != null) {
                    handleReceived();
                }
                describeScreen();
            }
            case "render" -> render();
            case "wait" -> {
                int turns = words.length > 1 && words[1].matches("\\d{1,6}") ? Integer.parseInt(words[1]) : -1;
                if (turns < 0) {
                    out.println("[host] usage: wait <ticks>");
                } else {
                    for (int i = 0; i < turns; i++) {
                        tick();
                    }
                    out.println("[host] waited " + turns + " ticks");
                }
            }
            default -> {
                if (server == null) {
                    out.println("[host] no world is open: join <name> starts it");
                } else if (!Host.console(server, trimmed, out)) {
                    server = null;
                    logOut();
                }
            }
        }
        return true;
    }

    private void screen(String name) {
        Screen current = minecraft.screen;
        Screen next = switch (name) {
            case "title" -> new TitleScreen();
            case "create_world" -> createWorld(current);
            case "select_world" -> new SelectWorldScreen(current, worldDir.getParent());
            case "pause" -> new PauseScreen(true);
            case "inventory" -> minecraft.player == null ? null : new InventoryScreen(minecraft.player);
            case "world_settings", "video_settings" -> modScreen(MOD_SCREENS.get(name), current);
            default -> {
                out.println("[host] usage: screen <title|create_world|select_world|world_settings|video_settings|pause"
                        + "|inventory>");
                yield current;
            }
        };
        if (next == null) {
            out.println("[host] no screen " + name + " here" + (name.equals("inventory") ? ": no player" : ""));
            return;
        }
        minecraft.setScreen(next);
        describeScreen();
    }

    /** The new-world dialog over the worldgen registries of the mods' data packs, as a fresh world gets them. */
    private Screen createWorld(Screen current) {
        PackRepository packs = ModPacks.repository(null, modLoader);
        try (MultiPackResourceManager data = new MultiPackResourceManager(PackType.SERVER_DATA, packs.m_10525_())) {
            WorldSetup world = WorldSetup.load(serverDir, serverDir.resolve("new world"), data);
            return new CreateWorldScreen(current, new WorldCreationContext(new WorldOptions(world.seed(), true, false),
                    world.registries()), state -> out.println("[host] create world \"" + state.m_267707_()
                    + "\", world type " + state.m_267828_().f_267398_().m_203543_().map(key -> key.location())
                    .orElse(null) + ": the host opens the world folder of its start on join (server.properties "
                    + "chooses its world type)"));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A screen of another mod's stand-in, made with the open screen as its parent (and no settings of its own). */
    private static Screen modScreen(String className, Screen current) {
        Class<?> type;
        try {
            type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == 2 && constructor.getParameterTypes()[0] == Screen.class) {
                    return (Screen) constructor.newInstance(current, null);
                }
            }
            return (Screen) type.getConstructor(Screen.class).newInstance(current);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + className, e);
        }
    }

    /** {@code key <mapping> [down|up]}: the mapping's key goes down, one loop turn runs and it goes up (by default); or only one way, then one loop turn. */
    private void key(String[] words) {
        KeyMapping mapping = words.length < 2 ? null : Arrays.stream(minecraft.options.keyMappings)
                .filter(key -> key.getName().equals(words[1])).findFirst().orElse(null);
        String way = words.length > 2 ? words[2] : "";
        if (mapping == null || !Set.of("", "down", "up").contains(way)) {
            out.println("[host] usage: key <mapping> [down|up], a mapping of "
                    + Arrays.stream(minecraft.options.keyMappings).map(KeyMapping::getName).toList());
            return;
        }
        if (!way.equals("up")) {
            input(mapping.getKey(), GLFW.GLFW_PRESS);
        }
        if (way.isEmpty()) {
            tick();
        }
        if (!way.equals("down")) {
            input(mapping.getKey(), GLFW.GLFW_RELEASE);
        }
        if (!way.isEmpty()) {
            tick();
        }
        describeScreen();
    }

    /**
     * A key as the game's input handlers take it: on an open screen the screen's key events and the screen; without
     * one the mappings (held, and a click when pressed) and InputEvent.Key. A mouse button acts on the screen at the
     * mouse, or reaches the mappings unless InputEvent.MouseButton.Pre is canceled.
     */
    private void input(InputConstants.Key key, int action) {
        Screen screen = minecraft.screen;
        int code = key.getValue();
        if (key.getType() == InputConstants.Type.MOUSE) {
            if (screen != null && action == GLFW.GLFW_PRESS) {
                click(screen, minecraft.mouseHandler.xpos(), minecraft.mouseHandler.ypos(), code);
            } else if (screen == null
                    && !MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(code, action, 0))) {
                press(key, action);
            }
            return;
        }
        if (screen != null) {
            if (action == GLFW.GLFW_PRESS
                    && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, code, 0, 0))) {
                screen.m_7933_(code, 0, 0);
            } else if (action == GLFW.GLFW_RELEASE
                    && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, code, 0, 0))) {
                screen.m_7920_(code, 0, 0);
            }
        } else {
            press(key, action);
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, action, 0));
        }
    }

    private static void press(InputConstants.Key key, int action) {
        KeyMapping.set(key, action != GLFW.GLFW_RELEASE);
        if (action == GLFW.GLFW_PRESS) {
            KeyMapping.click(key);
        }
    }

    /** {@code aim x y z}: the player looks at that block, at its face turned to the player's eyes (client and server). */
    private void aim(String[] words) {
        if (minecraft.player == null || words.length < 4) {
            out.println("[host] usage: aim <x> <y> <z>, with a player in the world");
            return;
        }
        BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        Vec3 center = Vec3.atCenterOf(pos);
        Vec3 eye = minecraft.player.m_146892_();
        Direction face = Direction.getNearest(eye.x - center.x, eye.y - center.y, eye.z - center.z);
        Vec3 at = center.add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        boolean air = minecraft.level.m_8055_(pos).isAir();
        minecraft.setHitResult(air ? BlockHitResult.miss(at, face, pos) : new BlockHitResult(at, face, pos, false));
        // the look turns to the block, and the client's next move tells the server so
        Vec3 look = at.subtract(eye);
        player.m_146922_((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
        player.m_146926_((float) -Math.toDegrees(Math.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z))));
        out.println("[host] " + localName + " aims at " + (air ? "air" : BuiltInRegistries.BLOCK.getKey(
                minecraft.level.m_8055_(pos).getBlock())) + " " + pos.m_123344_() + ", face " + face);
    }

    /** {@code click <x> <y>}: a left click at that place of the screen (gui pixels). */
    private void click(String[] words) {
        Screen screen = minecraft.screen;
        if (screen == null || words.length < 3) {
            out.println("[host] usage: click <x> <y>, on an open screen");
            return;
        }
        click(screen, Double.parseDouble(words[1]), Double.parseDouble(words[2]), GLFW.GLFW_MOUSE_BUTTON_LEFT);
        describeScreen();
    }

    /** The click reaches the screen unless ScreenEvent.MouseButtonPressed.Pre is canceled; then the release. */
    private void click(Screen screen, double x, double y, int button) {
        // A press here calls the screen's click and its release at once, and
        // ScreenEvent.MouseButtonReleased.Pre is never posted. In Forge the release comes with its
        // own GLFW release action and posts that event before reaching the screen.
        minecraft.mouseHandler.setPosition(x, y);
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button))) {
            screen.m_6375_(x, y, button);
        }
        screen.m_6348_(x, y, button);
    }

    private void describeScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            out.println("[host] no screen open");
            return;
        }
        List<String> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                widgets.add("\"" + widget.m_6035_().getString() + "\" " + widget.m_252754_() + "," + widget.m_252907_());
            }
        }
        out.println("[host] screen " + screen.getClass().getSimpleName() + " \"" + screen.m_96636_().getString()
                + "\"" + (widgets.isEmpty() ? "" : ", widgets " + widgets));
    }

    // ---- a frame ----

    /**
     * One frame: the client's queued tasks run; RenderTickEvent START; with a world, the camera at the player's eyes with the fog for the fluid there
     * (ViewportEvent.ComputeFogColor, RenderFog), the block entities and entities in view through their renderers,
     * RenderLevelStageEvent, and the HUD overlays (RenderGuiOverlayEvent Pre/Post around each); the open screen and
     * ScreenEvent.Render.Post; RenderTickEvent END. What was drawn is printed.
     */
    public GuiGraphics render() {
        // The partial tick is always 1 here, so interpolated positions sit at the latest tick.
        // Minecraft passes the fraction of the current tick that has elapsed, between 0 and 1.
        float partialTick = 1.0F;
        // as each frame of the game begins: the tasks handed to the client run
        minecraft.runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
        GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
        if (minecraft.level != null && minecraft.player != null) {
            renderLevel(partialTick);
            if (!minecraft.options.hideGui) {
                for (NamedGuiOverlay overlay : overlays) {
                    if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(graphics, overlay))) {
                        int before = graphics.drawn().size();
                        overlay.overlay().render(gui, graphics, partialTick, graphics.guiWidth(), graphics.guiHeight());
                        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, overlay));
                        out.println("[frame] overlay " + overlay.id() + ": " + (graphics.drawn().size() - before)
                                + " draws");
                    }
                }
            }
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            int mouseX = (int) minecraft.mouseHandler.xpos();
            int mouseY = (int) minecraft.mouseHandler.ypos();
            int before = graphics.drawn().size();
            screen.m_88315_(graphics, mouseX, mouseY, partialTick);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
            out.println("[frame] screen " + screen.getClass().getSimpleName() + ": "
                    + (graphics.drawn().size() - before) + " draws");
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
        printDraws(graphics.drawn());
        return graphics;
    }

    /** The draws in order; a run of plain shapes of one kind and colour is one line, with its count and bounds. */
    private void printDraws(List<GuiGraphics.Drawn> draws) {
        for (int i = 0; i < draws.size(); ) {
            GuiGraphics.Drawn drawn = draws.get(i);
            int end = i + 1;
            int x1 = drawn.x1();
            int y1 = drawn.y1();
            int x2 = drawn.x2();
            int y2 = drawn.y2();
            while (end < draws.size() && plain(drawn) && plain(draws.get(end))
                    && draws.get(end).kind() == drawn.kind() && draws.get(end).color() == drawn.color()) {
                x1 = Math.min(x1, draws.get(end).x1());
                y1 = Math.min(y1, draws.get(end).y1());
                x2 = Math.max(x2, draws.get(end).x2());
                y2 = Math.max(y2, draws.get(end).y2());
                end++;
            }
            out.println("[draw] " + drawn.kind() + (end - i > 1 ? " x" + (end - i) : "") + " " + x1 + "," + y1 + ".."
                    + x2 + "," + y2 + String.format(" #%08X", drawn.color())
                    + (drawn.text() != null ? " \"" + drawn.text().replace("\n", " | ") + "\"" : "")
                    + (drawn.texture() != null ? " " + drawn.texture() : "")
                    + (drawn.item() != null ? " " + drawn.item() : ""));
            i = end;
        }
    }

    private static boolean plain(GuiGraphics.Drawn drawn) {
        return drawn.text() == null && drawn.texture() == null && drawn.item() == null;
    }

    private void renderLevel(float partialTick) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = minecraft.player.m_146892_();
        FluidState fluid = minecraft.level.m_6425_(BlockPos.m_274446_(eye));
        FogType fogType = fluid.is(Fluids.WATER) || fluid.is(Fluids.FLOWING_WATER) ? FogType.WATER
                : fluid.is(Fluids.LAVA) || fluid.is(Fluids.FLOWING_LAVA) ? FogType.LAVA : FogType.NONE;
        camera.setup(eye, fogType);
        float far = minecraft.options.renderDistance().get() * 16.0F;
        // The fog colour starts from fixed values chosen only by the fog type, so ComputeFogColor
        // listeners always see the same starting colour. Minecraft blends it from the sky, the
        // biome and the time of day.
        ViewportEvent.ComputeFogColor color = new ViewportEvent.ComputeFogColor(camera,
                fogType == FogType.WATER ? 0.05F : 0.7F, fogType == FogType.WATER ? 0.15F : 0.8F, 1.0F);
        MinecraftForge.EVENT_BUS.post(color);
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(fogType, camera,
                fogType == FogType.WATER ? -8.0F : far * 0.75F, fogType == FogType.WATER ? 96.0F : far);
        boolean changed = MinecraftForge.EVENT_BUS.post(fog);
        out.println("[frame] camera " + String.format("%.1f %.1f %.1f", eye.x, eye.y, eye.z) + " in " + fogType
                + ": fog colour " + String.format("%.2f %.2f %.2f", color.getRed(), color.getGreen(), color.getBlue())
                + ", fog " + (changed ? String.format("%.1f..%.1f (set by a listener)", fog.getNearPlaneDistance(),
                        fog.getFarPlaneDistance()) : String.format("%.1f..%.1f", fog.getNearPlaneDistance(), far)));
        // the view as the game's level renderer sets it: turned by the camera's pitch and yaw, a 70 degree perspective
        PoseStack view = new PoseStack();
        view.rotate(new Quaternionf().rotateX((float) Math.toRadians(minecraft.player.m_146909_())));
        view.rotate(new Quaternionf().rotateY((float) Math.toRadians(minecraft.player.m_146908_() + 180.0F)));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) WIDTH / HEIGHT, 0.05F,
                far);
        Frustum frustum = new Frustum(view.last().pose(), projection);
        frustum.m_113002_(eye.x, eye.y, eye.z);
        PoseStack pose = new PoseStack();
        minecraft.getBlockEntityRenderDispatcher().setCameraPos(eye);
        for (LevelChunk chunk : chunksInView()) {
            for (BlockEntity blockEntity : List.copyOf(chunk.m_62954_().values())) {
                BlockEntityRenderer<BlockEntity> renderer = minecraft.getBlockEntityRenderDispatcher()
                        .getRenderer(blockEntity);
                if (renderer == null) {
                    continue;
                }
                MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
                BlockPos pos = blockEntity.getBlockPos();
                pose.pushPose();
                pose.translate(pos.m_123341_() - eye.x, pos.m_123342_() - eye.y, pos.m_123343_() - eye.z);
                boolean drawn = minecraft.getBlockEntityRenderDispatcher().m_112267_(blockEntity, partialTick, pose,
                        buffers, LevelRenderer.getLightColor(minecraft.level, pos), OverlayTexture.f_118083_);
                pose.popPose();
                if (drawn) {
                    out.println("[frame] block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(
                            blockEntity.getType()) + " at " + pos.m_123344_() + ": " + renderer.getClass()
                            .getSimpleName() + ", " + vertices(buffers));
                }
            }
        }
        // The entities come from the server level, not the client level. Minecraft's client
        // renders only the entities its own level received.
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity == player || entity.m_20182_().distanceTo(eye) > far) {
                continue;
            }
            @SuppressWarnings("unchecked")
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) minecraft.getEntityRenderDispatcher()
                    .m_114382_(entity);
            if (renderer == null || !renderer.m_5523_(entity, frustum, eye.x, eye.y, eye.z)) {
                continue;
            }
            MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
            pose.pushPose();
            pose.translate(entity.m_20185_() - eye.x, entity.m_20186_() - eye.y, entity.m_20189_() - eye.z);
            renderer.m_7392_(entity, entity.m_146908_(), partialTick, pose, buffers,
                    LevelRenderer.getLightColor(minecraft.level, entity.m_20183_()));
            pose.popPose();
            out.println("[frame] entity " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " at "
                    + entity.m_20183_().m_123344_() + (entity.m_20197_().isEmpty() ? "" : " ridden by "
                    + entity.m_20197_().stream().map(rider -> rider.m_7755_().getString()).toList()) + ": "
                    + renderer.getClass().getSimpleName() + ", " + vertices(buffers));
        }
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, view,
                projection));
    }

    private List<LevelChunk> chunksInView() {
        List<LevelChunk> chunks = new ArrayList<>();
        int centerX = player.m_20183_().m_123341_() >> 4;
        int centerZ = player.m_20183_().m_123343_() >> 4;
        int radius = minecraft.options.renderDistance().get();
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                if (minecraft.level.m_7726_().m_7587_(x, z, null, false) instanceof LevelChunk chunk) {
                    chunks.add(chunk);
                }
            }
        }
        return chunks;
    }

    private static String vertices(MultiBufferSource.BufferSource buffers) {
        List<String> types = new ArrayList<>();
        int total = 0;
        for (Map.Entry<RenderType, BufferBuilder> e : buffers.buffers().entrySet()) {
            total += e.getValue().vertices().size();
            types.add(e.getKey() + " " + e.getValue().vertices().size());
        }
        return total + " vertices " + types;
    }

    // ---- the screens' events ----

    /** Forge's screen events: Opening (which may keep the open screen or change the new one), Init.Pre and Post. */
    private static final class ForgeScreenEvents implements ScreenHooks {
        @Override
        public Screen opening(Screen current, Screen next) {
            if (next == null) {
                return null;
            }
            ScreenEvent.Opening event = new ScreenEvent.Opening(next);
            return MinecraftForge.EVENT_BUS.post(event) ? current : event.getNewScreen();
        }

        @Override
        public void initPre(Screen screen) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(screen, screen.children(), screen::addEventWidget));
        }

        @Override
        public void initPost(Screen screen) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen, screen.children(), screen::addEventWidget));
        }
    }

    // ---- the start ----

    /**
     * Runs the client until {@code stop} or the end of standard input: the loop turns 20 times a second between the
     * console's lines.
     */
    public static void main(Path serverDir, Path worldDir, PrintStream out) throws InterruptedException {
        HostClient client = start(serverDir, worldDir, out);
        BlockingQueue<String> lines = Host.consoleLines(out, "Client console handler");
        long next = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0L, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                try {
                    if (!client.console(line)) {
                        return;
                    }
                } catch (RuntimeException e) {
                    out.println("[host] " + line.trim() + " failed: " + e);
                    e.printStackTrace(out);
                }
                continue;
            }
            client.tick();
            next += 50_000_000L;
        }
    }
}
