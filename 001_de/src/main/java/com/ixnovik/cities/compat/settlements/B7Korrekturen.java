package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.city.model.CityBlockPoint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Hand-Korrekturen an Gebaeude-Templates, je Template und Motiv als Menge von
 * Zellpositionen, geladen aus {@code /data/b7_cities/b7_korrekturen.tsv}.
 * Mit {@code -Db7.korrekturen=false} bleibt die Karte leer.
 */
public final class B7Korrekturen {

    /**
     * Volatile so the map built by one thread is seen whole by others. It stays null until the
     * first lookup.
     */
    private static volatile Map<String, Set<Long>> karte;

    private B7Korrekturen() {}

    /** Hat B7 diese Zelle gegenueber dem Algorithmus-Ergebnis veraendert? (fail-closed: false) */
    public static boolean geaendert(final BuildingNbtTemplate template, final String motif,
            final CompoundTag tag) {
        try {
            final Map<String, Set<Long>> m = karte();
            // An empty map covers every case of no corrections: the property turned off, no file,
            // or a read that failed before any row.
            if (m.isEmpty() || template == null || tag == null) {
                return false;
            }
            // The key must be built exactly like the loader builds it: template ID, "|", then
            // motif.
            final Set<Long> zellen = m.get(template.id() + "|" + motif);
            if (zellen == null) {
                return false;
            }
            final ListTag pos = tag.m_128437_("pos", 3);
            if (pos == null || pos.size() < 3) {
                return false;
            }
            // The position is packed the same way the loader packs TSV rows, so the sets compare
            // packed longs.
            return zellen.contains(BlockPos.m_121882_(
                    pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)));
        } catch (final Throwable ignored) {
            return false; // crash-isoliert
        }
    }

    /**
     * Wahr, wenn an der Position der Zielblock der Zelle oder eine
     * Verwitterungs-Variante davon steht ({@link #variante}).
     */
    public static boolean verwittert(final ServerLevel level,
            final CitiesTraderSiteProjection.Cell cell) {
        try {
            if (level == null || cell == null) {
                return false;
            }
            final CityBlockPoint p = cell.position();
            final String da = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(
                    new BlockPos(p.x(), p.y(), p.z())).m_60734_())
                    .toString();
            return variante(cell.block(), da);
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Ist {@code b} gleich {@code a} oder eine Stil-Variante davon? Fuer
     * minecraft-Bloecke gelten die Praefixe {@code mossy_}, {@code cracked_} und
     * {@code chiseled_}.
     */
    static boolean variante(final String a, final String b) {
        // Equal strings match. Any null gives false, even when both are null.
        if (a == null || b == null || a.equals(b)) {
            return a != null && a.equals(b);
        }
        if (!a.startsWith("minecraft:") || !b.startsWith("minecraft:")) {
            return false; // nicht-minecraft-Bloecke: fail-closed
        }
        // 10 is the length of "minecraft:".
        final String ea = a.substring(10);
        final String eb = b.substring(10);
        // Only b may carry the prefix. For example, a = minecraft:stone_bricks and b =
        // minecraft:mossy_stone_bricks gives true, but with the two swapped it gives false.
        if (eb.equals("mossy_" + ea) || eb.equals("cracked_" + ea) || eb.equals("chiseled_" + ea)) {
            return true; // Praefix-Varianten
        }
        return (ea.equals("cobblestone") && eb.equals("mossy_cobblestone"))
                || (ea.endsWith("_tiles") && eb.equals("cracked_" + ea)); // Ziegel/Fliesen-Familie
    }

    /**
     * Moebel-Ist-Bestand: Zellen ohne Loot-Tabelle gelten immer als in Ordnung;
     * sonst muss an der Position derselbe Block stehen.
     */
    public static boolean moebelOk(final ServerLevel level,
            final CitiesMissionPoiProjection.BlockEntityCell cell) {
        try {
            if (level == null || cell == null) {
                return false;
            }
            // This returns before reading the world, so a cell with no loot table passes whatever
            // block now stands there.
            if (cell.lootTable().isEmpty()) {
                return true; // ohne Loot-Tabelle: der Bestand ist Soll
            }
            final CityBlockPoint p = cell.position();
            final String da = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(
                    new BlockPos(p.x(), p.y(), p.z())).m_60734_()).toString();
            return da.equals(cell.block());
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Kurzschluss-Oder: {@link #verwittert} wird nur geprueft, wenn der
     * Vorbefund falsch ist.
     */
    public static boolean oderVerwittert(final boolean verwitterungTraut, final ServerLevel level,
            final CitiesTraderSiteProjection.Cell cell) {
        // When the first argument is true, the world is not read at all.
        return verwitterungTraut || verwittert(level, cell);
    }

    public static boolean oderMoebelOk(final boolean moebelTraut, final ServerLevel level,
            final CitiesMissionPoiProjection.BlockEntityCell cell) {
        return moebelTraut || moebelOk(level, cell);
    }

    /** Einmal laden. */
    static Map<String, Set<Long>> karte() {
        // Racing first calls may each build a map. The last assignment wins, and all of them read
        // the same resource.
        Map<String, Set<Long>> aktuell = karte;
        if (aktuell != null) {
            return aktuell;
        }
        final Map<String, Set<Long>> neu = new HashMap<>();
        // Any value other than exactly "false", including an unset property, loads the file.
        if (!"false".equals(System.getProperty("b7.korrekturen"))) {
            try (final InputStream in = B7Korrekturen.class
                    .getResourceAsStream("/data/b7_cities/b7_korrekturen.tsv")) {
                if (in != null) {
                    final BufferedReader r = new BufferedReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.isBlank() || line.startsWith("#")) {
                            continue;
                        }
                        // Spalten: Template-ID, Motiv, x, y, z, ... (mindestens sechs)
                        final String[] f = line.split("\t");
                        // split drops trailing empty fields, so a row that ends in empty columns
                        // can fall below six fields and be skipped.
                        if (f.length < 6) {
                            continue;
                        }
                        try {
                            neu.computeIfAbsent(f[0] + "|" + f[1], k -> new HashSet<>())
                                    .add(BlockPos.m_121882_(
                                            Integer.parseInt(f[2]),
                                            Integer.parseInt(f[3]),
                                            Integer.parseInt(f[4])));
                        } catch (final NumberFormatException ignored) {
                            // korrupte Zeile: uebersprungen
                        }
                    }
                }
            } catch (final Throwable ignored) {
                // kein Katalog: no-op
            }
        }
        // Whatever was read is cached for good, even an empty map or one cut short by a read
        // failure. The file is not read again.
        return karte = neu;
    }
}
