/*
 * Creates a new temporary server folder and writes a fixed-seed server.properties, with an
 * optional level type, and an optional test datapack inside the world folder. It points
 * fml.gameDir at that folder and starts the host server with all console output captured in one
 * buffer. Tests call start, then use console, join and tick, read output or shown, and call stop
 * at the end. Every console line and every reply lands in the same buffer, so output() returns
 * everything since the start.
 */
package de.quavero.settlements.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;

/**
 * A server of the pack on the host, started as the README's start does: a server folder with its properties, a
 * world folder whose datapacks folder may hold extra data packs, and a console whose replies are kept.
 */
final class Server {
    /**
     * The server folder that holds server.properties and the world folder.
     */
    final Path dir;
    final HostServer server;
    /**
     * This buffer collects both the startup output and every command reply.
     */
    private final ByteArrayOutputStream console;
    /**
     * Autoflush is on, so output() sees each reply as soon as it is written.
     */
    private final PrintStream out;

    private Server(Path dir, HostServer server, ByteArrayOutputStream console, PrintStream out) {
        this.dir = dir;
        this.server = server;
        this.console = console;
        this.out = out;
    }

    /**
     * The seed written into server.properties on every start.
     */
    static final long SEED = 20261214L;

    /** The world type of the pack: the V10 city world (dtc:dtc_city_normal). */
    static final String CITY_WORLD = "dtc:dtc_city_normal";

    /**
     * Starts a server in a new folder; levelType null keeps the default world. Each datapack maps a file path
     * inside the pack (data/...) to its text.
     */
    static Server start(String levelType, Map<String, String> datapack) throws IOException {
        // Delegates with a setup that leaves the world folder as it is.
        return start(levelType, datapack, world -> { });
    }

    /** As {@link #start(String, Map)}, with the world folder prepared first (as a world saved before). */
    static Server start(String levelType, Map<String, String> datapack, WorldSetup world) throws IOException {
        // A new folder on each start, so two servers never share files on disk.
        Path dir = Files.createTempDirectory("b7-settlements");
        Files.createDirectories(dir.resolve("world"));
        // The setup runs before the datapack is written, so a test file written afterwards at the
        // same path replaces what the setup put there.
        world.prepare(dir.resolve("world"));
        // a fixed seed, so every run meets the same terrain and zone layout
        Files.writeString(dir.resolve("server.properties"), "level-seed=" + SEED + "\n"
                + (levelType == null ? "" : "level-type=" + levelType + "\n"));
        // An empty map writes no pack at all, not even pack.mcmeta.
        if (!datapack.isEmpty()) {
            Path pack = dir.resolve("world").resolve("datapacks").resolve("test");
            Files.createDirectories(pack);
            Files.writeString(pack.resolve("pack.mcmeta"),
                    "{\"pack\": {\"pack_format\": 15, \"description\": \"test data\"}}");
            for (Map.Entry<String, String> file : datapack.entrySet()) {
                Path target = pack.resolve(file.getKey());
                Files.createDirectories(target.getParent());
                Files.writeString(target, file.getValue());
            }
        }
        // Replaces any game folder set earlier in the JVM, including the one
        // RuntimeDataRulesTest.loadMods may set.
        System.setProperty("fml.gameDir", dir.toString());
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(console, true, StandardCharsets.UTF_8);
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        // A null server means the start did not complete; the exception carries the captured
        // console text to show why.
        if (server == null) {
            throw new IllegalStateException("the start was stopped:\n" + console.toString(StandardCharsets.UTF_8));
        }
        return new Server(dir, server, console, out);
    }

    /** Prepares a world folder before the server starts on it. */
    interface WorldSetup {
        void prepare(Path world) throws IOException;
    }

    /** Runs a console line (a command of the console, or join/as/stop). */
    boolean console(String line) {
        // Returns what Host.console reports for the line, and the reply is written into the shared
        // buffer.
        return Host.console(server, line, out);
    }

    ServerPlayer join(String name) {
        console("join " + name);
        // The player is looked up by name only after the join command has run.
        return server.game().m_6846_().m_11255_(name);
    }

    String output() {
        return console.toString(StandardCharsets.UTF_8);
    }

    void stop() {
        // The console stop is sent only while m_129918_() is false, so calling stop a second time
        // sends no second stop command.
        if (!server.game().m_129918_()) {
            console("stop");
        }
    }

    /**
     * Zero or a negative count runs no ticks.
     */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickOnce();
        }
    }

    /** The translation keys (or plain texts) of what the player was shown, in order. */
    static List<String> shown(ServerPlayer player) {
        // Unlike GameTestsTest's helper, which returns rendered text, this keeps the translation
        // key of translatable messages and falls back to the plain text for the rest.
        List<String> keys = new ArrayList<>();
        for (Component c : player.shownMessages()) {
            keys.add(c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : c.getString());
        }
        return keys;
    }
}
