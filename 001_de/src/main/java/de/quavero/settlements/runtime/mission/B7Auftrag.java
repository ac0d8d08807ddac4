/*
 * Picks trader mission rewards, converts tick counts to the configured day length, and adds guards
 * and helpers around active missions. The helpers cover reward-receipt release and locking,
 * message echoing, rally-point hints and sign targeting, buried-supply search rings, wilderness
 * loot contexts and area-boundary checks. Reward choice runs belohnungen → kategorie filter →
 * guete/wert scoring → rang tie-break → one-per-item pass → fill pass → book-chest swap. Almost
 * every public helper catches RuntimeException and LinkageError and falls back to its input or a
 * neutral result, so a failing dependency never breaks the calling server path. Shared static
 * state is limited to the hint throttle map and two lazy caches (the external clock handle and the
 * book-chest entry).
 */
package de.quavero.settlements.runtime.mission;

import b7port.b7_world.B7Alt;

import de.ixvenia.dtccore.B7CoreRegeln;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderCategory;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Static-only utility; the private constructor keeps it from being instantiated.
 */
public final class B7Auftrag {
    /**
     * Translation keys whose action-bar messages melde also repeats in red in chat; keys not
     * listed here appear only once.
     */
    private static final Set<String> WICHTIG = Set.of(
            "message.b7_settlements.mission_left_property",
            "message.b7_settlements.property_reset_failed",
            "message.b7_settlements.mission_start_failed",
            "message.b7_settlements.generator_deadline_failed",
            "message.b7_settlements.generator_destroyed",
            "message.b7_settlements.generator_target_missing");
    /**
     * Adapter used by belegFrei to abort the reward receipt of a mission; the other methods take
     * their adapter as a parameter instead.
     */
    private static final MissionRewardOwnerAdapter BELEGE =
            new MissionRewardOwnerAdapter();

    private static final org.slf4j.Logger LOG =
            com.mojang.logging.LogUtils.getLogger();

    /** Letzter Server-Tick, an dem ein Spieler den Sammelpunkt-Hinweis bekam. */
    private static final Map<UUID, Integer> HINWEIS = new HashMap<>();

    /**
     * Registry id checked by buecherkiste; while no item with this id is registered, no book-chest
     * reward is offered.
     */
    private static final String BUECHERKISTE = "b7_loot:buecherkiste";

    /**
     * gebiet does not read this constant: its inside threshold 36 is this value squared, written
     * as a literal.
     */
    static final int GEBIETSRAND = 6;

    private B7Auftrag() { }

    /**
     * Logs only when the abort succeeded; null arguments, a false result and thrown errors all end
     * silently.
     */
    static void belegFrei(net.minecraft.server.level.ServerPlayer spieler,
            TraderMissionSavedData.ActiveMission aktiv) {
        try {
            if (spieler == null || aktiv == null || !BELEGE.abort(spieler, aktiv)) {
                return;
            }
            LOG.info("B7_AUFTRAG_BELEG_FREI spieler={} auftrag={} art={}",
                    spieler.m_36316_().getName(), aktiv.missionUuid(), aktiv.type());
        } catch (RuntimeException | LinkageError ignoriert) {
            // Ein gescheitertes Freigeben bleibt folgenlos.
        }
    }

    /** Gibt den Beleg eines abgebrochenen Vorgaengerauftrags frei und nimmt den neuen an. */
    static boolean annehmen(MissionRewardOwnerAdapter belege,
            net.minecraft.server.level.ServerPlayer spieler,
            TraderMissionSavedData.ActiveMission neu,
            TraderMissionSavedData.ActiveMission alt) {
        // Only a predecessor in phase ABANDONED has its receipt released; any other old mission
        // keeps its receipt.
        if (alt != null && alt.phase() == TraderMissionSavedData.Phase.ABANDONED) {
            belegFrei(spieler, alt);
        }
        // The result of accepting the new mission is returned unchanged, even when releasing the
        // old receipt failed quietly.
        return belege.accept(spieler, neu);
    }

    static void annahmeZurueck(MissionRewardOwnerAdapter belege,
            net.minecraft.server.level.ServerPlayer spieler,
            java.util.UUID alterAuftrag, TraderMissionSavedData.ActiveMission neu) {
        // Stays false when abort throws, so a thrown error is treated like a refused abort.
        boolean storniert = false;
        try { storniert = belege.abort(spieler, neu); }
        catch (RuntimeException | LinkageError moeglicherServertick) { }
        // When the new mission's receipt cannot be reversed, the previous mission id is locked
        // instead, so the warning below is logged in both outcomes.
        if (!storniert) {
            // Beleg liess sich nicht stornieren: Auftrag sperren.
            belege.lock(spieler, alterAuftrag);
        }
        LOG.warn("B7_AUFTRAG_ANNAHME_GESCHEITERT auftrag={} art={} beleg_storniert={}",
                alterAuftrag, neu == null ? "?" : neu.type(), storniert);
    }

    /** Sendet die Meldung; wichtige Aktionsleisten-Meldungen erscheinen zusaetzlich rot im Chat. */
    public static void melde(ServerPlayer spieler, Component meldung, boolean leiste) {
        // The message is always sent first; the red chat echo is an extra second message.
        spieler.m_240418_(meldung, leiste);
        try {
            // The echo applies only to action-bar messages whose content is translatable with a
            // key from WICHTIG; literal text is never echoed.
            if (leiste && meldung.m_214077_() instanceof TranslatableContents inhalt
                    && WICHTIG.contains(inhalt.m_237508_())) {
                spieler.m_240418_(meldung.m_6881_().m_130940_(ChatFormatting.RED), false);
            }
        } catch (RuntimeException | LinkageError ignoriert) {
        }
    }

    /** Zeigt nahe am Sammelpunkt hoechstens alle 10 Ticks den Hinweis zur Suchtaste. */
    public static void sammelpunktHinweis(ServerPlayer spieler,
            TraderMissionSavedData.ActiveMission auftrag) {
        try {
            if (spieler == null || auftrag == null) return;
            // Uses the server tick counter, which is shared by all players, as the throttle clock.
            int tick = spieler.m_284548_().m_7654_().m_129921_();
            Integer zuletzt = HINWEIS.get(spieler.m_20148_());
            // Throttled while the last hint is fewer than 10 ticks old: last 100 and now 105 means
            // skip, now 110 sends again. The tick >= zuletzt test lets the hint through if the
            // counter is lower than the stored value.
            if (zuletzt != null && tick >= zuletzt && tick - zuletzt < 10) return;
            if (!auftrag.targetDimension().equals(spieler.m_284548_()
                    .m_46472_().m_135782_().toString())) {
                return;
            }
            // Adding 0.5 measures from the centre of the target block column; the height
            // difference is taken from the block's base.
            double dx = spieler.m_20185_() - (auftrag.targetX() + 0.5);
            double dy = spieler.m_20186_() - auftrag.targetY();
            double dz = spieler.m_20189_() - (auftrag.targetZ() + 0.5);
            // 16.0 is 4 squared, so the hint needs a horizontal distance of at most 4 blocks and
            // at most 3 blocks of height difference.
            if (dx * dx + dz * dz <= 16.0 && Math.abs(dy) <= 3.0) {
                // The tick is stored only when a hint is actually sent; the map keeps one entry
                // per player that ever got one.
                HINWEIS.put(spieler.m_20148_(), tick);
                spieler.m_240418_(Component.m_237110_("message.b7_settlements.rally_hint",
                        Component.m_237117_("key.b7_settlements.search_loot")), true);
            }
        } catch (RuntimeException | LinkageError ignoriert) {
        }
    }

    /** Erlaubt "restore_power" an haendlerlosen, raeumbaren Orten mit Generatorposition. */
    public static boolean faehigkeit(boolean erlaubt, PoiRecord ort, String art) {
        // Only widens permission: an already allowed capability is returned as true, and other
        // capability names pass through unchanged.
        if (!erlaubt && ort != null && "restore_power".equals(art)) {
            try {
                // All three must hold: no trader anchor, "clear" supported, and a generator
                // position resolvable.
                return ort.traderAnchor() == null && ort.supportsCapability("clear")
                        && TraderMissionBoardService.generatorPosition(ort) != null;
            } catch (RuntimeException | LinkageError weltGrenze) {
                return false;
            }
        }
        return erlaubt;
    }

    public static boolean generatorKennung(String kennung) {
        if (kennung == null) return false;
        // Drops the namespace before the colon; with no colon, indexOf gives -1, so the whole id
        // is kept. Example: "mod:big_generator" becomes "big_generator" and matches.
        String pfad = kennung.substring(kennung.indexOf(':') + 1);
        return pfad.contains("generator") || pfad.contains("fadianji");
    }

    public static boolean generatorBlock(BlockState zustand) {
        // Null counts as not a generator block; otherwise the state must fail both state checks.
        return zustand != null && !zustand.m_60795_() && !zustand.m_247087_();
    }

    /** Haendlername ohne angehaengte Stufe " [T...]". */
    public static String haendlerName(BiomeProgressionDefinition.MarkerDefinition marke) {
        String name = marke.name();
        // Example: "Bob [T3]" gives index 3 and ends with "]", so "Bob" is returned. A name
        // starting with " [T" gives index 0 and is kept whole; a null name is returned as null.
        int stufe = name == null ? -1 : name.lastIndexOf(" [T");
        return stufe > 0 && name.endsWith("]") ? name.substring(0, stufe) : name;
    }

    static boolean schildZeigen(RallySignMissionService dienst,
            ServerLevel welt, UUID autor, UUID auftrag, BlockState steht) {
        // The service decides first; the anchor check below runs only when it declines.
        if (dienst.show(welt, autor, auftrag, steht)) return true;
        try {
            WorldRallyAnchor anker = DtcSettlementsApi.get(welt.m_7654_())
                    .getRallyAnchor(autor).orElse(null);
            // Fallback: true when the author's rally anchor lies in this level's dimension and the
            // level check on its block position returns false.
            return anker != null && anker.position().dimension()
                            .equals(welt.m_46472_().m_135782_().toString())
                    && !welt.m_46805_(anker.position().blockPos());
        } catch (RuntimeException | LinkageError eigeneGrenze) {
            return false;
        }
    }

    public static long uhr(ServerLevel welt) {
        // Level time is the default result whenever the external rule is missing or fails.
        long zeit = welt.m_46468_();
        try {
            if (!linearGesucht) {
                // The flag is set before the lookup, so a missing class or method is looked up
                // only once; later calls find linear still null and return the level time.
                linearGesucht = true;
                linear = MethodHandles.publicLookup().findStatic(Class.forName(
                        "de.ixvenia.dtczombie.config.B7Weltregeln"), "linear",
                        MethodType.methodType(long.class, long.class));
            }
            // invokeExact needs the exact long(long) signature, which is why the argument and the
            // cast are both long.
            return linear == null ? zeit : (long) linear.invokeExact(zeit);
        } catch (Throwable ignoriert) {
            // Fremde Weltregel bleibt optional; der Vanilla-Lauf genuegt als Fallback.
            return zeit;
        }
    }

    /**
     * Lazily resolved handle to the external linear time rule; it stays null if resolution failed.
     */
    private static MethodHandle linear;
    private static boolean linearGesucht;

    /**
     * Cached book-chest entry; it is filled only once the item is registered.
     */
    private static TraderCatalogEntry buecherkisteEintrag;

    public static boolean kategorie(
            MissionRewardService.MissionType art, TraderCategory kategorie) {
        // The switch has no default branch, so a new MissionType constant will not compile until
        // it gets a case here. MEDICINE is allowed for every type except the two supply-fetch
        // types and FETCH_TOOLS.
        return switch (art) {
            case CLEAR -> kategorie == TraderCategory.WEAPON
                    || kategorie == TraderCategory.ARMOR
                    || kategorie == TraderCategory.MEDICINE;
            case CLEAR_AND_FETCH -> kategorie == TraderCategory.TOOL
                    || kategorie == TraderCategory.WEAPON
                    || kategorie == TraderCategory.ARMOR
                    || kategorie == TraderCategory.MEDICINE;
            case GENERATOR_AND_CLEAR -> kategorie == TraderCategory.TOOL
                    || kategorie == TraderCategory.WEAPON
                    || kategorie == TraderCategory.ARMOR
                    || kategorie == TraderCategory.MEDICINE;
            case OPEN_TRADE_ROUTE -> kategorie == TraderCategory.FOOD
                    || kategorie == TraderCategory.DRINK
                    || kategorie == TraderCategory.MEDICINE
                    || kategorie == TraderCategory.TOOL;
            case FETCH_SUPPLIES, BURIED_SUPPLIES ->
                    kategorie == TraderCategory.FOOD
                            || kategorie == TraderCategory.DRINK;
            case FETCH_MEDICAL -> kategorie == TraderCategory.MEDICINE
                    || kategorie == TraderCategory.FOOD;
            case FETCH_TOOLS -> kategorie == TraderCategory.TOOL;
        };
    }

    /** Fuenf Belohnungen, sortiert nach Guete und einem deterministischen SHA-256-Rang;
     *  zuerst je Ware eine, dann aufgefuellt. Platz fuenf wird ausser bei
     *  Handelsrouten durch die Buecherkiste ersetzt, falls registriert. */
    public static List<TraderCatalogEntry> belohnungen(
            TraderCatalog.Snapshot katalog,
            long profilSeed, String profilName, MissionRewardService.MissionType art,
            int traderTier) {
        // Rejects tiers outside 1..6, matching the six price bands in wert.
        if (traderTier < 1 || traderTier > 6) {
            throw new IllegalArgumentException("mission tier must be 1..6");
        }
        record Wahl(TraderCatalogEntry eintrag, int guete, long rang) { }
        // Keeps active, non-guaranteed entries whose tier range contains traderTier and whose
        // category fits the mission type. It then sorts by ascending guete (lower is better), then
        // by the hash rank, then by item id, so equal inputs always give the same order.
        List<TraderCatalogEntry> rangliste = katalog.entriesById().values().stream()
                .filter(TraderCatalogEntry::active)
                .filter(eintrag -> eintrag.minTraderTier() <= traderTier
                        && traderTier <= eintrag.maxTraderTier())
                .filter(eintrag -> !eintrag.guaranteed())
                .filter(eintrag -> kategorie(art, eintrag.parsedCategory()))
                .map(eintrag -> new Wahl(eintrag, guete(art, eintrag, traderTier),
                        rang(profilSeed, profilName, art.name(), traderTier,
                                eintrag.item())))
                .sorted(Comparator.comparingInt(Wahl::guete)
                        .thenComparingLong(Wahl::rang)
                        .thenComparing(wahl -> wahl.eintrag().item()))
                .map(Wahl::eintrag).toList();
        // Fewer than five candidates throws, because the fixed five-slot result and set(4) below
        // need five entries.
        if (rangliste.size() < 5) throw new IllegalStateException(
                "fewer than five valid mission reward choices");
        List<TraderCatalogEntry> gewaehlt = new ArrayList<>(5);
        Set<Object> familien = new HashSet<>();
        // First pass: in rank order, takes at most one entry per item family from ware, so two
        // entries naming the same item cannot both get in here.
        for (TraderCatalogEntry kandidat : rangliste) {
            if (gewaehlt.size() < 5
                    && familien.add(ware(kandidat))) {
                gewaehlt.add(kandidat);
            }
        }
        // Second pass fills any remaining slots in rank order with entries not yet taken; contains
        // uses entry equality.
        for (TraderCatalogEntry kandidat : rangliste) {
            if (gewaehlt.size() < 5 && !gewaehlt.contains(kandidat)) {
                gewaehlt.add(kandidat);
            }
        }
        TraderCatalogEntry buecher = buecherkiste();
        // Slot index 4, the lowest-ranked pick, is replaced by the book chest for every type
        // except OPEN_TRADE_ROUTE, but only when the item is registered.
        if (buecher != null && art != MissionRewardService.MissionType.OPEN_TRADE_ROUTE) {
            gewaehlt.set(4, buecher);
        }
        // Returns an unmodifiable list.
        return List.copyOf(gewaehlt);
    }

    /**
     * Family key for the first reward pass: the registry object when the item id parses and
     * resolves, otherwise the raw id string.
     */
    static Object ware(TraderCatalogEntry eintrag) {
        try {
            // The parse returns null for an invalid id, so both the null check and the catch lead
            // to the raw-id fallback.
            ResourceLocation schlüssel = ResourceLocation.m_135820_(eintrag.item());
            if (schlüssel != null) {
                var ware = BuiltInRegistries.f_257033_.m_6612_(schlüssel);
                if (ware.isPresent()) return ware.get();
            }
        } catch (RuntimeException ignoriert) {
            // Ohne Registry-Treffer zaehlt die rohe Item-Kennung.
        }
        return eintrag.item();
    }

    static TraderCatalogEntry buecherkiste() {
        // Reads the cache once into a local, then builds and stores the entry only on the first
        // call that finds the item registered.
        TraderCatalogEntry eintrag = buecherkisteEintrag;
        if (eintrag == null) {
            ResourceLocation schlüssel = ResourceLocation.m_135820_(BUECHERKISTE);
            // If the item is not registered, null is returned and nothing is cached, so later
            // calls check the registry again.
            if (schlüssel == null || BuiltInRegistries.f_257033_.m_6612_(schlüssel)
                    .isEmpty()) return null;
            eintrag = new TraderCatalogEntry(BUECHERKISTE, "b7_loot", "Buecherkiste",
                    "tool", 1, 6, 1, 60, 0.0, 1, 1, false, false, "common",
                    List.of(), Map.of(), true, Map.of());
            buecherkisteEintrag = eintrag;
        }
        return eintrag;
    }

    static int guete(MissionRewardService.MissionType art,
            TraderCatalogEntry eintrag, int tier) {
        TraderCategory kategorie = eintrag.parsedCategory();
        // Tool, weapon and armour are scored by their value band against the tier. Example at tier
        // 4: wert 3 gives 0, wert 1 gives 2, wert 5 gives 9, and wert 0 (price below 15) gives 8.
        // The best items sit one band below the tier.
        if (kategorie == TraderCategory.TOOL || kategorie == TraderCategory.WEAPON
                || kategorie == TraderCategory.ARMOR) {
            int wert = wert(eintrag);
            return wert == 0 ? 8 : (wert > tier ? 9 : Math.max(0, tier - wert - 1));
        }
        // Medical fetches rank medicine ahead of everything else in the medicine and food
        // categories.
        if (art == MissionRewardService.MissionType.FETCH_MEDICAL) {
            return kategorie == TraderCategory.MEDICINE ? 0 : 1;
        }
        boolean kampf = art == MissionRewardService.MissionType.CLEAR
                || art == MissionRewardService.MissionType.CLEAR_AND_FETCH
                || art == MissionRewardService.MissionType.GENERATOR_AND_CLEAR;
        // In combat missions from tier 3, items cheaper than 15 drop to score 1 behind pricier
        // ones; otherwise every non-equipment entry scores 0.
        return kampf && tier >= 3 && eintrag.buyBasePrice() < 15 ? 1 : 0;
    }

    static int wert(TraderCatalogEntry eintrag) {
        int preis = eintrag.buyBasePrice();
        // Price below 15 returns 0, which guete treats as a separate low-value case.
        if (preis < 15) return 0;
        // Price bands: 15..60 gives 1, up to 110 gives 2, up to 200 gives 3, up to 340 gives 4, up
        // to 460 gives 5, and above that 6.
        int preisstufe = preis <= 60 ? 1 : preis <= 110 ? 2 : preis <= 200 ? 3
                : preis <= 340 ? 4 : preis <= 460 ? 5 : 6;
        // Null or unknown rarity counts as 1; matching ignores case.
        int seltenheit = switch (eintrag.rarity() == null ? ""
                : eintrag.rarity().toLowerCase(Locale.ROOT)) {
            case "uncommon" -> 2;
            case "rare" -> 3;
            case "epic", "legendary" -> 4;
            default -> 1;
        };
        // The highest of price band, rarity and minimum tier (at least 1) wins. Example: price 150
        // gives 3, "epic" gives 4, minimum tier 2, so the result is 4.
        return Math.max(Math.max(preisstufe, seltenheit), Math.max(1, eintrag.minTraderTier()));
    }

    public static long tagTakte() {
        try {
            net.minecraft.server.MinecraftServer server =
                    net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            // Without a running server the standard day of 72000 ticks applies.
            if (server == null) return 72000L;
            // Taglaenge in Minuten aus den DTC-Regeln, gueltig nur von 10 bis 120.
            int minuten = B7CoreRegeln.wert(server, "dayMinutes", 60);
            // Minutes become ticks at 1200 per minute; 30 minutes gives 36000. Values outside
            // 10..120 fall back to 72000.
            return minuten >= 10
                    && minuten <= 120
                    ? minuten * 1200L
                    : 72000L;
        } catch (RuntimeException | LinkageError fremdserverGrenze) {
            // Ohne DTC gilt der Standardtag.
            return 72000L;
        }
    }

    /** Rechnet Takte auf die eingestellte Taglaenge um (Standardtag: 72000 Takte). */
    public static long inSpieltagen(long vergangenTicks) {
        long takte = tagTakte();
        // Multiplies before dividing to keep precision. Example: a 36000-tick day turns 7200 ticks
        // into 3600; the standard day skips the arithmetic.
        return takte == 72000L
                ? vergangenTicks
                : vergangenTicks * takte / 72000L;
    }

    /** Lage des Spielers zum Auftragsgebiet: innen bis GEBIETSRAND Bloecke Abstand, weit ab 16. */
    public static MissionBoundaryTracker.AreaState gebiet(String dimension, BlockBox raum,
            String spielerDimension, BlockPos pos) {
        // Any other dimension counts as far outside, whatever the coordinates.
        if (!dimension.equals(spielerDimension)) {
            return MissionBoundaryTracker.AreaState.FAR_OUTSIDE;
        }
        long abstandQuadrat = raum.horizontalDistanceSquared(pos);
        // Squared horizontal distance: 36 means within 6 blocks, 256 means 16 or more. A distance
        // of 10 gives 100, which is NEAR_OUTSIDE.
        if (abstandQuadrat <= 36L) return MissionBoundaryTracker.AreaState.INSIDE;
        return abstandQuadrat >= 256L ? MissionBoundaryTracker.AreaState.FAR_OUTSIDE
                : MissionBoundaryTracker.AreaState.NEAR_OUTSIDE;
    }

    /** Zeichnet dem Spieler den Suchring einer vergrabenen Lieferung aus Partikeln. */
    public static void ring(ServerPlayer spieler, TraderMissionSavedData.ActiveMission auftrag) {
        try {
            // Draws only for a live player, not blocked by the m_5833_ check, and only for an
            // unfinished BURIED_SUPPLIES mission in phase OBJECTIVE_ACTIVE.
            if (spieler == null || auftrag == null || !spieler.m_6084_() || spieler.m_5833_()
                    || auftrag.fetchDone()
                    || auftrag.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                    || !"BURIED_SUPPLIES".equals(auftrag.type())) {
                return;
            }
            ServerLevel welt = spieler.m_284548_();
            if (!auftrag.targetDimension().equals(welt.m_46472_().m_135782_().toString())) return;
            TraderMissionSavedData mappe = TraderMissionSavedData.get(welt.m_7654_());
            BuriedMissionRun lauf = mappe.buriedSearch(auftrag.missionUuid());
            // Without a stored search run there is no ring to draw.
            if (lauf == null) return;
            BuriedSupplySearch.Ring ring = lauf.ring();
            // The ring is drawn only when the player is within 48 blocks horizontally of its
            // centre.
            if (Math.hypot(spieler.m_20185_() - ring.centerX(), spieler.m_20189_() - ring.centerZ()) > 48.0D) {
                return;
            }
            // About 2.5 points per block of circumference, with at least 32. Example: radius 10
            // gives ceil(157.08) = 158 points.
            int zuege = Math.max(32, (int) Math.ceil(2.0D * Math.PI * ring.radius() * 2.5D));
            for (int schritt = 0; schritt < zuege; schritt++) {
                double winkel = 2.0D * Math.PI * schritt / zuege;
                double x = ring.centerX() + Math.cos(winkel) * ring.radius();
                double z = ring.centerZ() + Math.sin(winkel) * ring.radius();
                // Flooring before the >> 4 shift gives the right chunk coordinate for negative
                // positions too; points whose chunk fails the level check are skipped.
                int cx = (int) Math.floor(x);
                int cz = (int) Math.floor(z);
                if (!welt.m_7232_(cx >> 4, cz >> 4)) continue;
                // Points sit just above the heightmap surface, so the ring follows the terrain.
                double y = welt.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        cx, cz) + 0.15D;
                B7Alt.sendParticles(welt, spieler, SUCHKREIS, true, true,
                        x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
                // Every point gets a base dust particle; even steps add a second dust 0.7 higher,
                // odd steps a different particle at 0.35.
                if ((schritt & 1) == 0) {
                    B7Alt.sendParticles(welt, spieler, SUCHKREIS, true, true,
                            x, y + 0.7, z, 1, 0.0, 0.0, 0.0, 0.0);
                } else {
                    B7Alt.sendParticles(welt, spieler, ParticleTypes.f_175828_, true, true,
                            x, y + 0.35, z, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        } catch (RuntimeException | LinkageError ignoriert) {
            // Ein optisches Suchsignal darf den Serverpfad nicht stoeren.
        }
    }

    /** Im Kreativmodus wird der Rechtsklick abgefangen und mit einer Meldung verweigert. */
    public static boolean kreativSperre(PlayerInteractEvent.RightClickBlock ereignis,
            ServerPlayer spieler) {
        try {
            // Returns false and leaves the event alone unless the player has the ability flag
            // checked here.
            if (spieler == null || !spieler.m_150110_().f_35937_) return false;
            if (ereignis != null) {
                // The event is cancelled with result SUCCESS, so the click counts as handled and
                // the block's normal interaction does not run.
                ereignis.setCanceled(true);
                ereignis.setCancellationResult(InteractionResult.SUCCESS);
            }
            spieler.m_213846_(Component.m_237115_(
                    "message.b7_settlements.buried_creative"));
            // True tells the caller the click was refused; the refusal message is sent even when
            // there is no event to cancel.
            return true;
        } catch (RuntimeException | LinkageError ignoriert) {
            return false;
        }
    }

    /**
     * Dust colour and size for the search ring; the size 1.8 enlarges the particles.
     */
    private static final DustParticleOptions SUCHKREIS = new DustParticleOptions(
            B7Alt.farbe(0xFFD21E), 1.8F);

    /** Versiegelt einen Wildnis-Fundort fuer den Auftrag, falls noch kein Kontext besteht. */
    private static final String WILDNIS_ORT = "b7_settlements:wilderness_buried_site";
    /**
     * Only missions whose POI name equals WILDNIS_ORT are handled; all others return at once.
     */
    public static void wildnisSiegel(ServerPlayer spieler,
            TraderMissionSavedData.ActiveMission auftrag) {
        try {
            if (spieler == null || auftrag == null
                    || !WILDNIS_ORT.equals(auftrag.poiName())) return;
            LootNodeSavedData daten = LootNodeSavedData.get(
                    spieler.m_284548_().m_7654_());
            // An existing context is left untouched, so repeated calls do not start a second one.
            if (daten.missionContext(auftrag.poiUuid()).isPresent()) return;
            // Sealing runs only if beginning succeeded, and the log line appears only when both
            // succeed; the two zero values are passed through unchanged.
            if (daten.beginMissionContext(auftrag.poiUuid(), auftrag.missionUuid(),
                    auftrag.type(), auftrag.tier(), 0L, 0L)
                    && daten.sealMissionContext(auftrag.poiUuid(), auftrag.missionUuid())) {
                LOG.info("B7_WILDNIS_SIEGEL auftrag={} ort={} spieler={}",
                        auftrag.missionUuid(), auftrag.poiUuid(),
                        spieler.m_36316_().getName());
            }
        } catch (RuntimeException | LinkageError stoerung) {
            LOG.warn("B7_WILDNIS_SIEGEL fehlgeschlagen: {}", stoerung.toString());
        }
    }

    /** Beendet nach Abschluss den Auftragskontext eines Wildnis-Fundorts und gibt ihn frei. */
    public static boolean wildnisFertig(boolean fertig, ServerPlayer spieler,
            TraderMissionSavedData.ActiveMission auftrag) {
        // The context is ended only when the mission is finished and belongs to a wilderness site.
        try {
            if (fertig && spieler != null && auftrag != null
                    && WILDNIS_ORT.equals(auftrag.poiName())) {
                LootNodeSavedData.get(spieler.m_284548_().m_7654_())
                        .endMissionContext(auftrag.poiUuid(), auftrag.missionUuid());
                LOG.info("B7_WILDNIS_FERTIG auftrag={} ort={}",
                        auftrag.missionUuid(), auftrag.poiUuid());
            }
        } catch (RuntimeException | LinkageError ignoriert) {
            // Das Ergebnis bleibt unveraendert.
        }
        // The incoming flag is always returned as given, even if ending the context threw.
        return fertig;
    }

    /** Lenkt den Blick auf das nahe Sammelpunkt-Schild um, solange kein interaktiver
     *  Block davor getroffen wurde. */
    public static BlockHitResult schildStrahl(BlockHitResult getroffen,
            ServerPlayer spieler) {
        try {
            if (spieler == null) return getroffen;
            // Redirects only for a mission in phase TRAVEL_TO_RALLY in the player's current
            // dimension; otherwise the original hit is kept.
            TraderMissionSavedData.ActiveMission auftrag = TraderMissionSavedData.get(
                    spieler.m_284548_().m_7654_()).active(spieler.m_20148_());
            if (auftrag == null
                    || auftrag.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                    || !auftrag.targetDimension().equals(spieler.m_284548_()
                            .m_46472_().m_135782_().toString())) {
                return getroffen;
            }
            BlockPos ziel = new BlockPos(auftrag.targetX(), auftrag.targetY(),
                    auftrag.targetZ());
            // Already aiming at the sign block, so nothing changes.
            if (getroffen != null && getroffen.m_82425_().equals(ziel)) return getroffen;

            ServerLevel welt = spieler.m_284548_();
            // The target position must pass the level check and still hold a rally sign block.
            if (!welt.m_46749_(ziel)
                    || !welt.m_8055_(ziel).m_60713_(RuntimeBlocks.RALLY_SIGN.get())) {
                return getroffen;
            }
            Vec3 mitte = Vec3.m_82512_(ziel);
            Vec3 weg = mitte.m_82546_(spieler.m_146892_());
            // m_82556_ is compared against 16, the squared eye distance, so the sign must be
            // within 4 blocks and pass the interaction reach check.
            if (weg.m_82556_() > 16.0D
                    || !B7Alt.canInteractWithBlock(spieler, ziel, 0.25D)) {
                return getroffen;
            }
            // The small-length guard avoids normalizing a zero vector. A dot product under 0.3
            // means the sign is more than about 72 degrees off the view direction.
            if (weg.m_82556_() > 0.0001D
                    && weg.m_82541_().m_82526_(spieler.m_20154_()) < 0.3D) {
                return getroffen;
            }

            if (getroffen != null) {
                BlockPos vor = getroffen.m_82425_();
                BlockState davor = welt.m_8055_(vor);
                // A hit on a block that has a block entity, a menu, certain tagged blocks or the
                // specific block below keeps priority over the sign.
                if (davor.m_155947_() || davor.m_60750_(welt, vor) != null
                        || davor.m_204336_(BlockTags.f_13103_)
                        || davor.m_204336_(BlockTags.f_13036_)
                        || davor.m_204336_(BlockTags.f_13093_)
                        || davor.m_204336_(BlockTags.f_13055_)
                        || davor.m_60713_(Blocks.f_50164_)) {
                    return getroffen;
                }
            }
            // Synthetic hit at the sign's centre, facing UP, not marked as inside the block.
            return new BlockHitResult(mitte, Direction.UP, ziel, false);
        } catch (RuntimeException | LinkageError weltGrenze) {
            return getroffen;
        }
    }

    /** Sichtbar, solange hoechstens ein waagrechter Nachbar im selben Chunk eine
     *  Kollisionsform hat. */
    public static boolean schildSichtbar(boolean erkannt, ServerLevel welt,
            LevelChunk chunk, BlockPos pos) {
        try {
            if (!erkannt || chunk == null || pos == null) return erkannt;
            int sichtseiten = 0;
            for (Direction richtung : Direction.Plane.HORIZONTAL) {
                BlockPos nebenan = pos.m_121945_(richtung);
                // Neighbours in another chunk are skipped, so they never count as blocking.
                if ((nebenan.m_123341_() >> 4) != chunk.m_7697_().f_45578_
                        || (nebenan.m_123343_() >> 4) != chunk.m_7697_().f_45579_) {
                    continue;
                }
                BlockState block = chunk.m_8055_(nebenan);
                // Counts neighbours with a non-empty collision shape. Example: walls on two sides
                // give 2, so the sign is not visible.
                if (!block.m_60812_(chunk, nebenan).m_83281_()) sichtseiten++;
            }
            return sichtseiten <= 1;
        } catch (RuntimeException | LinkageError weltGrenze) {
            return erkannt;
        }
    }

    /** Zaehlt auch den Block ueber der Position als Betreten des Auftragsbereichs. */
    public static boolean raumBetreten(boolean innen, BlockBox raum, BlockPos spieler) {
        try {
            // Counts as entering when the caller already says inside or when the block above the
            // position is in the box; null inputs keep the caller's value.
            return innen || (raum != null && spieler != null && raum.contains(spieler.m_7494_()));
        } catch (RuntimeException | LinkageError weltGrenze) {
            return innen;
        }
    }

    /** Deterministischer, nicht negativer Rang aus dem SHA-256 der Teile. */
    private static long rang(Object... teile) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < teile.length; i++) {
                // Byte 31 separates the parts, so ("ab","c") and ("a","bc") hash differently; a
                // null part is hashed as "null".
                if (i > 0) digest.update((byte) 31);
                digest.update(String.valueOf(teile[i])
                        .getBytes(StandardCharsets.UTF_8));
            }
            // The first 8 bytes of the digest are read big-endian, and the sign bit is masked off
            // so the rank is never negative.
            return ByteBuffer.wrap(digest.digest(), 0, 8).getLong()
                    & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
