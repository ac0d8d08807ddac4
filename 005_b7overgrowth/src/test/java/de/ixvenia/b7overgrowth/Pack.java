/*
 * Sets up the mod environment the tests share: a temporary game folder made once per JVM and
 * published as the fml.gameDir property, and a console buffer that the host's mod loading writes
 * to.
 */
package de.ixvenia.b7overgrowth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.host.Host;

/** The pack's mods loaded on the host once per JVM, as the README's start loads them, with a game folder of its own. */
public final class Pack {
    public static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    /**
     * Autoflushing UTF-8 stream over CONSOLE, so whatever is written shows up in the buffer at
     * once.
     */
    public static final PrintStream OUT = new PrintStream(CONSOLE, true, StandardCharsets.UTF_8);
    private static Path gameDir;

    private Pack() {
    }

    /** The game folder (config/) of this JVM's mods. */
    public static synchronized Path gameDir() {
        if (gameDir == null) {
            try {
                gameDir = Files.createTempDirectory("b7overgrowth");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("fml.gameDir", gameDir.toString());
        }
        return gameDir;
    }

    /** Loads the mods on the class path (constructs each @Mod, fires the registry and setup events). */
    public static void load() {
        // The folder and its property exist before any mod loads.
        gameDir();
        Host.loadMods(OUT);
    }
}
