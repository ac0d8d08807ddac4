// Stand-in for net.neoforged.fml.loading.FMLPaths (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The game's folders: the game directory (system property fml.gameDir, else the working directory) and below it. */
public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The path; folders are created on first use. */
    public Path get() {
        Path game = Path.of(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize();
        Path p = relative.isEmpty() ? game : game.resolve(relative);
        try {
            // The folder is created on every call in this stub, while NeoForge creates these
            // folders once, when it sets up its paths.
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
