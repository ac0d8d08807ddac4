/*
 * Caches, per block, whether a profile snapshot has an entry under the block's registry key. One
 * map is kept for each of the two most recently seen snapshots, so a reloaded snapshot starts with
 * an empty cache. LEER and the two messages are shared constants.
 */
package de.calsator.leistung.server;

import com.ixnovik.immersiveloot.ProfileRegistry;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/**
 * Ist-Kandidat-Prüfung der Möbelprofile, je Block und Schnappschuss gemerkt.
 */
public final class MoebelSchnell {
    /** Gemeinsame leere Liste. */
    public static final ArrayList<Object> LEER = new ArrayList<>(0);

    public static final Meldung LEER_AKTIV =
            new Meldung("Möbel: keine Kopie leerer Menü-Tabellen");

    public static final Meldung PROFIL_AKTIV =
            new Meldung("Möbel: Profil-Vorprüfung je Block gemerkt");

    private record Stand(ProfileRegistry.Snapshot schnapp,
                         ConcurrentHashMap<Block, Boolean> jeBlock) {
    }

    private static volatile Stand aktuell;
    private static volatile Stand vorheriger;

    private MoebelSchnell() {
    }

    /**
     * Wie byBlock().get(Registry-Schlüssel des Blocks) != null, je Block
     * gemerkt. Der Cache gehört zum Schnappschuss, denn ein Nachladen
     * ersetzt ihn.
     */
    public static boolean hatKandidaten(final ProfileRegistry.Snapshot schnapp,
                                        final Block block) {
        final ConcurrentHashMap<Block, Boolean> jeBlock = karte(schnapp);
        Boolean treffer = jeBlock.get(block);
        if (treffer == null) {
            treffer = schnapp.byBlock()
                    .get(BuiltInRegistries.BLOCK.getKey(block).toString()) != null;
            // Above 65536 cached blocks, answers are still computed but no longer stored.
            if (jeBlock.size() < 65536) jeBlock.put(block, treffer);
        } else if (!treffer) {
            // The message appears only when a cached negative answer is served.
            PROFIL_AKTIV.einmal();
        }
        return treffer;
    }

    private static ConcurrentHashMap<Block, Boolean> karte(
            final ProfileRegistry.Snapshot schnapp) {
        Stand s = aktuell;
        if (s != null && s.schnapp == schnapp) return s.jeBlock;
        s = vorheriger;
        if (s != null && s.schnapp == schnapp) return s.jeBlock;
        // Neuer Stand; der bisherige bleibt als zweiter erhalten.
        s = new Stand(schnapp, new ConcurrentHashMap<>());
        // A third snapshot evicts the older of the two kept maps; returning to an evicted snapshot
        // starts its cache over.
        vorheriger = aktuell;
        aktuell = s;
        return s.jeBlock;
    }
}
