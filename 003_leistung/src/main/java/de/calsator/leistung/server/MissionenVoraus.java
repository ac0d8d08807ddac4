/*
 * Computes the mission list of a bound mission plan on one background thread before
 * materialization. kontext stores the inputs. bereit is called per tick with a plan. On a new plan
 * or context it starts the task, and it asks for the tick to be postponed until the task is done
 * or ten seconds have passed. nimm returns the precomputed list only if every input matches by
 * identity and the task is done, and otherwise runs the supplied original. Only one pending entry
 * is shared at a time, and nimm clears it once taken. The counters record which path each call
 * took, for bericht.
 */
package de.calsator.leistung.server;

import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityRegionalSource;
import com.ixnovik.cities.compat.settlements.CityMissionTierPolicy;

import de.calsator.leistung.B7Leistung;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Die Missionen der Zusatzstädte werden vor der Materialisierung im
 * Hintergrund berechnet; die Materialisierung nutzt das Ergebnis, statt
 * neu zu rechnen, und fällt sonst auf den Originalweg zurück.
 */
public final class MissionenVoraus {
    /**
     * Eingeschaltet, solange nicht per Systemeigenschaft abgeschaltet.
     */
    public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.missionenvoraus"));

    /**
     * Im Prüf-Modus wird zusätzlich der Originalweg gerechnet und verglichen.
     */
    public static final boolean PRUEF = Boolean.getBoolean("b7.leistung.missionenvorauspruef");

    /**
     * Länger wird die Materialisierung nicht auf die Vorausrechnung verschoben.
     */
    private static final long FRIST_NS = 10_000_000_000L;

    /**
     * Inputs of one computation, compared by identity; rechner gets the plan and a consumer for
     * reports raised during the computation.
     */
    private record Kontext(CapitalSettlementLayout capitals,
                           CatalogSnapshot catalog,
                           RuntimeAssetCatalog.Snapshot assets,
                           CityMissionTierPolicy policy,
                           BiFunction<DtcV4AdditionalCityRegionalSource.BoundMissionPlan, Consumer<Object>, List<?>> rechner) {
    }

    /**
     * Alle Felder eines Eintrags vor der Veröffentlichung fest
     */
    private static final class Eintrag {
        final DtcV4AdditionalCityRegionalSource.BoundMissionPlan plan;
        final Kontext kontext;
        /**
         * Filled from the background thread through the report consumer; nimm replays these
         * reports to the caller's melder only after the task is done.
         */
        final List<RuntimeException> meldungen =
                Collections.synchronizedList(new ArrayList<>());
        /**
         * The ten-second deadline in bereit counts from when the entry is created.
         */
        final long start = System.nanoTime();
        /**
         * Set in bereit before the entry is published through the volatile field; if the executor
         * refuses the task, the entry is never published.
         */
        CompletableFuture<List<?>> berechnung;

        Eintrag(DtcV4AdditionalCityRegionalSource.BoundMissionPlan plan, Kontext kontext) {
            this.plan = plan;
            this.kontext = kontext;
        }
    }

    private static volatile Kontext kontext;
    /**
     * At most one pending entry; a new plan replaces it, and the old task is not cancelled but its
     * result is no longer taken.
     */
    private static volatile Eintrag eintrag;
    private static volatile ExecutorService ausfuehrer;
    private static volatile boolean gemeldet;
    private static volatile boolean fehlerGemeldet;
    /**
     * Counters only, read by bericht; GLEICH and ANDERS grow only in check mode.
     */
    public static final LongAdder VORAUS = new LongAdder();
    public static final LongAdder GENUTZT = new LongAdder();
    public static final LongAdder VERSCHOBEN = new LongAdder();
    public static final LongAdder ORIGINAL = new LongAdder();
    public static final LongAdder GLEICH = new LongAdder();
    public static final LongAdder ANDERS = new LongAdder();
    public static final LongAdder FEHLER = new LongAdder();

    private MissionenVoraus() {
    }

    /**
     * Setzt den Rechenkontext; fehlt ein Teil oder ist alles aus, wird er vergessen.
     */
    public static void kontext(final CapitalSettlementLayout capitals,
                               final CatalogSnapshot catalog,
                               final RuntimeAssetCatalog.Snapshot assets,
                               final CityMissionTierPolicy policy,
                               final BiFunction<DtcV4AdditionalCityRegionalSource.BoundMissionPlan,
                                       Consumer<Object>, List<?>> rechner) {
        // A missing input or switched-off mode drops the context, so from then on bereit lets
        // every tick run without starting work.
        if (!AN || capitals == null || catalog == null || assets == null
                || policy == null || rechner == null) {
            kontext = null;
            return;
        }
        final Kontext alt = kontext;
        // The context is replaced only when one of the four inputs differs by identity; a new
        // rechner alone keeps the old Kontext, so a running entry for it is not restarted.
        if (alt == null || alt.capitals != capitals || alt.catalog != catalog
                || alt.assets != assets || alt.policy != policy) {
            kontext = new Kontext(capitals, catalog, assets, policy, rechner);
        }
    }

    /**
     * true = Materialisierung darf in diesem Takt laufen, false = Takt verschieben
     */
    public static boolean bereit(final Object plan) {
        // Anything other than a BoundMissionPlan, including null, runs at once.
        if (!AN || !(plan instanceof DtcV4AdditionalCityRegionalSource.BoundMissionPlan bp)) {
            return true;
        }
        final Kontext k = kontext;
        if (k == null) {
            return true;
        }
        Eintrag e = eintrag;
        // A new task is needed when there is no entry, the plan is another instance, or the
        // context was replaced since the entry was made.
        if (e == null || e.plan != bp || e.kontext != k) {
            e = new Eintrag(bp, k);
            final Eintrag neu = e;
            // Lehnt der Ausführer ab, bleibt es beim Originalweg
            try {
                // The report consumer keeps only RuntimeException objects; anything else passed to
                // it is dropped.
                e.berechnung = CompletableFuture.supplyAsync(
                        () -> k.rechner.apply(bp, o -> {
                            if (o instanceof RuntimeException re) {
                                neu.meldungen.add(re);
                            }
                        }),
                        ausfuehrer());
            } catch (RuntimeException execError) {
                // Nothing is published or counted, so materialization runs now and nimm takes the
                // original path.
                return true;
            }
            eintrag = e;
            VORAUS.increment();
            if (!gemeldet) {
                gemeldet = true;
                B7Leistung.LOGGER.info("B7LEISTUNG aktiv: Missionen der Zusatzstädte im Hintergrund vorausgerechnet{}",
                        PRUEF ? " (PRÜFMODUS)" : "");
            }
        }
        // Postpones while the task runs and no more than ten seconds have passed; an entry started
        // at 0 s and still running at 4 s returns false, while at 11 s it returns true, and nimm
        // then uses the original.
        if (!e.berechnung.isDone() && System.nanoTime() - e.start <= FRIST_NS) {
            // noch nicht fertig und Frist nicht abgelaufen
            VERSCHOBEN.increment();
            return false;
        }
        return true;
    }

    /**
     * Vorausgerechnetes Ergebnis dieses Planes, sonst das des Originalwegs
     */
    public static List<?> nimm(final CapitalSettlementLayout capitals,
                               final CatalogSnapshot catalog,
                               final RuntimeAssetCatalog.Snapshot assets,
                               final NaturalSettlementLayout layout,
                               final Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices,
                               final CityMissionTierPolicy policy,
                               final Consumer<Object> melder,
                               final Supplier<List<?>> original) {
        final Eintrag e = eintrag;
        // Layout and building slices are compared with the plan's own, the rest with the context,
        // all by identity; an unfinished task falls back here while the entry stays for a later
        // call.
        if (!AN || e == null || e.plan.layout() != layout
                || e.plan.buildingSlices() != buildingSlices
                || e.kontext.capitals != capitals || e.kontext.catalog != catalog
                || e.kontext.assets != assets || e.kontext.policy != policy
                || !e.berechnung.isDone()) {
            ORIGINAL.increment();
            return original.get();
        }
        // Cleared before use, so each result serves at most one call, whether it succeeded or
        // failed.
        eintrag = null;
        if (e.berechnung.isCompletedExceptionally()) {
            // Hintergrund fehlgeschlagen: Originalweg, Ursache einmal melden
            FEHLER.increment();
            if (!fehlerGemeldet) {
                fehlerGemeldet = true;
                try {
                    // join rethrows the failure wrapped in CompletionException; only its cause is
                    // logged, and only for the first failure.
                    e.berechnung.join();
                } catch (CompletionException ex) {
                    B7Leistung.LOGGER.info("B7LEISTUNG Zusatzstadt-Missionen: Vorausrechnung fehlgeschlagen ({}), Originalweg im Takt",
                            String.valueOf(ex.getCause()));
                }
            }
            ORIGINAL.increment();
            return original.get();
        }
        // Does not block, because the task is known to be done and not exceptional.
        final List<?> gemessen = e.berechnung.join();
        if (melder != null) {
            for (RuntimeException re : e.meldungen) {
                melder.accept(re);
            }
        }
        GENUTZT.increment();
        // In check mode the original result is what callers get, and the precomputed list is only
        // compared with it via equals; a mismatch logs the city and both sizes.
        if (PRUEF) {
            // Prüf-Modus: Originalweg rechnen, vergleichen und dessen Ergebnis nutzen
            final List<?> nachweis = original.get();
            if (Objects.equals(nachweis, gemessen)) {
                GLEICH.increment();
            } else {
                ANDERS.increment();
                B7Leistung.LOGGER.warn("B7LEISTUNG MISSIONEN-VORAUS-PRÜFUNG ABWEICHUNG Stadt {}: Original {} Orte, voraus {}",
                        layout.cityId(), nachweis.size(), gemessen.size());
            }
            return nachweis;
        }
        return gemessen;
    }

    /**
     * Created lazily with a second check while holding the class lock, so concurrent first calls
     * share one executor; it is never shut down, and its daemon thread does not keep the JVM
     * alive.
     */
    private static ExecutorService ausfuehrer() {
        ExecutorService a = ausfuehrer;
        if (a == null) {
            synchronized (MissionenVoraus.class) {
                a = ausfuehrer;
                if (a == null) {
                    // ein einzelner Daemon-Thread mit etwas niedrigerer Priorität
                    a = Executors.newSingleThreadExecutor(r -> {
                        final Thread t = new Thread(r, "b7-missionen-voraus");
                        t.setDaemon(true);
                        t.setPriority(Thread.NORM_PRIORITY - 1);
                        return t;
                    });
                    ausfuehrer = a;
                }
            }
        }
        return a;
    }

    /**
     * Forgets the pending entry and the context; a task already running continues, but its result
     * is not used.
     */
    public static void leeren() {
        eintrag = null;
        kontext = null;
    }

    public static String bericht() {
        return String.format(Locale.ROOT,
                "Zusatzstadt-Missionen voraus %d, genutzt %d, Takte verschoben %d, Originalweg %d (davon Fehler im Hintergrund %d)%s",
                VORAUS.sum(), GENUTZT.sum(), VERSCHOBEN.sum(), ORIGINAL.sum(), FEHLER.sum(),
                PRUEF ? String.format(" | PRÜF gleich %d, ANDERS %d", GLEICH.sum(), ANDERS.sum()) : "");
    }
}
