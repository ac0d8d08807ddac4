/*
 * Runs the safezone event for trader yards. For each site, tick works out the current step for
 * each nearby player (gate, wrench, power, clear or hold) from the gate state, the powered lamps
 * and the live zombies. It stores that step in STAND and flags a radar resend; radar() later
 * rewrites the player's radar snapshot from it. tick also does one-time chores per site, each with
 * its own retry throttle: wiring the lamps into an open ring, moving the tools loot table into
 * another container, and opening the bunker gate while the yard is unsecured. serverTick registers
 * the register-blocking and shovel-gift listeners once and expires Stand entries that have gone
 * stale. Every static cache is wiped by frisch whenever a different server instance shows up, and
 * most entry points catch errors and pass them to fehler, which logs only the first one.
 */
package de.quavero.settlements.runtime.safezone;

import b7port.b7_world.B7Alt;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtcfurniture.api.power.PowerConfig;
import de.ixvenia.dtcfurniture.api.power.PowerLink;
import de.ixvenia.dtcfurniture.api.power.PowerNode;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.economy.TraderTransactionService;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.slf4j.Logger;

/**
 * Ereignis-Einblendung und Hofpflege fuer die Schutzzonen der B7-Haendler.
 */
public final class B7Haendler {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Mission type string that radar() puts into the rewritten payload.
     */
    public static final String TYP = "B7_SAFEZONE";

    /**
     * Per-player view of the event: site, step, lamp counts, zombie count, gate and wrench flags,
     * the dimension id and target block for the radar, and zeit, the tick of the last refresh,
     * which serverTick uses to expire the entry.
     */
    record Stand(UUID site, String schritt, int an, int gesamt, int zombies,
                 boolean tor, boolean schluessel, String dim, BlockPos ziel, int zeit) {
        /**
         * Compares only the shown fields and leaves out zeit, dim and ziel. zeit changes on every
         * refresh, so comparing it would resend the radar every time tick runs. A null argument
         * gives false, so a player's first Stand always triggers a send.
         */
        boolean gleich(Stand o) {
            return o != null && site.equals(o.site) && schritt.equals(o.schritt)
                    && an == o.an && gesamt == o.gesamt && zombies == o.zombies
                    && tor == o.tor && schluessel == o.schluessel;
        }
    }

    /**
     * Result of one zaehlen pass. tick computes it at most once per call and shares it among all
     * active players of that site.
     */
    record Zaehlung(boolean tor, int an, int gesamt, int zombies) {}

    /**
     * Latest Stand per player UUID. tick writes it, serverTick expires it, and radar and
     * statuszeile read it.
     */
    private static final Map<UUID, Stand> STAND = new HashMap<>();
    /** Spieler, fuer die ein Radar-Update aussteht. */
    private static final Set<UUID> SENDEN = new HashSet<>();
    /** Spieler, deren Radar gerade unseren Stand zeigt. */
    private static final Set<UUID> ANGEZEIGT = new HashSet<>();
    /**
     * Sites whose lamp wiring is finished or not needed; verkabeln returns at once for them.
     */
    private static final Set<UUID> VERKABELT = new HashSet<>();
    /**
     * Value of jetzt at the last wiring attempt per site, used to keep retries at least 100 ticks
     * apart.
     */
    private static final Map<UUID, Integer> VERSUCH = new HashMap<>();
    /** Wem das Ereignis schon angesagt wurde: pro Spieler und Hof. */
    private static final Set<String> ANGEKUENDIGT = new HashSet<>();
    /** Schluessel schon verteilt? Wie VERKABELT: einmal pro Hof. */
    private static final Set<UUID> VERTEILT = new HashSet<>();
    /**
     * Value of jetzt at the last wrench distribution attempt per site, throttled to 100 ticks like
     * VERSUCH.
     */
    private static final Map<UUID, Integer> VERTEIL_VERSUCH = new HashMap<>();

    /**
     * WERKZEUG ist die Beutetabelle der Kiste mit dem Schluessel, WERKSTATT
     * bekommt die Quellkiste, wenn der Schluessel umzieht.
     */
    static final ResourceLocation WERKZEUG = new ResourceLocation("b7_cities", "chests/trader_bunker_tools");
    static final ResourceLocation WERKSTATT = new ResourceLocation("b7_cities", "chests/trader_bunker_workshop");

    /** Zwischengespeicherte hasConfirmedPower-Methode je Blockentity-Klasse. */
    private static final Map<Class<?>, Optional<Method>> STROM = new HashMap<>();

    /**
     * Set by the first reported failure. frisch does not reset it, so it stays set for the life of
     * the class.
     */
    private static boolean fehlerGemeldet;

    /** Beutetabelle aus den gespeicherten Daten der Kiste (Tag-Typ 8 = String), sonst null. */
    static ResourceLocation tabelle(RandomizableContainerBlockEntity truhe) {
        CompoundTag tag = truhe.m_187482_();
        // Gives null when there is no string LootTable entry; WERKZEUG.equals(null) is then false,
        // so such a container can only become a target through the other branch in
        // schluesselVerteilen.
        return tag.m_128425_("LootTable", 8) ? ResourceLocation.m_135820_(tag.m_128461_("LootTable")) : null;
    }

    private B7Haendler() {
    }

    /**
     * Called with the server on each tick. frisch runs first so that state left over from an
     * earlier server is gone before anything reads it.
     */
    public static void serverTick(MinecraftServer server) {
        try {
            frisch(server);

            // Kasse und Geschenk einmalig beim Eventbus anmelden.
            if (!kasseAngemeldet) {
                // The flag is set before registering, so an addListener call that throws is not
                // retried on every tick.
                kasseAngemeldet = true;
                // HIGHEST priority lets kasse cancel register clicks before lower-priority
                // listeners run, and receiveCanceled false skips events that are already canceled.
                MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                        PlayerInteractEvent.RightClickBlock.class, B7Haendler::kasse);
                MinecraftForge.EVENT_BUS.addListener(B7Haendler::geschenk);
            }

            // Nothing can expire while no player has a Stand.
            if (STAND.isEmpty()) return;
            // Nur einmal pro Sekunde pruefen.
            int jetzt = server.m_129921_();
            if ((jetzt % 20) != 0) return;

            var it = STAND.entrySet().iterator();
            java.util.ArrayList<UUID> weg = new java.util.ArrayList<>();
            while (it.hasNext()) {
                var e = it.next();
                // Veraltete Staende entfernen und das Radar neu senden.
                if (jetzt - e.getValue().zeit() > 40 || jetzt < e.getValue().zeit()) {
                    // Entries are removed through the iterator, which allows changing the HashMap
                    // while walking it. A Stand is dropped when zeit is more than 40 behind jetzt
                    // or ahead of it. Example: zeit 1000 and jetzt 1060 give 60 > 40, so the entry
                    // is removed.
                    it.remove();
                    weg.add(e.getKey());
                }
            }
            // Offline players are skipped. Online players get a resend, and since radar() now
            // finds no Stand for them, their radar falls back to the unmodified snapshot.
            for (UUID id : weg) {
                ServerPlayer spieler = server.m_6846_().m_11259_(id);
                if (spieler != null) senden(spieler);
            }
        } catch (Throwable t) {
            fehler(t);
        }
    }

    /**
     * Per-site update, given the players near the site. It records the yard for imHaendlerhof and
     * runs the one-time chores on every call, then recomputes and publishes each player's step on
     * every tenth tick.
     */
    public static void tick(ServerLevel level, UUID site, TraderSafezoneGeometry geo,
                            List<ServerPlayer> ringSpieler) {
        try {
            frisch(level.m_7654_());
            int jetzt = level.m_7654_().m_129921_();

            // The yard is stored once per site so kasse can block registers inside it; frisch
            // clears HOEFE along with the rest.
            if (!HOEFE.containsKey(site)) HOEFE.put(site, new Hof(level.m_46472_(), geo.area()));

            // Both chores return early once they are done or while their 100-tick throttle holds.
            verkabeln(level, site, geo, jetzt);
            schluesselVerteilen(level, site, geo, jetzt);
            // Refreshing every 10 ticks stays well inside serverTick's 40-tick expiry, so a player
            // who stays active keeps their Stand.
            if ((jetzt % 10) != 0) return;

            // Without saved data or a state for this site there is no phase, so nothing is
            // updated.
            TraderSafezoneSavedData data = TraderSafezoneSavedData.find(level.m_7654_());
            if (data == null) return;
            Optional<TraderSafezoneSavedData.View> view = data.state(site);
            if (view.isEmpty()) return;

            // Tor einmal oeffnen, solange der Hof ungesichert ist.
            torOeffnen(level, site, geo, view.get().phase());

            de.quavero.settlements.runtime.safezone.TraderSafezoneWaves.yardZombies(level, data, view.get());

            TraderSafezonePhase phase = view.get().phase();

            Zaehlung zaehlung = null;
            for (ServerPlayer spieler : ringSpieler) {
                boolean imHof = imHof(geo.area(), spieler.m_20182_());
                Stand alt = STAND.get(spieler.m_20148_());
                // A player takes part only during SECURING. They stay in after leaving the inner
                // yard as long as their previous Stand belongs to this site; players who are only
                // in the ring and never entered the yard do not join.
                boolean aktiv = (phase == TraderSafezonePhase.SECURING) && (imHof
                        || (alt != null && site.equals(alt.site())));
                if (!aktiv) {
                    // When the phase ends or the player drops out, only a Stand for this site is
                    // removed, and the resend restores the normal radar. Stands for other sites
                    // are left alone.
                    if (alt != null && site.equals(alt.site())) {
                        STAND.remove(spieler.m_20148_());
                        senden(spieler);
                    }
                    continue;
                }

                // Counted lazily, so a call with no active player scans no lamps and no entities.
                if (zaehlung == null) zaehlung = zaehlen(level, geo);

                boolean schluessel = hatSchluessel(spieler);
                // The step depends on the count. If the gate is not closed, the step is GATE.
                // Otherwise, if some lamps are unlit, it is POWER, or WRENCH when no lamp is lit
                // and the player has no wrench. If all lamps are lit, any zombie gives CLEAR, and
                // otherwise the step is HOLD. Example: gate closed, 0 of 6 lamps lit, no wrench
                // gives B7_SZ_WRENCH; with a wrench it gives B7_SZ_POWER.
                String schritt = !zaehlung.tor() ? "B7_SZ_GATE"
                        : zaehlung.an() < zaehlung.gesamt()
                                // ganz dunkel und kein Schluessel: erst den Schluessel holen
                                ? ((!schluessel && zaehlung.an() <= 0) ? "B7_SZ_WRENCH" : "B7_SZ_POWER")
                        : zaehlung.zombies() > 0 ? "B7_SZ_CLEAR"
                        : "B7_SZ_HOLD";

                // CLEAR and HOLD both point the radar at the bunker hatch.
                BlockPos ziel = switch (schritt) {
                    case "B7_SZ_GATE" -> geo.gateMaster();
                    case "B7_SZ_WRENCH", "B7_SZ_POWER" -> geo.generator();
                    default -> geo.bunkerHatch();
                };
                Stand neu = new Stand(site, schritt, zaehlung.an(), zaehlung.gesamt(),
                        zaehlung.zombies(), zaehlung.tor(), schluessel,
                        level.m_46472_().m_135782_().toString(), ziel, jetzt);
                STAND.put(spieler.m_20148_(), neu);
                // The Stand is stored every time so zeit stays fresh, but the radar is only resent
                // when a shown field changed.
                if (!neu.gleich(alt)) senden(spieler);

                // Ankuendigen nur im Hof, und einmal pro Spieler und Hof.
                if (imHof && ANGEKUENDIGT.add(site + "|" + spieler.m_20148_())) {
                    ankuendigen(spieler);
                }
            }
        } catch (Throwable t) {
            fehler(t);
        }
    }

    /**
     * gesamt counts every lamp, including lamps in unloaded chunks or without the method. Such
     * lamps therefore keep an below gesamt, and the step stays at POWER or WRENCH.
     */
    static Zaehlung zaehlen(ServerLevel level, TraderSafezoneGeometry geo) {
        boolean tor = TraderSafezoneConditions.sample(level, geo).gateClosed();
        int an = 0;
        long jetzt = level.m_46467_();
        for (BlockPos pos : geo.lamps()) {
            // Lamp positions that are not loaded are skipped rather than loaded.
            if (!level.m_46749_(pos)) continue;
            BlockEntity be = level.m_7702_(pos);
            if (be == null) continue;
            // The method lookup is cached per class. Optional.empty records classes that lack
            // hasConfirmedPower, so the failed lookup is not repeated.
            Optional<Method> m = STROM.computeIfAbsent(be.getClass(), cls -> {
                try {
                    return Optional.of(cls.getMethod("hasConfirmedPower", long.class));
                } catch (ReflectiveOperationException ignored) {
                    return Optional.empty();
                }
            });
            if (m.isEmpty()) continue;
            try {
                // A lamp counts only when the call returns Boolean TRUE; null, any other result or
                // an exception leaves it unlit.
                if (Boolean.TRUE.equals(m.get().invoke(be, jetzt))) an++;
            } catch (RuntimeException | ReflectiveOperationException ignored) {
            }
        }
        // Nur lebende Zombies im Hof zaehlen.
        AABB rand = TraderSafezoneConditions.yard(geo);
        // An entity counts only if it passes four checks: it is alive, it is an Enemy, its
        // registry path marks it as a zombie, and inYard places it in the yard box.
        int zombies = level.m_6443_(LivingEntity.class, rand,
                en -> en.m_6084_() && en instanceof Enemy
                        && zombie(en)
                        && TraderSafezoneConditions.inYard(rand, en)).size();
        return new Zaehlung(tor, an, geo.lamps().size(), zombies);
    }

    static boolean zombie(LivingEntity en) {
        // Matches on the registry path alone, whatever the namespace. Example: zombie_villager and
        // a path such as big_zombie match, and so do husk and drowned.
        String pfad = BuiltInRegistries.f_256780_.m_7981_(en.m_6095_()).m_135815_();
        return pfad.contains("zombie") || pfad.equals("husk") || pfad.equals("drowned");
    }

    /** Traegt der Spieler einen b7_furniture-Schraubenschluessel im Inventar? */
    static boolean hatSchluessel(ServerPlayer spieler) {
        var inv = spieler.m_150109_();
        // Walks every slot index, compares the full namespaced id and stops at the first match.
        for (int i = 0; i < inv.m_6643_(); i++) {
            var stapel = inv.m_8020_(i);
            if (stapel.m_41619_()) continue;
            if ("b7_furniture:wrench".equals(BuiltInRegistries.f_257033_.m_7981_(stapel.m_41720_()).toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Den Schluessel unter die Leute: in einen Behaelter irgendwo im Hof.
     */
    static void schluesselVerteilen(ServerLevel level, UUID site, TraderSafezoneGeometry geo, int jetzt) {
        // The move happens once per site; once a site is in VERTEILT, no further attempt is made.
        if (VERTEILT.contains(site)) return;
        Integer letzter = VERTEIL_VERSUCH.get(site);
        // Allows at most one attempt per 100 ticks, and a jetzt below the stored value reopens the
        // gate at once. Example: last attempt at 500, jetzt 560 returns; jetzt 600 tries again.
        if (letzter != null && jetzt >= letzter && jetzt - letzter < 100) return;
        VERTEIL_VERSUCH.put(site, jetzt);

        AABB hof = geo.area();
        // Chunk range that covers the yard. The max edges subtract 1 first, so a box ending
        // exactly at x 32.0 maps to block 31 in chunk 1 and does not reach chunk 2.
        int c0x = (int) Math.floor(hof.f_82288_) >> 4;
        int c1x = (int) Math.floor(hof.f_82291_ - 1) >> 4;
        int c0z = (int) Math.floor(hof.f_82290_) >> 4;
        int c1z = (int) Math.floor(hof.f_82293_ - 1) >> 4;

        List<RandomizableContainerBlockEntity> werkzeug = new java.util.ArrayList<>();
        List<RandomizableContainerBlockEntity> kisten = new java.util.ArrayList<>();

        for (int cx = c0x; cx <= c1x; cx++) {
            for (int cz = c0z; cz <= c1z; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) return; // noch nicht geladen, spaeter erneut versuchen

                for (BlockEntity be : chunk.m_62954_().values()) {
                    if (!(be instanceof RandomizableContainerBlockEntity truhe)) continue;
                    BlockPos pos = be.m_58899_();
                    // Only containers inside the yard and outside the bunker interior are
                    // considered.
                    if (!TraderSafezoneGeometry.containsCell(hof, pos)) continue;
                    // Das Bunkerinnere bleibt aussen vor.
                    if (TraderSafezoneGeometry.containsCell(geo.bunkerInterior(), pos)) continue;

                    String block = BuiltInRegistries.f_256975_.m_7981_(be.m_58900_().m_60734_()).toString();
                    ResourceLocation tabelle = tabelle(truhe);
                    // A container holding the tools table is the source. Only a plain chest or
                    // barrel can be swapped; any other block with that table ends distribution for
                    // the site for good.
                    if (WERKZEUG.equals(tabelle)) {
                        if (block.equals("minecraft:chest") || block.equals("minecraft:barrel")) {
                            werkzeug.add(truhe);
                        } else {
                            // Schluesselkiste ist keine einfache Truhe: nichts verschieben.
                            VERTEILT.add(site);
                            return;
                        }
                    } else if (block.matches(".*(drawer|cabinet|crate|kommode|schrank|desk|locker|dresser|cupboard).*")
                            && (tabelle != null || truhe.m_7983_())) {
                            kisten.add(truhe);
                    }
                }
            }
        }

        // Marked before the checks below, so a site with zero or several tools containers, or no
        // target, is never scanned again.
        VERTEILT.add(site);

        // Exactly one source is required, so it is clear which container gives up the tools table.
        if (werkzeug.size() != 1 || kisten.isEmpty()) return;

        // Feste Reihenfolge, damit die Wahl je Hof gleich bleibt.
        kisten.sort(Comparator.comparingLong(t -> t.m_58899_().m_121878_()));

        // Je Hof fester Zufall; zwei Extrawerte lassen den Schluessel an seinem Platz.
        Random welt = new Random(site.getMostSignificantBits() ^ site.getLeastSignificantBits() ^ 0x5ca1ab1eL);
        // nextInt(n + 2) has n + 2 outcomes, and the top two keep the wrench where it is. Example:
        // with 3 targets, values 0 to 2 pick a target, and 3 or 4 keep it in place, a 2 in 5
        // chance.
        int zahl = welt.nextInt(kisten.size() + 2);
        if (zahl >= kisten.size()) {
            LOG.info("B7_HAENDLER_SCHLUESSEL site={} bleibt in {}", site, werkzeug.get(0).m_58899_().m_123344_());
            return;
        }

        RandomizableContainerBlockEntity ziel = kisten.get(zahl);
        RandomizableContainerBlockEntity quelle = werkzeug.get(0);
        // Both containers are rewritten, so the tools table ends up in exactly one of them. The
        // seeds come from the same per-site Random, so the outcome repeats for the same yard.
        ziel.m_59626_(WERKZEUG, welt.nextLong());
        ziel.m_6596_();
        // Die Quelle bekommt die Werkstatt-Tabelle.
        quelle.m_59626_(WERKSTATT, welt.nextLong());
        quelle.m_6596_();
        LOG.info("B7_HAENDLER_SCHLUESSEL site={} von {} nach {} {}",
                site, quelle.m_58899_().m_123344_(),
                BuiltInRegistries.f_256975_.m_7981_(ziel.m_58900_().m_60734_()),
                ziel.m_58899_().m_123344_());
    }

    /** Abstand des Punktes (px, pz) zur Strecke a-b in der XZ-Ebene. */
    static double abstandZurStrecke(double px, double pz, double ax, double az, double bx, double bz) {
        // Projects p onto the line through a and b, clamps t to 0..1 so the nearest point stays on
        // the segment, and returns the distance; a zero-length segment measures to a. Example: a
        // (0,0), b (10,0), p (5,3) gives t 0.5 and distance 3; p (-4,3) clamps t to 0 and gives 5.
        double dx = bx - ax;
        double dz = bz - az;
        double laenge2 = dx * dx + dz * dz;
        double t = laenge2 <= 0.0 ? 0.0
                : Math.max(0.0, Math.min(1.0, ((px - ax) * dx + (pz - az) * dz) / laenge2));
        double ex = (ax + t * dx) - px;
        double ez = (az + t * dz) - pz;
        return Math.sqrt(ex * ex + ez * ez);
    }

    /**
     * Verbindet die Lampen einmal pro Hof zu einem Ring, der an der Strecke
     * naechst dem Tor offen bleibt.
     */
    static void verkabeln(ServerLevel level, UUID site, TraderSafezoneGeometry geo, int jetzt) {
        // Runs once per site, retried at most every 100 ticks while lamps are not yet loaded, with
        // the same throttle as schluesselVerteilen.
        if (VERKABELT.contains(site)) return;
        Integer letzter = VERSUCH.get(site);
        if (letzter != null && jetzt >= letzter && jetzt - letzter < 100) return;
        VERSUCH.put(site, jetzt);

        // The lamps are copied so sorting leaves geo's list untouched.
        ArrayList<BlockPos> lampen = new ArrayList<>(geo.lamps());
        if (lampen.size() < 2) {
            // Mit weniger als zwei Lampen gibt es nichts zu verbinden.
            VERKABELT.add(site);
            return;
        }

        // Erst verkabeln, wenn alle Lampen geladen sind.
        for (BlockPos pos : lampen) {
            // Returning here leaves VERKABELT unset, so the next attempt after the throttle tries
            // again.
            if (!level.m_46749_(pos)) return;
        }

        // Centroid of the lamp block coordinates, the centre for the angle sort.
        double schwerX = 0;
        double schwerZ = 0;
        for (BlockPos pos : lampen) {
            schwerX += pos.m_123341_();
            schwerZ += pos.m_123343_();
        }
        double mitteX = schwerX / lampen.size();
        double mitteZ = schwerZ / lampen.size();
        // Nach Winkel um den Schwerpunkt sortieren, damit die Reihe einen Ring bildet.
        lampen.sort(Comparator.comparingDouble(
                pos -> Math.atan2(pos.m_123343_() - mitteZ, pos.m_123341_() - mitteX)));

        // Longest allowed link; it is squared below for the comparison with the squared node
        // distance.
        double hoechst = PowerConfig.maxLinkLength();
        // Mittelpunkt der Torzellen.
        double gx = 0;
        double gz = 0;
        // Average of the gate cell centres. With no gate cells, torN is 1 and the centre stays at
        // 0,0.
        for (BlockPos pos : geo.gateCells()) {
            gx += pos.m_123341_() + 0.5;
            gz += pos.m_123343_() + 0.5;
        }
        int torN = Math.max(1, geo.gateCells().size());
        gx /= torN;
        gz /= torN;

        // Die Strecke, die dem Tor am naechsten liegt, bleibt offen.
        int offen = -1;
        double schmalste = Double.MAX_VALUE;
        // Edge a runs from lamp a to lamp a + 1, and the modulo wraps the last lamp back to the
        // first. The edge nearest the gate centre becomes offen, and ties keep the earlier edge
        // because the comparison is strict.
        for (int a = 0; a < lampen.size(); a++) {
            BlockPos p = lampen.get(a);
            BlockPos n = lampen.get((a + 1) % lampen.size());
            double d = abstandZurStrecke(gx, gz,
                    p.m_123341_() + 0.5, p.m_123343_() + 0.5,
                    n.m_123341_() + 0.5, n.m_123343_() + 0.5);
            if (d < schmalste) {
                schmalste = d;
                offen = a;
            }
        }

        int neu = 0;
        int fehlt = 0;
        int raus = 0;
        // For each ring edge, a missing power node counts toward fehlt. The open edge is
        // disconnected if it is linked. Every other edge is linked unless it is already connected
        // or too long.
        for (int a = 0; a < lampen.size(); a++) {
            PowerNode von = PowerNode.at(level, lampen.get(a));
            PowerNode nach = PowerNode.at(level, lampen.get((a + 1) % lampen.size()));
            if (von == null || nach == null) {
                fehlt++;
                continue;
            }
            if (a == offen) {
                // Eine vorhandene Verbindung an der offenen Strecke wieder entfernen.
                if (von.isConnectedToNode(nach)) {
                    von.removeNodeConnection(PowerLink.of(von.getNodePosition(), nach.getNodePosition()));
                    raus++;
                }
                continue;
            }
            if (von.isConnectedToNode(nach)) continue;
            // Zu lange Verbindungen auslassen.
            if (von.getNodePosition().m_123331_(nach.getNodePosition()) > hoechst * hoechst) continue;
            if (von.connectToNode(nach)) neu++;
        }

        // Marked done even when nodes were missing or links failed, so those gaps are not retried
        // until frisch resets the state.
        VERKABELT.add(site);
        LOG.info("B7_HAENDLER_LAMPEN_VERBUNDEN site={} neu={} fehlend={} offen_am_tor={} entfernt={}",
                site, neu, fehlt, offen, raus);
    }

    /**
     * Sends the timing and the subtitle before the title text, because the client shows a title
     * when its text arrives and uses the timing and subtitle it already has. A sound and a chat
     * line follow, and a player without a connection gets nothing.
     */
    static void ankuendigen(ServerPlayer spieler) {
        if (spieler.f_8906_ == null) return;
        // Fade in 10, stay 70 and fade out 20 ticks, 100 ticks or five seconds in all.
        spieler.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        spieler.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("message.b7_settlements.b7_sz.event_subtitle")));
        spieler.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("message.b7_settlements.b7_sz.event_title")
                        .m_130940_(ChatFormatting.GOLD)));
        spieler.f_8906_.m_9829_(new ClientboundSoundPacket(
                BuiltInRegistries.f_256894_.m_263177_(SoundEvents.f_11699_),
                SoundSource.MASTER, spieler.m_20185_(), spieler.m_20186_(), spieler.m_20189_(),
                0.7f, 0.8f, spieler.m_9236_().m_46467_()));
        spieler.m_213846_(Component.m_237115_("message.b7_settlements.b7_sz.event_chat")
                .m_130940_(ChatFormatting.GOLD));
    }

    public static void luke(ServerPlayer spieler) {
        try {
            // Shows the hatch hint on the action bar; a failure only goes to fehler.
            spieler.m_240418_(Component.m_237115_("message.b7_settlements.b7_sz.hatch")
                    .m_130940_(ChatFormatting.GOLD), true);
        } catch (Throwable t) {
            fehler(t);
        }
    }

    /** Liefert und loescht, ob fuer den Spieler ein Radar-Update aussteht. */
    public static boolean radarErneuern(ServerPlayer spieler) {
        if (spieler == null) return false;
        frisch(spieler.m_284548_().m_7654_());
        // A take-once check: the flag set by senden is removed and reported, so a second call
        // returns false until senden runs again.
        return SENDEN.remove(spieler.m_20148_());
    }

    /**
     * Ersetzt den Radar-Stand durch unser Hof-Ziel, ausser es laeuft ein anderer
     * Auftrag als TRADE_ROUTE.
     */
    public static RadarSnapshotPayload radar(RadarSnapshotPayload pl, ServerPlayer spieler) {
        try {
            if (pl == null || spieler == null) return pl;
            frisch(spieler.m_284548_().m_7654_());
            Stand meiner = STAND.get(spieler.m_20148_());
            // Only a running TRADE_ROUTE mission is overlaid. Any other mission keeps the original
            // payload, and the player is removed from ANGEZEIGT so statuszeile lets status lines
            // through again.
            boolean auftrag = pl.missionPresent() && "TRADE_ROUTE".equals(pl.missionType());
            if (meiner == null || (pl.missionPresent() && !auftrag)) {
                ANGEZEIGT.remove(spieler.m_20148_());
                return pl;
            }
            ANGEZEIGT.add(spieler.m_20148_());
            // Prefers the trader tier and otherwise uses the mission tier, never less than 1.
            // Example: trader tier 0 and mission tier 0 give 1.
            int stufe = pl.traderTier() > 0 ? pl.traderTier() : Math.max(1, pl.missionTier());
            // Format: B7SZ|an|gesamt|zombies|tor|schluessel
            String n = "B7SZ|" + meiner.an() + "|" + meiner.gesamt()
                    + "|" + meiner.zombies() + "|" + (meiner.tor() ? 1 : 0)
                    + "|" + (meiner.schluessel() ? 1 : 0);
            // Keeps the trader fields and completed missions from the original. The mission part
            // is filled with this site's step, the B7SZ status string, and the Stand's dimension
            // and target block.
            return new RadarSnapshotPayload(
                    pl.revision(), pl.traderTargetKey(), pl.traderName(), pl.traderSymbol(),
                    pl.traderTier(), pl.traderDimension(), pl.traderX(), pl.traderY(), pl.traderZ(),
                    true, "b7_safezone:" + meiner.site(), TYP, stufe,
                    meiner.schritt(), 0, 0, 0, 0,
                    "b7_safezone:" + meiner.site() + ":" + meiner.schritt(),
                    n, "OBJECTIVE", stufe,
                    meiner.dim(), meiner.ziel().m_123341_(), meiner.ziel().m_123342_(), meiner.ziel().m_123343_(),
                    pl.completedMissions());
        } catch (Throwable t) {
            fehler(t);
            return pl;
        }
    }

    /** Unterdrueckt die Statuszeile, solange das Radar unseren Stand zeigt. */
    public static void statuszeile(ServerPlayer spieler, Component komponente, boolean aktionsleiste) {
        try {
            // Both checks are needed: a player who has a Stand but is not in ANGEZEIGT, such as
            // during a non-trade mission, still gets the status line.
            if (spieler != null && STAND.containsKey(spieler.m_20148_())
                    && ANGEZEIGT.contains(spieler.m_20148_())) {
                return;
            }
        } catch (Throwable t) {
            fehler(t);
        }
        spieler.m_240418_(komponente, aktionsleiste);
    }

    static void senden(ServerPlayer spieler) {
        // The flag is set even when the send fails, so a later radarErneuern still reports the
        // pending update.
        SENDEN.add(spieler.m_20148_());
        try {
            DtcSettlements.radar().send(spieler, false);
        } catch (Throwable t) {
            fehler(t);
        }
    }

    static void fehler(Throwable t) {
        // Genau einmal melden, sonst fuellt der Takt die Konsole.
        if (!fehlerGemeldet) {
            fehlerGemeldet = true;
            LOG.warn("B7_HAENDLER Ereignis-Einblendung fehlgeschlagen (nur einmal gemeldet)", t);
        }
    }

    static Vec3 mitte(TraderSafezoneGeometry geo) {
        return geo.area().m_82399_();
    }

    /** Beim Wechsel des Servers alle Zwischenstaende verwerfen. */
    private static void frisch(MinecraftServer server) {
        // The WeakReference lets the old server be collected. A null from get after collection and
        // a different instance both count as a change and wipe every cache, while fehlerGemeldet
        // and kasseAngemeldet are kept.
        if (server == null) return;
        if (letzterServer == null || letzterServer.get() != server) {
            letzterServer = new WeakReference<>(server);
            STAND.clear();
            SENDEN.clear();
            ANGEZEIGT.clear();
            VERKABELT.clear();
            VERSUCH.clear();
            ANGEKUENDIGT.clear();
            VERTEILT.clear();
            VERTEIL_VERSUCH.clear();
            TOR_GEOEFFNET.clear();
            HOEFE.clear();
        }
    }

    /**
     * Sites whose gate was opened, was found open, or failed with an exception; torOeffnen skips
     * them.
     */
    private static final Set<UUID> TOR_GEOEFFNET = new HashSet<>();

    /**
     * Oeffnet das Bunkertor einmal, solange der Hof ungesichert ist.
     */
    static void torOeffnen(ServerLevel level, UUID site, TraderSafezoneGeometry geo,
                           TraderSafezonePhase phase) {
        // Only the UNSECURED phase opens the gate, and a site already in TOR_GEOEFFNET is never
        // tried again.
        if (phase != TraderSafezonePhase.UNSECURED) return;
        if (TOR_GEOEFFNET.contains(site)) return;
        try {
            BlockPos tor = geo.gateMaster();
            // Looks up the gate's chunk by block coordinates shifted by 4. If that gives null, it
            // returns without marking the site, so a later run tries again.
            if (level.m_7726_().m_7131_(tor.m_123341_() >> 4, tor.m_123343_() >> 4) == null) return;
            BlockEntity be = level.m_7702_(tor);
            // Only this one door entity class, matched by name, is handled. Its methods are
            // reached by reflection, so this class does not reference it at compile time.
            if (be == null
                    || !be.getClass().getName().equals("de.calsator.deko.bunker.BunkerDoorBlockEntity")) {
                return;
            }
            Class<?> cls = be.getClass();
            // Schon offen: nur merken.
            if (Boolean.TRUE.equals(cls.getMethod("isOpen").invoke(be))) {
                TOR_GEOEFFNET.add(site);
                return;
            }
            if (Boolean.TRUE.equals(cls.getMethod("moving").invoke(be))) return; // faehrt gerade, spaeter erneut versuchen
            // keyToggle is called with a null player. Only a TRUE result marks the gate as opened;
            // any other result leaves the site unmarked, so a later run tries again.
            Object getoent = cls.getMethod("keyToggle", Player.class)
                    .invoke(be, (Player) null);
            if (Boolean.TRUE.equals(getoent)) {
                TOR_GEOEFFNET.add(site);
                LOG.info("B7_HAENDLER_TOR_OFFEN site={} tor={}", site, tor.m_123344_());
            }
        } catch (Throwable t) {
            // Nach einem Fehler nicht erneut versuchen.
            TOR_GEOEFFNET.add(site);
            fehler(t);
        }
    }

    /** Hof eines Haendlers mit seiner Dimension. */
    record Hof(ResourceKey<Level> welt, AABB flaeche) {}
    /**
     * Yard box and dimension per site, filled by tick and read by imHaendlerhof.
     */
    private static final Map<UUID, Hof> HOEFE = new ConcurrentHashMap<>();

    /**
     * frisch does not reset this flag, so the listeners are registered once for the life of the
     * class.
     */
    private static boolean kasseAngemeldet;
    private static WeakReference<MinecraftServer> letzterServer;

    static boolean imHaendlerhof(Level welt, BlockPos pos) {
        for (Hof hof : HOEFE.values()) {
            // A position counts if it lies in any known yard of the same dimension.
            if (hof.welt() == welt.m_46472_()
                    && TraderSafezoneGeometry.containsCell(hof.flaeche(), pos)) {
                return true;
            }
        }
        return false;
    }

    /** Sperrt Kassen im Haendlerhof und zeigt stattdessen einen Hinweis. */
    public static void kasse(PlayerInteractEvent.RightClickBlock ev) {
        try {
            // Clicks that are already canceled are left alone.
            if (ev.isCanceled()) return;
            if (!(ev.getEntity() instanceof ServerPlayer spieler)) return;
            BlockPos pos = ev.getPos();
            String block = BuiltInRegistries.f_256975_.m_7981_(ev.getLevel().m_8055_(pos).m_60734_()).m_135815_();
            // Matches on the registry path alone, so either spelling is blocked whatever the
            // namespace.
            if (!block.equals("cashregister") && !block.equals("cash_register")) return;
            if (!imHaendlerhof(ev.getLevel(), pos)) return;

            // Canceling with FAIL stops the block's own use action, and the hint goes to the
            // action bar instead.
            ev.setCanceled(true);
            ev.setCancellationResult(InteractionResult.FAIL);
            spieler.m_240418_(Component.m_237115_("message.b7_settlements.trader_register"), true);
        } catch (Throwable t) {
            fehler(t);
        }
    }

    /** Schenkt beim ersten Oeffnen des Haendlermenues einmalig eine Schaufel. */
    public static void geschenk(PlayerContainerEvent.Open ev) {
        try {
            if (!(ev.getEntity() instanceof ServerPlayer spieler)) return;
            if (!(ev.getContainer() instanceof TraderMenu)) return;
            // The flag lives in a PlayerPersisted sub-tag of the persistent data. The sub-tag is
            // put back explicitly so that a newly created one is stored.
            CompoundTag daten = spieler.getPersistentData();
            CompoundTag gespeichert = daten.m_128469_("PlayerPersisted");
            if (B7Alt.getBooleanOr(gespeichert, "b7_haendler_schaufel", false)) return;
            // The flag is set before the shovel is handed out, so an error while giving it still
            // counts as given.
            gespeichert.m_128379_("b7_haendler_schaufel", true);
            daten.m_128365_("PlayerPersisted", gespeichert);
            spieler.m_150109_().m_150079_(new ItemStack(Items.f_42426_));
            spieler.m_213846_(Component.m_237115_("message.b7_settlements.trader_gift_shovel"));
            LOG.info("B7_HAENDLER_GESCHENK spieler={} schaufel", spieler.m_6302_());
        } catch (Throwable t) {
            fehler(t);
        }
    }

    public static boolean imHof(AABB yard, Vec3 pos) {
        // A null yard or position is never inside.
        if (yard == null || pos == null) return false;
        // Zu schmale Flaechen haben keinen Rand: dann zaehlt die ganze Box.
        if (yard.f_82291_ - yard.f_82288_ <= 2.0 || yard.f_82293_ - yard.f_82290_ <= 2.0) return yard.m_82390_(pos);
        // Height counts from the bottom edge inclusive up to the top edge exclusive.
        boolean hoehe = pos.f_82480_ >= yard.f_82289_ && pos.f_82480_ < yard.f_82292_;
        // Der aeussere Blockring zaehlt nicht zum Hof.
        boolean nichtDerRand = (pos.f_82479_ >= yard.f_82288_ + 1.0 && pos.f_82479_ < yard.f_82291_ - 1.0)
                && (pos.f_82481_ >= yard.f_82290_ + 1.0 && pos.f_82481_ < yard.f_82293_ - 1.0);
        return nichtDerRand && hoehe;
    }

    /** Vergibt fuer Verkaeufe ausserhalb des Kreativmodus EP in Hoehe des Erloeses. */
    public static TraderTransactionService.TransactionResult verkauft(TraderTransactionService.TransactionResult r, Player spieler) {
        try {
            // Only successful sales with positive money earn XP, and r is returned unchanged on
            // every path.
            if (r == null || !r.success() || r.money() <= 0) return r;
            if (!(spieler instanceof ServerPlayer sp) || sp.m_7500_()) return r;
            UUID id = sp.m_20148_();
            // The snapshot provides the revision for the award request, and without a snapshot no
            // XP is given. Each award uses a new random UUID and asks for XP equal to the sale
            // money; for example, 25 money asks for 25 XP.
            CharacterProgressionApi.Snapshot frisch = CharacterProgressionApi.snapshot(id).orElse(null);
            if (frisch == null) return r;
            var ep = CharacterProgressionApi.award(id, new CharacterProgressionApi.AwardRequest(
                    CharacterProgressionApi.AwardSource.CHALLENGE_CLAIMED, UUID.randomUUID(),
                    r.money(), frisch.revision()));
            // The message appears only when XP was accepted, but the log line records money and XP
            // even when none was.
            if (ep.acceptedXp() > 0L) {
                sp.m_240418_(Component.m_237110_(
                        "message.b7_settlements.sale_xp", ep.acceptedXp()), true);
            }
            LOG.info("B7_HAENDLER_VERKAUF spieler={} dollar={} ep={} code={}",
                    sp.m_36316_().getName(), r.money(), ep.acceptedXp(), ep.code());
        } catch (Throwable t) {
            fehler(t);
        }
        return r;
    }

}
