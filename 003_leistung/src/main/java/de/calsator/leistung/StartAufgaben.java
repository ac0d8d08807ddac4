/*
 * Rewrites the challenge catalog passed to katalog: the stone entry becomes a two-loose-stone
 * task, the logs entry a one-plank task, and, when the list size allows, a plant-fiber task cloned
 * from the logs entry is appended. reihenfolge then moves these entries and the stone axe to the
 * front of the display order. The catalog entries are records reached only through reflection;
 * katalog stores the signal and item ids in static fields and sets aktiv only after every rebuild
 * has succeeded. tick, called with a running counter, uses those fields to compare each player's
 * inventory with the progress held by ChallengeService and reports the missing amount through its
 * record method.
 */
package de.calsator.leistung;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Stellt die ersten Start-Herausforderungen um (lose Steine, Pflanzenfasern, Bretter, dann Steinaxt)
 * und meldet ihren Fortschritt anhand des Inventars selbst.
 */
public final class StartAufgaben {

    private StartAufgaben() {}

    /**
     * Enabled unless the system property is exactly "false"; unset or any other value keeps the
     * rewrite on.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.leistung.startaufgaben"));

    static final String STEINE = "gather_stone";
    static final String FASERN = "gather_plant_fibers";
    static final String BRETTER = "gather_logs";
    static final String AXT = "craft_stone_axe";

    /**
     * Written into the rebuilt entries and also used by pruefen to cap inventory counts, so both
     * uses change together.
     */
    static final int ZIEL_STEINE = 2;
    static final int ZIEL_FASERN = 1;
    static final int ZIEL_BRETTER = 1;

    /**
     * aktiv is set only by katalog and gates reihenfolge and tick; once tick sets kaputt, nothing
     * here clears it, so counting stays off for the rest of the process.
     */
    private static volatile boolean aktiv;
    private static volatile boolean kaputt;

    private static Object sigSteine, sigFasern, sigBretter;
    private static Object idStein, idFaser;
    /**
     * Resolved lazily: index sets mId from the first catalog element it sees, and the first tick
     * with players resolves the other three.
     */
    private static Method mId, mDaten, mStand, mMelden;
    private static Object ausloeser;

    /**
     * Holds the server whose players fill fertig; a different or collected server clears the set,
     * and the weak reference does not keep an old server alive.
     */
    private static WeakReference<Object> welt = new WeakReference<>(null);
    private static final Set<UUID> fertig = new HashSet<>();

    /**
     * Linear search comparing each entry's id() with equals; returns the first match or -1. The
     * accessor taken from the first element's class is reused for every later list, so all
     * catalogs must hold that record type.
     */
    private static int index(List<?> katalog, String id) throws Exception {
        for (int i = 0; i < katalog.size(); i++) {
            Object e = katalog.get(i);
            if (mId == null) mId = e.getClass().getMethod("id");
            if (id.equals(mId.invoke(e))) return i;
        }
        return -1;
    }

    /** Baut einen Record mit geaenderten Feldern neu; jedes Feld der Map muss im Record vorkommen. */
    private static Object ersetzen(Object original, Map<String, Object> neuerWert) throws Exception {
        Class<?> klasse = original.getClass();
        RecordComponent[] komponenten = klasse.getRecordComponents();
        Class<?>[] typen = new Class<?>[komponenten.length];
        Object[] werte = new Object[komponenten.length];
        int gefunden = 0;
        for (int i = 0; i < komponenten.length; i++) {
            typen[i] = komponenten[i].getType();
            // Named components take the new value and the rest are copied through their accessors,
            // so the result differs from the original only in the named fields.
            if (neuerWert.containsKey(komponenten[i].getName())) {
                werte[i] = neuerWert.get(komponenten[i].getName());
                gefunden++;
            } else {
                werte[i] = komponenten[i].getAccessor().invoke(original);
            }
        }
        // A map key that names no component leaves gefunden below the map size and fails here
        // instead of being silently dropped.
        if (gefunden != neuerWert.size()) {
            throw new IllegalStateException("Feld fehlt in " + klasse.getName() + ": " + neuerWert.keySet());
        }
        Constructor<?> ctor = klasse.getDeclaredConstructor(typen);
        ctor.setAccessible(true);
        return ctor.newInstance(werte);
    }

    /**
     * Translation keys share one prefix, e.g. "bretter" gives
     * "b7_leistung.challenge.bretter.title". No id is set, so a rebuilt entry keeps the id of its
     * source record.
     */
    private static Map<String, Object> felder(String name, Object icon, Object ziel, int anzahl, int xp) {
        String p = "b7_leistung.challenge." + name;
        Map<String, Object> f = new HashMap<>();
        f.put("iconItemId", icon);
        f.put("triggerItemId", ziel);
        f.put("target", anzahl);
        f.put("xpReward", xp);
        f.put("titleTranslationKey", p + ".title");
        f.put("descriptionTranslationKey", p + ".description");
        f.put("hintTranslationKey", p + ".hint");
        f.put("objectiveTranslationKey", p + ".objective");
        return f;
    }

    public static List<Object> katalog(List<?> grundkatalog) {
        if (!AN || grundkatalog == null) return (List<Object>) grundkatalog;
        try {
            List<Object> liste = new ArrayList<>(grundkatalog);
            int iStein = index(liste, STEINE);
            int iBrett = index(liste, BRETTER);
            int iAxt = index(liste, AXT);
            // All three base entries must exist and no fiber entry may exist yet, so a catalog
            // that already holds a fiber entry comes back unchanged.
            if (iStein < 0 || iBrett < 0 || iAxt < 0 || index(liste, FASERN) >= 0) {
                B7Leistung.LOGGER.info(
                        "B7LEISTUNG Start-Herausforderungen: Katalog unerwartet (Steine {}, Bretter {}, Steinaxt {}) - unveraendert",
                        iStein, iBrett, iAxt);
                return (List<Object>) grundkatalog;
            }

            // These locals reach the static fields only after every rebuild has succeeded; a
            // failure partway leaves aktiv false.
            Object sigSteine = LastBruecke.kennung("b7_leistung", "challenge_signal/lose_steine");
            Object sigFasern = LastBruecke.kennung("b7_leistung", "challenge_signal/pflanzenfasern");
            Object sigBretter = LastBruecke.kennung("b7_leistung", "challenge_signal/bretter");

            Object idStein = LastBruecke.kennung("b7_core", "loose_stone");
            Object idFaser = LastBruecke.kennung("b7_gear", "plant_fibers");

            Object sauleStein = liste.get(iStein);
            Object vorlageBrett = liste.get(iBrett);

            // The stone entry keeps its id and position but now tracks loose stones: target 2, 50
            // XP.
            liste.set(iStein, ersetzen(sauleStein, felder("lose_steine",
                    idStein, sigSteine, ZIEL_STEINE, 50)));

            liste.set(iBrett, ersetzen(vorlageBrett, felder("bretter",
                    LastBruecke.kennung("minecraft", "oak_planks"), sigBretter, ZIEL_BRETTER, 50)));

            // True for 42 to 52 entries: size 52 gives 42 + 2 * 11 = 64 and passes, while size 53
            // gives 66 and fails.
            boolean wirdFaser = liste.size() >= 42 && 42 + 2 * (liste.size() + 1 - 42) <= 64;
            if (wirdFaser) {
                Map<String, Object> f = felder("pflanzenfasern",
                        idFaser, sigFasern, ZIEL_FASERN, 40);
                f.put("id", FASERN);
                // Cloned from the unmodified logs record with a new id and appended as the last
                // entry.
                liste.add(ersetzen(vorlageBrett, f));
            }

            StartAufgaben.sigSteine = sigSteine;
            StartAufgaben.sigBretter = sigBretter;
            // pruefen reads a null fiber signal as "no fiber entry".
            StartAufgaben.sigFasern = wirdFaser ? sigFasern : null;
            StartAufgaben.idStein = idStein;
            StartAufgaben.idFaser = idFaser;
            aktiv = true;
            B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen: lose Steine ({}), {}Bretter ({}), dann Steinaxt - Katalog {} Eintraege",
                    ZIEL_STEINE, wirdFaser ? "Pflanzenfasern (" + ZIEL_FASERN + "), " : "", ZIEL_BRETTER, liste.size());
            return List.copyOf(liste);
        } catch (Throwable t) {
            // Any failure turns the feature off and hands back the caller's list.
            aktiv = false;
            B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen: Katalog nicht angepasst ({})", t.toString());
            return (List<Object>) grundkatalog;
        }
    }

    /** Stellt die Start-Herausforderungen an den Anfang der Anzeigereihenfolge. */
    public static List<Object> reihenfolge(List<?> grundkatalog) {
        // Skipped unless katalog succeeded, so a failed rewrite also keeps the given display
        // order.
        if (!aktiv || grundkatalog == null) return (List<Object>) grundkatalog;
        try {
            List<Object> liste = new ArrayList<>(grundkatalog.size());
            // Fixed head order; ids that are not found are skipped, e.g. without a fiber entry the
            // head is stones, logs, stone axe.
            String[] vorne = {STEINE, FASERN, BRETTER, AXT};
            for (String id : vorne) {
                int i = index(grundkatalog, id);
                if (i >= 0) liste.add(grundkatalog.get(i));
            }
            int davor = liste.size();
            for (Object e : grundkatalog) {
                boolean schon = false;
                // Identity comparison against the head only, so moved entries are skipped and all
                // others keep their relative order.
                for (int i = 0; i < davor; i++) if (liste.get(i) == e) schon = true;
                if (!schon) liste.add(e);
            }
            // If one moved object sits twice in the input, both copies are skipped and the sizes
            // differ; the input order is then kept.
            if (liste.size() != grundkatalog.size()) return (List<Object>) grundkatalog;

            StringBuilder kopf = new StringBuilder();
            for (int i = 0; i < Math.min(7, liste.size()); i++) {
                kopf.append(i == 0 ? "" : ", ").append(mId.invoke(liste.get(i)));
            }
            B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen: Reihenfolge {}, ... ({} Eintraege)",
                    kopf, liste.size());
            return List.copyOf(liste);
        } catch (Throwable t) {
            B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen: Reihenfolge unveraendert ({})", t.toString());
            return (List<Object>) grundkatalog;
        }
    }

    static Object erste(Class<?> fassade) throws Exception {
        // Calls the static displayOrdered on the given class; a null or empty result gives null.
        List<?> sichtbar = (List<?>) fassade.getMethod("displayOrdered").invoke(null);
        return sichtbar == null || sichtbar.isEmpty() ? null : sichtbar.get(0);
    }

    /** Prueft alle zehn Takte die Spieler und meldet fehlenden Fortschritt an den ChallengeService. */
    static void tick(int stand) {
        // Runs only when the counter's remainder by 10 is 5, e.g. 5, 15, 25: once every ten calls.
        if (!aktiv || kaputt || stand % 10 != 5) return;
        try {
            MinecraftServer server = LastBruecke.server();
            if (server == null) return;
            if (welt.get() != server) {
                welt = new WeakReference<>(server);
                fertig.clear();
            }
            List<ServerPlayer> spieler = server.getPlayerList().getPlayers();
            if (spieler.isEmpty()) return;

            // One-time lookup: data(Player), a four-argument record (the last one getMethods lists
            // wins), the COLLECTED_ITEM constant of record's second parameter type, and
            // progress(String) on data's return type.
            if (mMelden == null) {
                Class<?> seite = Class.forName("com.ixnovik.survival.challenge.ChallengeService");
                Method daten = seite.getMethod("data", Player.class);
                Method meldung = null;
                for (Method m : seite.getMethods()) {
                    if (m.getName().equals("record") && m.getParameterCount() == 4) meldung = m;
                }
                if (meldung == null) throw new NoSuchMethodException("ChallengeService.record(4)");
                Class<?> art = meldung.getParameterTypes()[1];
                ausloeser = Enum.valueOf((Class) art, "COLLECTED_ITEM");
                mStand = daten.getReturnType().getMethod("progress", String.class);
                mDaten = daten;
                mMelden = meldung;
            }

            for (ServerPlayer s : spieler) {
                // Finished players are remembered by UUID until the server instance changes.
                if (s.isSpectator() || !s.isAlive() || fertig.contains(s.getUUID())) continue;
                pruefen(s);
            }
        } catch (Throwable t) {
            // The first failure switches counting off, so it is logged once rather than on every
            // tenth call.
            kaputt = true;
            B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen: Zaehlen abgeschaltet ({})", t.toString());
        }
    }

    private static void pruefen(ServerPlayer spieler) throws Exception {
        Object daten = mDaten.invoke(null, spieler);
        int stand = (Integer) mStand.invoke(daten, STEINE);
        int brett = (Integer) mStand.invoke(daten, BRETTER);
        // Without a fiber entry, fibers count as 1, which meets ZIEL_FASERN.
        int fasern = sigFasern == null ? 1 : (Integer) mStand.invoke(daten, FASERN);
        if (stand >= ZIEL_STEINE && brett >= ZIEL_BRETTER && fasern >= ZIEL_FASERN) {
            fertig.add(spieler.getUUID());
            return;
        }
        int lager = 0, gras = 0, bretter = 0;
        Inventory inv = spieler.getInventory();
        for (int i = 0, n = inv.getContainerSize(); i < n; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            // Planks match by tag, so any wood type counts; other stacks match by exact registry
            // key.
            if (st.is(ItemTags.PLANKS)) {
                bretter += st.getCount();
                continue;
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(st.getItem());
            if (idStein.equals(id)) lager += st.getCount();
            else if (idFaser.equals(id)) gras += st.getCount();
        }
        // Sends only the shortfall between the capped inventory count and recorded progress: 3
        // loose stones with progress 1 give min(3, 2) - 1 = 1, and with progress 2 they give 0.
        // Dropping items gives a negative value that melden ignores, so this code never lowers
        // progress.
        melden(spieler, sigSteine, Math.min(lager, ZIEL_STEINE) - stand);
        melden(spieler, sigBretter, Math.min(bretter, ZIEL_BRETTER) - brett);
        if (sigFasern != null) melden(spieler, sigFasern, Math.min(gras, ZIEL_FASERN) - fasern);
    }

    private static void melden(ServerPlayer spieler, Object signal, int menge) throws Exception {
        // Static call record(player, COLLECTED_ITEM, signal, amount); zero or negative amounts are
        // not sent.
        if (menge > 0) mMelden.invoke(null, spieler, ausloeser, signal, menge);
    }
}
