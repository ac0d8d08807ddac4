// Part of the stand-in for the host's start: what the host runs around the game's server (Forge's hooks patched into
// the game's server: tick events, login and logout events, the command sources, the stop events).
package net.minecraftforge.host;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The host's part around the game's server (of exactly the game's class, with the game's player list:
 * DedicatedServer on the dedicated start, IntegratedServer on the client's). Around it, it does what Forge adds: a
 * ServerTickEvent at the START and the END of each tick, OnDatapackSyncEvent and PlayerLoggedInEvent once a player is placed,
 * PlayerLoggedOutEvent before one is removed, LevelEvent.Save when the world is saved, and the stopping, unload
 * and stopped events around the final save. It makes the console's command source (replies go to the console) and a
 * command source per player (replies are shown to the player, and the host prints what each player was shown).
 */
public class HostServer {
    /** Permission level of the console. */
    private static final int CONSOLE_LEVEL = 4;
    /** Ticks between saves of the world (five minutes, as the game's autosave). */
    private static final int AUTOSAVE_TICKS = 6000;
    /** The game's tick length: 20 ticks a second. */
    private static final long TICK_NANOS = 50_000_000L;
    /** How far the ticks may fall behind before the missed ones are skipped, as the game's server loop does. */
    private static final long MAX_BEHIND_NANOS = 2_000_000_000L;

    private final MinecraftServer server;
    private final WorldSetup world;
    private final Path worldDir;
    private final PrintStream out;
    private final Map<ServerPlayer, Integer> printed = new IdentityHashMap<>();
    private boolean stopping;
    /** When the next tick is due (System.nanoTime); the first is due as soon as the ticks are asked for. */
    private long nextTick;
    private boolean ticking;

    HostServer(MinecraftServer server, Path worldDir, WorldSetup world, PrintStream out) {
        this.server = server;
        this.world = world;
        this.worldDir = worldDir;
        this.out = out;
    }

    /** The game's server. */
    public MinecraftServer game() {
        return server;
    }

    public WorldSetup world() {
        return world;
    }

    // ---- ticks ----

    /**
     * One tick: ServerTickEvent START, the game's tick (tasks, levels, players), ServerTickEvent END; every
     * {@value #AUTOSAVE_TICKS} ticks the world is saved.
     */
    public void tickOnce() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        // The game's loop passes a supplier that reports whether time is left before the next tick
        // is due. Here it always answers true, however long the tick takes.
        server.m_5705_(() -> true);
        if (server.m_129921_() % AUTOSAVE_TICKS == 0) {
            saveAll();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        printPlayerMessages();
    }

    /**
     * Nanoseconds until the next tick is due at the game's rate, 0 when it is due. As the game's server loop, ticks
     * that fell more than two seconds behind (a slow console line) are skipped, with a warning.
     */
    public long nanosToNextTick() {
        if (!ticking) {
            ticking = true;
            nextTick = System.nanoTime();
        }
        long behind = System.nanoTime() - nextTick;
        if (behind > MAX_BEHIND_NANOS) {
            out.println("[host] Can't keep up! Running " + behind / 1_000_000L + "ms or " + behind / TICK_NANOS
                    + " ticks behind");
            nextTick += behind / TICK_NANOS * TICK_NANOS;
        }
        return Math.max(0L, nextTick - System.nanoTime());
    }

    /** Runs the given number of ticks at the game's rate (each when it is due); ends early once the server halts. */
    public void runTicks(int count) {
        for (int i = 0; i < count && server.m_130010_(); i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(nanosToNextTick());
            tickOnce();
            nextTick += TICK_NANOS;
        }
    }

    /** Saves the players, each level (LevelEvent.Save) and level.dat. */
    private void saveAll() {
        server.m_6846_().m_11302_();
        for (ServerLevel level : server.m_129785_()) {
            level.save(false);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(level));
        }
        try {
            world.save(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write level.dat", e);
        }
    }

    // ---- commands ----

    /** The console: permission level 4, at the overworld's spawn, replies printed. */
    public CommandSourceStack consoleSource() {
        ServerLevel overworld = server.m_129783_();
        CommandSource console = new CommandSource() {
            @Override
            public void m_213846_(Component message) {
                out.println("[Server] " + message.getString());
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }

            @Override
            public boolean m_6102_() {
                return true;
            }
        };
        return new CommandSourceStack(console, Vec3.m_82528_(overworld.m_220360_()), overworld, CONSOLE_LEVEL,
                "Server", Component.m_237113_("Server"), server, null);
    }

    /**
     * A player as a command source: at the player's position and level, with the player's permission level (an
     * operator's, else 0), replies shown to the player.
     */
    public CommandSourceStack sourceOf(ServerPlayer player) {
        // Every answer here is a fixed true, so replies and failures always reach the player. The
        // game's own player source instead follows the sendCommandFeedback game rule when
        // reporting success.
        CommandSource source = new CommandSource() {
            @Override
            public void m_213846_(Component message) {
                player.m_213846_(message);
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }

            @Override
            public boolean m_6102_() {
                return true;
            }
        };
        String name = player.m_36316_().getName();
        return new CommandSourceStack(source, player.m_20182_(), player.m_284548_(),
                server.m_129944_(player.m_36316_()), name, Component.m_237113_(name), server, player);
    }

    /** Runs a command line through the dispatcher; the result, 0 on failure. */
    public int runCommand(CommandSourceStack source, String line) {
        int result = server.getCommands().m_230957_(source, line);
        printPlayerMessages();
        return result;
    }

    // ---- players ----

    /**
     * A player joins: an offline profile for the name, whose client announces the mods' channels, placed at the
     * overworld's spawn through the player list (its saved data is read back if there is any), then
     * OnDatapackSyncEvent and PlayerLoggedInEvent. An online
     * player is returned as is.
     */
    public ServerPlayer join(String name) {
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) {
            return online;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel overworld = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(id, name));
        BlockPos spawn = overworld.m_220360_();
        player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                overworld.m_220361_(), 0.0F);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // the joining client runs the same pack: in the login handshake it announces every mod channel
        net.minecraftforge.network.NetworkRegistry.acceptChannels(connection,
                net.minecraftforge.network.NetworkRegistry.channelVersions());
        server.m_6846_().m_11261_(connection, player);
        printed.put(player, player.shownMessages().size());
        out.println("[host] " + name + " joined the game");
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        printPlayerMessages();
        return player;
    }

    /** A player leaves: PlayerLoggedOutEvent, then the player list saves and removes the player. */
    public boolean leave(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) {
            return false;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        printPlayerMessages();
        server.m_6846_().m_11286_(player);
        printed.remove(player);
        out.println("[host] " + name + " left the game");
        return true;
    }

    /** Prints what each online player was shown since the last time. */
    void printPlayerMessages() {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            List<Component> shown = player.shownMessages();
            int from = printed.getOrDefault(player, 0);
            for (int i = from; i < shown.size(); i++) {
                out.println("[to " + player.m_36316_().getName() + "] " + shown.get(i).getString());
            }
            printed.put(player, shown.size());
        }
    }

    // ---- stop ----

    /**
     * Stops once: ServerStoppingEvent (players still online), each player logs out, LevelEvent.Save for each level,
     * the game's stop saves the players and the levels and removes the players, level.dat is written,
     * LevelEvent.Unload for each level, ServerStoppedEvent.
     */
    public void stopHost() {
        if (stopping) {
            return;
        }
        stopping = true;
        ServerLifecycleHooks.handleServerStopping(server);
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        printPlayerMessages();
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(level));
        }
        server.m_7041_();
        // the players' connections closed with them: what was sent to them and never delivered goes with them
        for (var channel : net.minecraftforge.network.NetworkRegistry.channelNames()) {
            net.minecraftforge.network.NetworkRegistry.findChannel(channel).drainOutbox();
        }
        try {
            world.save(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write level.dat", e);
        }
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        ServerLifecycleHooks.handleServerStopped(server);
    }
}
