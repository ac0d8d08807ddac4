/*
 * Takes the capital precomputation for an existing world off the usual path: kapitalBestehend
 * reads the saved plan through the read-only Datei, checks it against an identity built from seed,
 * catalog root and hashes, and binds the layout. Server, identity, plan and resolution are then
 * kept in the single static slot gemerkt, which is read and written under the class monitor.
 * Later, nimm hands that resolution out when storage type, server, identity and stored plan all
 * match. staedte builds the towns and runs the sewer computation on its own daemon thread while
 * the building models are decoded on the caller's thread.
 */
package de.calsator.leistung.start;

import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineCatalogPlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineMaterializer;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlan;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolution;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolver;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanStorage;
import com.ixnovik.cities.city.persistence.SavedDataCapitalSettlementPlanStorage;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.planning.PineCapitalLayoutPlannerV4;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.runtime.V4CapitalPrecompute;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.runtime.V5Capitals;
import com.ixnovik.cities.city.v5.runtime.V5Sewers;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.mixin.start.HauptstadtLebenszyklusZugriff;
import de.calsator.leistung.mixin.start.PlanSpeicherZugriff;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Rechnet die Hauptstadt einer bestehenden Welt beim Laden vorab: der gespeicherte Plan wird
 * gelesen und gebunden, die Auflösung gemerkt und später über {@link #nimm} dem Stadt-Mod
 * gereicht. Die Städte folgen in {@link #staedte}, die Kanalisation dabei in einem eigenen Thread.
 */
public final class HauptstadtVorab {

    /** Aus mit {@code -Db7.leistung.rein=true} oder {@code -Db7.leistung.hauptstadtvorab=false}. */
    public static final boolean AN =
            !Boolean.getBoolean("b7.leistung.rein")
                    && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.hauptstadtvorab"));

    /** Der vorab aufgelöste Plan, mit Server und Identität, für die er gilt. */
    private record Gemerkt(MinecraftServer server,
                           CapitalSettlementPlanResolver.Identity identitaet,
                           CapitalSettlementPlan plan, CapitalSettlementPlanResolution aufloesung) {
    }

    /**
     * Holds one entry only, so each successful kapitalBestehend replaces the previous one.
     */
    private static Gemerkt gemerkt;

    private HauptstadtVorab() {
    }

    /**
     * Liest den gespeicherten Hauptstadt-Plan einer bestehenden Welt, bindet ihn und merkt sich
     * die Auflösung. Wirft, wenn kein bereiter Plan gespeichert ist.
     */
    public static V4CapitalPrecompute.Capital kapitalBestehend(V4CapitalPrecompute.Inputs eingaben) {
        // Used only for the duration in the log line.
        final long start = System.nanoTime();
        final WorldCatalogPinResolver.BoundCatalog katalog = eingaben.catalog();
        final String wurzel = HauptstadtLebenszyklusZugriff.b7leistung$katalogWurzel(katalog);
        final var gebaeudeIds = HauptstadtLebenszyklusZugriff.b7leistung$gebaeudeIds(katalog);
        // The asset hash of this bound catalog feeds both the identity and the layout binding
        // further down.
        final NativeAssetCatalog nativ = NativeAssetCatalog.load(eingaben.resources())
                .bindToCatalog(wurzel, gebaeudeIds);
        final CityLayoutPolicy regeln = CityLayoutPolicy.load(eingaben.resources());
        // An immutable copy, so the list handed into the layout and the result cannot change
        // afterwards.
        final var kandidaten = List.copyOf(CityBuildingMetadataAdapter.candidates(katalog.snapshot(), nativ));
        final MandatoryCapitalRegionsV4 regional = eingaben.regional();
        // Built only so its anchors can be hashed into the identity.
        final CapitalLayout anker = new CapitalLayout(regional.worldSeed(), wurzel,
                PineCapitalLayoutPlannerV4.capitalAnchors(regional));
        // Any change in seed, root, anchors, rules, assets or canonical region hash gives a
        // different identity. nimm then finds no match.
        final CapitalSettlementPlanResolver.Identity identitaet = new CapitalSettlementPlanResolver.Identity(
                regional.worldSeed(), wurzel, CapitalAnchorRoot.sha256(anker), regeln.rootSha256(),
                nativ.assetRootSha256(), regional.canonicalRootSha256());
        // Storage that only reads, so resolving here cannot write a plan into the world.
        final Datei datei = new Datei(eingaben.server());
        // The supplier throws when called, so no new plan can be produced here, and a world
        // without a stored plan fails instead.
        final CapitalSettlementPlanResolution aufloesung = new CapitalSettlementPlanResolver()
                .resolve(datei, false, identitaet, () -> {
                    throw new IllegalStateException("bestehende Welt ohne gespeicherten Hauptstadt-Plan");
                });
        // Any status other than READY throws before gemerkt is touched, so an earlier entry stays
        // as it was.
        if (aufloesung.status() != CapitalSettlementPlanResolution.Status.READY) {
            throw new IllegalStateException("Hauptstadt-Plan nicht bereit: " + aufloesung.status());
        }
        // Served from the Datei's cached read, so the file is read only once. orElseThrow fails if
        // nothing was stored.
        final CapitalSettlementPlan plan = datei.load().orElseThrow();
        final CapitalSettlementLayout bebauung = aufloesung.requireLayout();
        final PineCapitalLayoutV4 layout = new PineCapitalLayoutPlannerV4().bindExisting(regional,
                eingaben.terrainPlans(), wurzel, nativ.assetRootSha256(), regeln, kandidaten, bebauung);
        // Stored only after reading, resolving and binding have all succeeded.
        synchronized (HauptstadtVorab.class) {
            gemerkt = new Gemerkt(eingaben.server(), identitaet, plan, aufloesung);
        }
        B7Leistung.LOGGER.info(
                "B7LEISTUNG aktiv: Hauptstädte beim Laden vorab (gespeicherter Plan gelesen und gebunden in {} ms, Städte folgen im Hintergrund)",
                (System.nanoTime() - start) / 1_000_000L);
        return new V4CapitalPrecompute.Capital(nativ, regeln, kandidaten, bebauung, layout);
    }

    /**
     * Die vorab gemerkte Auflösung, wenn Speicher, Server, Identität und gespeicherter Plan
     * passen; sonst {@code null}. Die gemerkte Auflösung wird dabei vergessen.
     */
    public static CapitalSettlementPlanResolution nimm(CapitalSettlementPlanStorage speicher,
                                                       boolean frischesWappen,
                                                       CapitalSettlementPlanResolver.Identity identitaet) {
        // Calls made through the precomputation's own Datei, calls asking for a fresh crest and
        // calls without an identity are never served from memory.
        if (speicher instanceof Datei || frischesWappen || identitaet == null) return null;
        if (!(speicher instanceof SavedDataCapitalSettlementPlanStorage)) return null;
        final Gemerkt m;
        synchronized (HauptstadtVorab.class) {
            m = gemerkt;
        }
        // A missing entry or a different identity returns null but leaves the entry in place.
        if (m == null || !identitaet.equals(m.identitaet())) return null;
        // Nur für denselben Server.
        if (((PlanSpeicherZugriff) (Object) speicher).b7leistung$server() != m.server()) return null;
        // Der gespeicherte Plan muss noch dem vorab gelesenen gleichen.
        final Optional<CapitalSettlementPlan> bestehend = speicher.load();
        // Reloads from the real storage and compares by equals. On a mismatch the entry is
        // dropped, and the caller resolves on its own.
        if (bestehend.isEmpty() || !bestehend.orElseThrow().equals(m.plan())) {
            B7Leistung.LOGGER.info(
                    "B7LEISTUNG Hauptstadt-Vorabrechnung: gespeicherter Plan anders als vorab gelesen – "
                            + "Stadt-Mod prüft selbst");
            leeren();
            return null;
        }
        // Cleared before returning, so a later call finds nothing and resolves normally.
        leeren();
        return m.aufloesung();
    }

    /** Vergisst den gemerkten Plan. */
    public static synchronized void leeren() {
        gemerkt = null;
    }

    /** Aus mit {@code -Db7.leistung.rein=true} oder {@code -Db7.leistung.staedteparallel=false}. */
    public static final boolean STAEDTE_PARALLEL = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.staedteparallel"));

    /** Baut die Städte zur Hauptstadt; die Kanalisation rechnet dabei in einem eigenen Thread. */
    public static V4CapitalPrecompute.Towns staedte(V4CapitalPrecompute.Inputs eingaben,
                                                    V4CapitalPrecompute.Capital hauptstadt) {
        final var katalog = eingaben.catalog();
        final var welt = hauptstadt.pineLayout();
        // The projection is computed once and passed both to V5Capitals.build and into the result.
        final var vorschau =
                DtcV4PineCatalogPlan.projectAvailableRoles(welt, katalog.snapshot(), hauptstadt.nativeCatalog());
        final var spielregeln = eingaben.terrainPlans();
        // The surface plan is given as a supplier, so it is built only if build asks for it.
        final var material = V5Capitals.build(welt, katalog.snapshot(), hauptstadt.nativeCatalog(),
                vorschau,
                () -> V4PineCitySurfacePlan.fromAvailableRoles(
                        welt, hauptstadt.candidates(), spielregeln),
                eingaben.regional());
        // Carries either the sewers or the failure from the helper thread to join below.
        final var kanal = new CompletableFuture<V5Sewers>();
        // Die Kanalisation rechnet nebenher, während die Bauten dekodiert werden.
        final var faden = new Thread(() -> {
            // Catching Throwable makes even errors reach the future. join then rethrows them
            // wrapped in a CompletionException instead of blocking forever.
            try {
                kanal.complete(V5Sewers.of(material.plans().values()));
            } catch (Throwable ausnahme) {
                kanal.completeExceptionally(ausnahme);
            }
        }, "b7-kanal-vorab");
        // A daemon thread does not keep the JVM alive if loading is abandoned.
        faden.setDaemon(true);
        faden.start();
        // Runs on the caller's thread while the sewer thread works, which is the overlap this
        // method is built around.
        final var modelle = DtcV4PineMaterializer.decode(material.catalog(), eingaben.blocks());
        // Waits for the sewer result, so the method returns only with both parts complete or a
        // failure.
        final V5Sewers kanalisation = kanal.join();
        return new V4CapitalPrecompute.Towns(welt, vorschau, material, kanalisation, modelle,
                eingaben.blocks());
    }

    /** Liest den gespeicherten Plan einmal und schreibt nie. */
    private static final class Datei implements CapitalSettlementPlanStorage {

        /**
         * Both paths are absolute and normalized before they are passed to the path check and the
         * read.
         */
        private final Path dataRoot;
        private final Path path;
        /**
         * null means not yet read. After the first load it holds the Optional, even an empty one,
         * and is never read again.
         */
        private Optional<CapitalSettlementPlan> gelesen;

        Datei(MinecraftServer server) {
            this.dataRoot = server.getWorldPath(LevelResource.DATA).toAbsolutePath().normalize();
            this.path = PlanSpeicherZugriff.b7leistung$pfad(server)
                    .toAbsolutePath().normalize();
        }

        public CapitalSettlementPlanStorage.PathState inspectPath() {
            return PlanSpeicherZugriff.b7leistung$pruefen(dataRoot, path);
        }

        /**
         * synchronized so that concurrent first calls perform a single read.
         */
        @Override
        public synchronized Optional<CapitalSettlementPlan> load() {
            if (gelesen == null) {
                gelesen = PlanSpeicherZugriff.b7leistung$lesen(dataRoot, path);
            }
            return gelesen;
        }

        /**
         * Any attempt to write throws, which keeps this storage read-only.
         */
        public void storeAndFlush(CapitalSettlementPlan plan) {
            throw new UnsupportedOperationException(
                    "Vorab-Rechnung schreibt nicht");
        }

        /**
         * Returns the cached first read rather than reading the file again.
         */
        public Optional<CapitalSettlementPlan> readBack() {
            return load();
        }
    }
}
