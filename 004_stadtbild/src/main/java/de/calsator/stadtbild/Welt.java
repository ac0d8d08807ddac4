package de.calsator.stadtbild;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Weltmarke für das neue Stadtbild: neue Welten bekommen beim ersten Start die Marke
 * {@code b7_stadtbild.txt} und das neue Stadtbild; bestehende Welten ohne Marke behalten das
 * bisherige Stadtbild.
 */
public final class Welt {

    private Welt() {
        // Util
    }

    /**
     * Ob das neue Stadtbild in der laufenden Serverinstanz aktiv ist (Weltmarke).
     */
    public static volatile boolean AN = true;

    /** Stadtbild-Revision der geladenen Welt (0: ohne neues Stadtbild). */
    public static volatile int WELT_REVISION = Welt.REVISION;

    /**
     * Dateiname der Weltmarke im Weltordner (Textdatei mit {@code revision=N}).
     */
    static final String MARKE = "b7_stadtbild.txt";

    /** Weltrevision der Kanalknoten. */
    public static final int REV_KANAL_KNOTEN = 2;

    /** Aktuelle Revision des Stadtbilds, wird in neue Weltmarken geschrieben. */
    public static final int REVISION = 2;

    /**
     * Bestimmt den Weltstand vor dem Worldgen: eine Welt mit Marke trägt deren Revision und hat das
     * neue Stadtbild; eine bestehende Welt ohne Marke bekommt Revision 0 und das bisherige
     * Stadtbild; eine neue Welt bekommt die aktuelle Revision und die Marke wird angelegt.
     *
     * @param server der gerade startende Server
     */
    public static void pruefen(MinecraftServer server) {
        // Absichernd: ein Fehler der Weltprüfung bedeutet im Zweifel Altstadtbild.
        try {
            // normalize drops a trailing "." segment so that getFileName names the world folder in
            // the log.
            Path root = server.getWorldPath(LevelResource.ROOT).normalize();
            Path mark = root.resolve(MARKE);
            // The mark takes priority: once a world is marked, it keeps the new look even though
            // it already exists.
            if (Files.exists(mark)) {
                AN = true;
                WELT_REVISION = revision(mark);
                B7Stadtbild.LOGGER.info(
                        "B7STADTBILD Welt {}: Stadtbild-Marke vorhanden (Revision {}), neues Stadtbild an",
                        root.getFileName(), WELT_REVISION);
                return;
            }
            // This check comes after the mark check and before the mark is created, so only
            // unmarked existing worlds fall back to the old look.
            if (bestehend(server, root)) {
                AN = false;
                WELT_REVISION = 0;
                B7Stadtbild.LOGGER.info(
                        "B7STADTBILD Welt {}: bestehende Welt ohne Stadtbild-Marke, Stadtbild AUS "
                                + "(Städte und Gelände wie bisher)",
                        root.getFileName());
                return;
            }
            AN = true;
            WELT_REVISION = REVISION;
            // If writing fails, the catch below turns the new look off for this start, and the
            // world stays unmarked.
            Files.createDirectories(root);
            Files.writeString(mark, "Block 7: Stadtbild – diese Welt wurde mit dem neuen Stadtbild angelegt"
                    + " (b7-stadtbild).\nrevision=" + REVISION + "\n");
            B7Stadtbild.LOGGER.info("B7STADTBILD Welt {}: neue Welt, Stadtbild an (Marke angelegt)",
                    root.getFileName());
        } catch (Exception e) {
            // Any failure of the check, including an unreadable directory, means the old look and
            // revision 0.
            AN = false;
            WELT_REVISION = 0;
            B7Stadtbild.LOGGER.warn("B7STADTBILD Weltprüfung fehlgeschlagen ({}), Stadtbild AUS", e.toString());
        }
    }

    /**
     * Liest die {@code revision=N}-Zeile der Weltmarke; eine Marke ohne lesbare Zahl ist Revision 1.
     */
    static int revision(Path mark) {
        try {
            for (String zeile : Files.readAllLines(mark)) {
                if (zeile.startsWith("revision=")) {
                    // The first revision= line wins. Surrounding spaces are trimmed, and a
                    // non-numeric value falls through to 1.
                    return Integer.parseInt(zeile.substring("revision=".length()).trim());
                }
            }
        } catch (RuntimeException | IOException e) {
            // ohne lesbare Zahl: Revision 1
        }
        return 1;
    }

    /**
     * Ob die Welt schon besteht: maßgeblich sind die Overworld-Daten; sind sie nicht abrufbar,
     * entscheiden vorhandene Chunkdateien.
     */
    static boolean bestehend(MinecraftServer server, Path root) throws IOException {
        try {
            // If this call fails, including with a LinkageError, the decision falls back to files
            // on disk.
            return server.getWorldData().overworldData().isInitialized();
        } catch (LinkageError | RuntimeException e) {
            return hatChunks(root);
        }
    }

    /**
     * Ob Regionsdateien ({@code .mca}) oder unter {@code data} eine {@code catalog_pin}-Datei
     * vorhanden sind.
     */
    static boolean hatChunks(Path root) throws IOException {
        // Files.list looks only one level deep, so only .mca files directly in these folders
        // count.
        for (String relativ : new String[]{
                "region",
                "DIM-1/region",
                "dimensions/minecraft/overworld/region"
        }) {
            Path dir = root.resolve(relativ);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> dateien = Files.list(dir)) {
                if (dateien.anyMatch(path -> path.getFileName().toString().endsWith(".mca"))) {
                    return true;
                }
            }
        }
        Path data = root.resolve("data");
        if (Files.isDirectory(data)) {
            // The search reaches at most three directory levels below data.
            try (Stream<Path> walk = Files.walk(data, 3)) {
                return walk.anyMatch(path -> path.getFileName().toString().contains("catalog_pin"));
            }
        }
        return false;
    }
}
