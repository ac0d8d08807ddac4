/*
 * Runs a head lamp: sneak-using the lamp item on a worn helmet sets a mark on the helmet, and a
 * per-player tick places up to two light blocks along the view ray while the mark is 2. The mark
 * comes from LastBruecke.lampe: 0 means no lamp, 1 means attached and off, 2 means attached and
 * on. Every change to the set of placed lights is mirrored into a file in the save folder by
 * liste. When a server starts, wechsel reads that file back as leftovers, and reste removes them
 * once their chunks are loaded. Lights in unloaded chunks join the same leftover list.
 */
package de.calsator.leistung;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Kopflampe: die Taschenlampe wird an den Helm gesteckt und setzt dort,
 * wohin der Spieler schaut, unsichtbare Lichtbloecke. Die gesetzten
 * Lichter werden in einer Datei im Spielstand gemerkt, damit sie auch
 * nach einem Abbruch wieder entfernt werden.
 */
public final class Kopflampe {

    /** Registry-Name der Taschenlampe. */
    private static final String LAMPE = "b7_behelf:taschenlampe";
    /**
     * Reach of the view ray in blocks. The tip light is placed 1.3 blocks short of where the ray
     * stops.
     */
    private static final double WEIT = 14.0;

    private Kopflampe() {
    }

    /** Merkt sich je Gegenstand, ob er die Taschenlampe ist. */
    private static final Map<Item, Boolean> IST_LAMPE = new ConcurrentHashMap<>();
    /** Spieler mit brennender Kopflampe. */
    private static final Map<UUID, Zustand> ZUSTAND = new ConcurrentHashMap<>();
    /** Lichtorte (Dimension, Position), deren Chunk beim Entfernen nicht
     *  geladen war; entfernt werden sie, sobald der Chunk geladen ist. */
    private static final List<Object[]> RESTE = new CopyOnWriteArrayList<>();

    /**
     * Per-player state, kept only while the lamp burns. welt is the level holding the lights, and
     * helm is compared by identity to the worn stack so the mark is not reread every tick.
     */
    private static final class Zustand {
        ServerLevel welt;
        /** [0] an der Blickspitze, [1] auf halber Strecke. */
        final BlockPos[] licht = new BlockPos[2];
        /** Helmstueck, dessen Marke zuletzt gelesen wurde. */
        ItemStack helm;
        /**
         * Mark last read from the helmet: 0, 1 or 2 as in the file overview.
         */
        int marke;
    }

    /** Server, fuer den der Zustand gilt; zuletzt gefundene Lampe;
     *  zuletzt in die Datei geschriebener Inhalt. */
    private static volatile MinecraftServer fuer;
    /**
     * The lamp item once found. It is volatile, so a value stored by one thread is seen by the
     * others.
     */
    private static volatile Item lampe;
    /**
     * Text last handed to the writer. liste skips its work when the new text equals this one.
     */
    private static volatile String geschrieben = "";

    /**
     * A single daemon thread, so list writes happen in submission order, leave the calling thread
     * free and do not keep the JVM running.
     */
    private static final ExecutorService SCHREIBER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "B7 Kopflampe Liste");
                t.setDaemon(true);
                return t;
            });


    /**
     * An empty stack is never the lamp. For other items, the registry name is compared once per
     * item and the result is cached, and a match also fills lampe.
     */
    private static boolean taschenlampe(ItemStack s) {
        if (s.m_41619_()) {
            return false;
        }
        Item i = s.m_41720_();
        Boolean ja = IST_LAMPE.get(i);
        if (ja == null) {
            ja = LAMPE.equals(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(i)));
            IST_LAMPE.put(i, ja);
            if (ja) {
                lampe = i;
            }
        }
        return ja;
    }

    /**
     * Needed when a lamp is taken off a helmet and no lamp stack has been seen yet. The full
     * registry scan stops at the first match.
     */
    private static Item lampe() {
        Item i = lampe;
        if (i == null) {
            /* Die Registry nur durchsuchen, solange die Lampe noch
             * nicht bekannt ist. */
            for (Item it : BuiltInRegistries.f_257033_) {
                if (LAMPE.equals(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(it)))) {
                    i = it;
                    lampe = it;
                    break;
                }
            }
        }
        return i;
    }

    // --- Benutzen: Lampe an den Helm und wieder ab ----------------------------

    private static void melde(ServerPlayer sp, String schluessel) {
        sp.m_240418_(Component.m_237115_(schluessel), true);
    }

    private static void klick(ServerPlayer sp, boolean an) {
        sp.m_9236_().m_5594_((Player) null, sp.m_20183_(),
                SoundEvents.f_12088_, SoundSource.PLAYERS,
                0.5f, an ? 1.5f : 1.1f);
    }

    /**
     * Benutzen beim Schleichen: Taschenlampe an den Helm stecken oder
     * die Lampe von einem Helm wieder abnehmen.
     * true heisst: erledigt.
     */
    public static boolean benutzen(ServerPlayer sp, ItemStack wo) {
        try {
            // Handles nothing unless the player is sneaking and the stack is not empty.
            if (wo == null || wo.m_41619_() || !sp.m_6144_()) {
                return false;
            }
            // Holding the lamp always returns true, even when there is no helmet or a lamp is
            // already attached, so the use counts as handled.
            if (taschenlampe(wo)) {
                ItemStack helm = sp.m_6844_(EquipmentSlot.HEAD);
                if (helm.m_41619_()) {
                    melde(sp, "b7_leistung.kopflampe.kein_helm");
                } else if (LastBruecke.lampe(helm) > 0) {
                    /* Am Helm steckt schon eine Lampe. */
                    melde(sp, "b7_leistung.kopflampe.schon");
                } else {
                    // Attaching turns the lamp on right away with mark 2. One lamp is taken from
                    // the stack unless m_7500_ reports true.
                    LastBruecke.lampe(helm, 2);
                    if (!sp.m_7500_()) {
                        wo.m_41774_(1);
                    }
                    klick(sp, true);
                    melde(sp, "b7_leistung.kopflampe.angebracht");
                    B7Leistung.LOGGER.info("B7LEISTUNG Kopflampe: {} steckt die Taschenlampe an den Helm ({})",
                            sp.m_6302_(), helm);
                }
                return true;
            }
            // Any stack with a mark above 0 gives back a new lamp. The mark is cleared only if the
            // inventory accepted the lamp, so a full inventory leaves the lamp attached.
            if (LastBruecke.lampe(wo) > 0) {
                Item lampe = lampe();
                if (lampe == null) {
                    return false;
                }
                ItemStack lose = new ItemStack(lampe);
                Haendlergabe.still(lose);
                if (!sp.m_150109_().m_36054_(lose)) {
                    melde(sp, "b7_leistung.kopflampe.voll");
                } else {
                    LastBruecke.lampe(wo, 0);
                    klick(sp, false);
                    melde(sp, "b7_leistung.kopflampe.abgenommen");
                }
                return true;
            }
        } catch (Throwable t) {
            fehler(t);
        }
        return false;
    }

    /**
     * Die Taste: schaltet beim Schleichen die Lampe am Helm an oder aus.
     * Nur auf dem Server-Thread.
     */
    public static boolean taste(ServerPlayer sp) {
        try {
            MinecraftServer server = LastBruecke.server();
            // Returns false when there is no server, when called off the server thread, or when
            // the player is not sneaking.
            if (server == null || !server.m_18695_() || !sp.m_6144_()) {
                return false;
            }
            ItemStack kopf = sp.m_6844_(EquipmentSlot.HEAD);
            int marke = kopf.m_41619_() ? 0 : LastBruecke.lampe(kopf);
            if (marke <= 0) {
                /* Ohne Lampe am Kopf tut die Taste nichts. */
                return false;
            }
            // Toggles between the marks: 2 becomes 1 and 1 becomes 2. The click pitch is 1.5 when
            // switching on and 1.1 when switching off.
            LastBruecke.lampe(kopf, marke == 2 ? 1 : 2);
            klick(sp, marke != 2);
            melde(sp, marke == 2 ? "b7_leistung.kopflampe.aus"
                    : "b7_leistung.kopflampe.an");
            /* Der Takt soll die Marke beim naechsten Durchlauf neu lesen. */
            Zustand z = ZUSTAND.get(sp.m_20148_());
            if (z != null) {
                z.helm = null;
            }
            return true;
        } catch (Throwable t) {
            fehler(t);
        }
        return false;
    }

    // --- Anzeige: Zeilen im Tooltip -------------------------------------------

    /**
     * Tooltip: bei der Taschenlampe ein Hinweis, bei einem Helm mit Lampe
     * der Zustand direkt unter dem Namen und ganz unten, wie man sie abnimmt.
     */
    public static void text(ItemStack wo, List<Component> tooltip) {
        try {
            if (wo.m_41619_() || tooltip == null) {
                return;
            }
            if (taschenlampe(wo)) {
                tooltip.add(Component.m_237115_("b7_leistung.kopflampe.text_lampe")
                        .m_130940_(ChatFormatting.DARK_AQUA));
                return;
            }
            int marke = LastBruecke.lampe(wo);
            if (marke <= 0) {
                return;
            }
            /* Zustandszeile direkt unter dem Namen. */
            tooltip.add(Math.min(1, tooltip.size()),
                    Component.m_237115_(marke == 2
                            ? "b7_leistung.kopflampe.text_an"
                            : "b7_leistung.kopflampe.text_aus")
                            .m_130940_(ChatFormatting.YELLOW));
            /* Hinweis zum Abnehmen ans Ende. */
            tooltip.add(Component.m_237115_("b7_leistung.kopflampe.text_ab")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } catch (Throwable ignoriert) {
            // nur Zier
        }
    }

    // --- Licht nachziehen -----------------------------------------------------

    public static void takt(ServerPlayer sp) {
        try {
            // The player's f_19797_ counter drives every cadence below.
            int tick = sp.f_19797_;
            UUID id = sp.m_20148_();
            Zustand z = ZUSTAND.get(id);
            // Players without state are checked only when the tick is divisible by 10, e.g. ticks
            // 0, 10, 20.
            if (z == null && (tick % 10) != 0) {
                return; // Spieler ohne Kopflampe nur alle zehn Takte
            }
            MinecraftServer server = LastBruecke.server();
            // The first call, or any call after the server changed, resets all state through
            // wechsel.
            if (server != fuer) {
                wechsel(server);
            }
            // Leftovers are retried when the tick is divisible by 40. Without state this lines up
            // with the 10-tick gate.
            if ((tick % 40) == 0 && !RESTE.isEmpty()) {
                reste(server);
            }

            ItemStack kopf = sp.m_6844_(EquipmentSlot.HEAD);
            boolean brennt;
            if (kopf.m_41619_()) {
                brennt = false;
            } else if (z != null && z.helm == kopf && (tick & 31) != 0) {
                /* Gleicher Helm: die gemerkte Marke nehmen, nur alle
                 * 32 Takte neu lesen. */
                brennt = z.marke == 2;
            } else {
                // Reached when the helmet stack changed, when helm was cleared by taste or
                // pruefAnstecken, or on every 32nd tick.
                int marke = LastBruecke.lampe(kopf);
                if (z == null) {
                    if (marke != 2) {
                        /* Hinweis, wenn jemand schleichend die Taschenlampe
                         * haelt und am Helm noch keine Lampe steckt. */
                        if (marke == 0 && tick % 60 == 0 && sp.m_6144_()
                                && taschenlampe(sp.m_21205_())) {
                            melde(sp, "b7_leistung.kopflampe.hinweis");
                        }
                        return;
                    }
                    // State is created only when mark 2 is first seen, so players without a
                    // burning lamp cost only the checks above.
                    z = new Zustand();
                    ZUSTAND.put(id, z);
                }
                z.helm = kopf;
                z.marke = marke;
                brennt = marke == 2;
            }
            if (z == null) {
                return;
            }

            // When the lamp is off, or m_5833_ or m_6084_ rule out lighting, the lights go. The
            // state is kept only when the lamp still burns, so lighting resumes as soon as the
            // player can be lit again.
            if (!brennt || sp.m_5833_() || !sp.m_6084_()) {
                if (loeschen(z)) {
                    liste(server);
                }
                if (!brennt) {
                    ZUSTAND.remove(id);
                }
                return;
            }

            /* Nur jeden dritten Takt nachziehen, ausser nach einem
             * Weltwechsel. */
            if (tick % 3 != 0 && z.welt == sp.m_9236_()) {
                return;
            }
            if (leuchten(sp, z)) {
                liste(server);
            }
        } catch (Throwable t) {
            fehler(t);
        }
    }

    /** Spieler geht: seine Lichter entfernen. */
    public static void weg(ServerPlayer sp) {
        try {
            // Removing the state first means a later tick cannot place lights for this player
            // again until a burning mark is read anew.
            Zustand z = ZUSTAND.remove(sp.m_20148_());
            if (z != null && loeschen(z)) {
                liste(LastBruecke.server());
            }
        } catch (Throwable t) {
            fehler(t);
        }
    }

    /** true, wenn sich die Liste geaendert hat. */
    private static boolean leuchten(ServerPlayer sp, Zustand z) {
        // Returns true when a light was removed or placed, so the caller rewrites the list.
        ServerLevel welt = (ServerLevel) sp.m_9236_();
        boolean geaendert = false;
        if (z.welt != null && z.welt != welt) {
            /* Weltwechsel: Lichter in der alten Welt entfernen. */
            geaendert = loeschen(z);
        }
        z.welt = welt;

        Vec3 auge = sp.m_146892_();
        Vec3 blick = sp.m_20154_();
        Vec3 weit = new Vec3(auge.f_82479_ + blick.f_82479_ * WEIT,
                auge.f_82480_ + blick.f_82480_ * WEIT,
                auge.f_82481_ + blick.f_82481_ * WEIT);
        /* Strahl bis zur ersten festen Wand. */
        Vec3 wand = welt.m_45547_(new ClipContext(auge, weit,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                sp)).m_82450_();
        // Example: a wall 10 blocks ahead gives dist 8.7, which adds a middle light at 4.35. A
        // wall 5 blocks ahead gives 3.7 and no middle light. With no wall the ray ends at 14,
        // giving 12.7.
        double dist = Math.max(0.0, Math.sqrt(wand.m_82557_(auge)) - 1.3);
        BlockPos spitze = frei(welt, z, BlockPos.m_274561_(
                auge.f_82479_ + blick.f_82479_ * dist,
                auge.f_82480_ + blick.f_82480_ * dist,
                auge.f_82481_ + blick.f_82481_ * dist));
        BlockPos mitte = null;
        if (dist > 7.0) {
            mitte = frei(welt, z, BlockPos.m_274561_(
                    auge.f_82479_ + blick.f_82479_ * dist * 0.5,
                    auge.f_82480_ + blick.f_82480_ * dist * 0.5,
                    auge.f_82481_ + blick.f_82481_ * dist * 0.5));
        }
        /* Spitze volle Helligkeit. */
        geaendert |= setze(welt, z, 0, spitze, 15, 2.0);
        /* Mitte etwas dunkler. */
        geaendert |= setze(welt, z, 1, mitte, 13, 6.0);
        return geaendert;
    }

    /**
     * Search order around the wished spot: the spot itself, one up, one down, the four horizontal
     * neighbours, then two up.
     */
    private static final int[][] NEBEN = {
            {0, 0, 0}, {0, 1, 0}, {0, -1, 0},
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 2, 0}};

    /**
     * Erste geladene Stelle an oder neben wunsch, die Luft ist oder schon
     * eines unserer Lichter traegt; sonst null.
     */
    private static BlockPos frei(ServerLevel welt, Zustand z, BlockPos wunsch) {
        for (int[] d : NEBEN) {
            BlockPos p = d[0] == 0 && d[1] == 0 && d[2] == 0
                    ? wunsch : wunsch.m_7918_(d[0], d[1], d[2]);
            if (!welt.m_46749_(p)) {
                continue;
            }
            // A spot holding one of this player's lights counts as free. A burning light therefore
            // does not block its own spot and push the next light aside.
            if (p.equals(z.licht[0]) || p.equals(z.licht[1])
                    || welt.m_8055_(p).m_60795_()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Keeps the old light in slot feld when the new spot is within dicht by m_123331_ and the old
     * spot still holds a light block, which avoids flicker from small head movements. Otherwise
     * the old light is removed, and a new one is placed only on air at the given level, with
     * update flags 18. Returns whether the slot changed.
     */
    private static boolean setze(ServerLevel welt, Zustand z, int feld,
                                 BlockPos wohin, int helligkeit, double dicht) {
        BlockPos alt = z.licht[feld];
        /* Nah genug am alten Licht: stehen lassen. */
        if (alt != null && wohin != null && alt.m_123331_(wohin) <= dicht
                && welt.m_46749_(alt)
                && welt.m_8055_(alt).m_60713_(Blocks.f_152480_)) {
            return false;
        }
        boolean geaendert = false;
        if (alt != null) {
            entferne(welt, alt);
            z.licht[feld] = null;
            geaendert = true;
        }
        if (wohin != null && welt.m_8055_(wohin).m_60795_()) {
            welt.m_7731_(wohin,
                    Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, helligkeit),
                    18);
            z.licht[feld] = wohin.m_7949_();
            geaendert = true;
        }
        return geaendert;
    }

    /** Licht entfernen; ist der Chunk nicht geladen, wird der Ort fuer
     *  spaeter gemerkt. */
    private static void entferne(ServerLevel welt, BlockPos p) {
        // m_7131_ asks for the chunk without loading it. An unloaded chunk records the dimension
        // key as text plus the position, and reste retries later.
        if (welt.m_7726_().m_7131_(p.m_123341_() >> 4, p.m_123343_() >> 4) == null) {
            RESTE.add(new Object[]{String.valueOf(welt.m_46472_()), p});
            return;
        }
        // Only a light block is cleared, so anything that has since replaced the light stays.
        if (welt.m_8055_(p).m_60713_(Blocks.f_152480_)) {
            welt.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
        }
    }

    /** Sind Lichter weg gewesen, ist die Liste geaendert. */
    private static boolean loeschen(Zustand z) {
        // Without a level, positions are only forgotten. The result is still true, so the list
        // file drops them.
        boolean geaendert = false;
        ServerLevel welt = z.welt;
        for (int i = 0; i < z.licht.length; i++) {
            BlockPos alt = z.licht[i];
            if (alt != null) {
                if (welt != null) {
                    entferne(welt, alt);
                }
                z.licht[i] = null;
                geaendert = true;
            }
        }
        return geaendert;
    }

    /**
     * Datei im Spielstand mit den Orten aller gesetzten Lichter, eine
     * Zeile je Block.
     */
    private static Path datei(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("b7_kopflampe_lichter.txt");
    }

    /**
     * Line format: dimension key, tab, then x y z separated by spaces. The leftover list is
     * appended after the active lights.
     */
    private static void liste(MinecraftServer server) {
        if (server == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Zustand z : ZUSTAND.values()) {
            ServerLevel welt = z.welt;
            if (welt == null) {
                continue;
            }
            for (BlockPos p : z.licht) {
                if (p != null) {
                    text.append(welt.m_46472_()).append('\t')
                            .append(p.m_123341_()).append(' ')
                            .append(p.m_123342_()).append(' ')
                            .append(p.m_123343_()).append('\n');
                }
            }
        }
        /* Noch nicht entfernte Reste bleiben in der Liste. */
        for (Object[] rest : RESTE) {
            BlockPos p = (BlockPos) rest[1];
            text.append(rest[0]).append('\t').append(p.m_123341_()).append(' ')
                    .append(p.m_123342_()).append(' ').append(p.m_123343_()).append('\n');
        }
        String inhalt = text.toString();
        if (inhalt.equals(geschrieben)) {
            return;
        }
        /* Geschrieben wird auf dem eigenen Thread. */
        geschrieben = inhalt;
        Path datei = datei(server);
        SCHREIBER.execute(() -> {
            try {
                // An empty list deletes the file instead of writing an empty one.
                if (inhalt.isEmpty()) {
                    java.nio.file.Files.deleteIfExists(datei);
                } else {
                    java.nio.file.Files.writeString(datei, inhalt);
                }
            } catch (Throwable ignoriert) {
                // Schreibfehler werden ignoriert
            }
        });
    }

    /** Server endet: Zustand verwerfen. */
    static void serverEnde(MinecraftServer server) {
        // Only the server the state belongs to can reset it. A stale end call for another server
        // is ignored.
        if (fuer == server) {
            wechsel(null);
        }
    }

    /**
     * Clears all state for the new server and reads the last session's file into RESTE.
     * geschrieben is then set to a value no built list can equal, so the next liste always writes
     * or deletes the file.
     */
    private static void wechsel(MinecraftServer server) {
        fuer = server;
        ZUSTAND.clear();
        RESTE.clear();
        geschrieben = "";
        if (server == null) {
            return;
        }
        /* Lichter aus der letzten Sitzung als Reste einlesen. */
        try {
            Path datei = datei(server);
            if (!Files.isRegularFile(datei)) {
                return;
            }
            for (String zeile : Files.readAllLines(datei)) {
                // Lines that do not split into two tab fields and three space-separated numbers
                // are skipped. A number that fails to parse ends the read through the catch,
                // keeping the lines already read.
                String[] teile = zeile.split("\t");
                if (teile.length != 2) {
                    continue;
                }
                String[] wo = teile[1].trim().split(" ");
                if (wo.length != 3) {
                    continue;
                }
                RESTE.add(new Object[]{teile[0], new BlockPos(
                        Integer.parseInt(wo[0]), Integer.parseInt(wo[1]),
                        Integer.parseInt(wo[2]))});
            }
            /* Damit die Liste beim naechsten Mal sicher neu geschrieben wird. */
            geschrieben = "\0";
            if (!RESTE.isEmpty()) {
                B7Leistung.LOGGER.info("B7LEISTUNG Kopflampe: {} Lichtbloecke aus der letzten Sitzung werden entfernt, sobald ihre Chunks geladen sind", RESTE.size());
            }
        } catch (Throwable t) {
            fehler(t);
        }
    }

    /**
     * Removing from RESTE inside the loop is allowed because the CopyOnWriteArrayList iterates
     * over a snapshot.
     */
    private static void reste(MinecraftServer server) {
        boolean geaendert = false;
        for (Object[] rest : RESTE) {
            BlockPos p = (BlockPos) rest[1];
            for (ServerLevel welt : server.m_129785_()) {
                if (!String.valueOf(welt.m_46472_()).equals(rest[0])) {
                    continue;
                }
                // An unloaded chunk leaves the entry for a later round. A leftover whose dimension
                // text matches no level also stays.
                if (welt.m_7726_().m_7131_(p.m_123341_() >> 4, p.m_123343_() >> 4) == null) {
                    break; // noch nicht da, naechste Runde
                }
                if (welt.m_8055_(p).m_60713_(Blocks.f_152480_)) {
                    welt.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
                }
                RESTE.remove(rest);
                geaendert = true;
                break;
            }
        }
        if (geaendert) {
            liste(server);
        }
    }

    /**
     * Errors are logged once per JVM run, because the flag is never reset.
     */
    private static volatile boolean fehlerGemeldet;

    private static void fehler(Throwable t) {
        if (!fehlerGemeldet) {
            fehlerGemeldet = true;
            B7Leistung.LOGGER.warn("B7LEISTUNG Kopflampe: Fehler (wird nur einmal gemeldet)", t);
        }
    }

    // --- Pruefstand -----------------------------------------------------------

    /** Kurzer Zustandsbericht. */
    public static String stand() {
        // Reports how many players have state and how many leftovers there are, plus each player's
        // mark and two light slots.
        StringBuilder s = new StringBuilder();
        s.append("Kopflampen ").append(ZUSTAND.size())
                .append(", Reste ").append(RESTE.size());
        for (Map.Entry<UUID, Zustand> e : ZUSTAND.entrySet()) {
            s.append(" | marke=").append(e.getValue().marke)
                    .append(" licht=").append(e.getValue().licht[0])
                    .append(" / ").append(e.getValue().licht[1]);
        }
        return s.toString();
    }

    /** Benutzen mit der Hauptand bei erzwungenem Schleichen, danach den
     *  alten Zustand wiederherstellen. */
    public static boolean pruefNutzen(ServerPlayer sp) {
        // Forces sneaking for one call and restores the previous value in finally, even when the
        // call throws.
        boolean ducken = sp.m_6144_();
        sp.m_20260_(true);
        try {
            return benutzen(sp, sp.m_21205_());
        } finally {
            sp.m_20260_(ducken);
        }
    }

    /** Die Taste bei erzwungenem Schleichen. */
    public static boolean pruefSchalten(ServerPlayer sp) {
        boolean ducken = sp.m_6144_();
        sp.m_20260_(true);
        try {
            return taste(sp);
        } finally {
            sp.m_20260_(ducken);
        }
    }

    /** Zaehlt die Lichtbloecke um den Spieler und zeigt die ersten sechs. */
    public static String pruefZaehlen(ServerPlayer sp) {
        ServerLevel welt = (ServerLevel) sp.m_9236_();
        BlockPos hier = sp.m_20183_();
        int zahl = 0;
        StringBuilder bei = new StringBuilder();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans 33 × 17 × 33 = 18,513 positions around the player, skipping unloaded ones. The
        // first six light blocks are listed as dx/dy/dz=level.
        for (int dx = -16; dx <= 16; dx++) {
            for (int dy = -8; dy <= 8; dy++) {
                for (int dz = -16; dz <= 16; dz++) {
                    pos.m_122178_(hier.m_123341_() + dx, hier.m_123342_() + dy, hier.m_123343_() + dz);
                    if (!welt.m_46749_(pos)) {
                        continue;
                    }
                    BlockState blk = welt.m_8055_(pos);
                    if (blk.m_60713_(Blocks.f_152480_)) {
                        zahl++;
                        if (zahl <= 6) {
                            bei.append(' ').append(dx).append('/').append(dy)
                                    .append('/').append(dz).append('=')
                                    .append(blk.m_61143_(LightBlock.f_153657_));
                        }
                    }
                }
            }
        }
        ItemStack kopf = sp.m_6844_(EquipmentSlot.HEAD);
        ItemStack hand = sp.m_21205_();
        // The brightness reading is taken at m_7494_ of the player's block position, on the block
        // light layer.
        return "Lichtbloecke " + zahl + bei
                + " | Helm " + (kopf.m_41619_() ? "keiner" : kopf + " marke=" + LastBruecke.lampe(kopf))
                + " | Hand " + hand + " marke=" + (hand.m_41619_() ? 0 : LastBruecke.lampe(hand))
                + " | Helligkeit am Spieler " + welt.m_45517_(LightLayer.BLOCK, hier.m_7494_());
    }

    /**
     * Sets mark 2 directly, without a lamp item or sneaking. It clears helm so the next tick
     * rereads the mark, and returns whether the mark now reads 2.
     */
    public static boolean pruefAnstecken(ServerPlayer sp) {
        ItemStack helm = sp.m_6844_(EquipmentSlot.HEAD);
        if (helm.m_41619_()) {
            return false;
        }
        LastBruecke.lampe(helm, 2);
        Zustand z = ZUSTAND.get(sp.m_20148_());
        if (z != null) {
            z.helm = null; // Takt nimmt den Helm beim naechsten Durchlauf auf
        }
        return LastBruecke.lampe(helm) == 2;
    }
}
