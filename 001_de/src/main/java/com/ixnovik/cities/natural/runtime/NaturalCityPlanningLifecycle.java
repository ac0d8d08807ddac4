/*
 * Decides, once per server, whether additional cities are inactive, reopened on the native surface
 * or generated physically, and records that outcome. The calls must come in order.
 * serverAboutToStart arms a State, one overworldLoaded overload binds it once, and the query and
 * verification methods then read it. serverStopped clears it so another server can arm. bind
 * checks prerequisites, root agreement between catalog, native assets and capitals, the persisted
 * field and the settlement generation pin. It settles each path into the State's result and
 * surface mode. All public methods synchronize on this object, which guards the single State.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.biome.BiomeContractStatus;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.runtime.CapitalPlanningResult;
import com.ixnovik.cities.capital.runtime.CapitalPlanningStatus;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.persistence.AtomicNaturalSettlementPlanStorage;
import com.ixnovik.cities.city.persistence.NaturalSettlementGenerationPin;
import com.ixnovik.cities.city.persistence.NaturalSettlementGenerationPinStorage;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlanBindingException;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlanIdentity;
import com.ixnovik.cities.city.persistence.SavedDataNaturalSettlementGenerationPinStorage;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.config.NaturalCityServerConfig;
import com.ixnovik.cities.natural.model.NaturalCityPlan;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.persistence.NaturalCityFieldBindingException;
import com.ixnovik.cities.natural.planning.NaturalCityPlanner;

import de.calsator.world.port211.SrvPort;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Binds the additional-city field of one server. A fresh world pins a new field (seed, catalog,
 * capital anchors, biome/worldgen root, structure policy and the configured policy) and a new
 * settlement generation pin, and its cities get physical layouts with an authored surface. An
 * existing world reopens its field exactly; one with a field but no generation pin keeps the
 * native surface with plain decisions, and one without a field gets no additional cities. Drift of
 * the worldgen root makes the field inactive.
 */
public final class NaturalCityPlanningLifecycle {
    /**
     * One planner shared by every decision resolver built here.
     */
    private final NaturalCityPlanner planner = new NaturalCityPlanner();
    /**
     * The armed server's binding; null before serverAboutToStart and after serverStopped.
     */
    private State state;

    /** The binding of one server. */
    private static final class State {
        final MinecraftServer server;
        final boolean freshWorld;
        NaturalCityPlanningResult result;
        SurfaceGenerationCompatibility.SurfaceMode surfaceMode;
        String nativeAssetRootSha256;
        PhysicalNaturalCityDecisionResolver physical;

        State(MinecraftServer server, boolean freshWorld) {
            this.server = server;
            this.freshWorld = freshWorld;
        }
    }

    /**
     * Repeated calls for the same server are ignored; a second server fails until the first is
     * stopped.
     */
    public synchronized void serverAboutToStart(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        if (state != null) {
            if (state.server == server) {
                return;
            }
            throw new IllegalStateException("Natural-city planning is still bound to another server");
        }
        // The fresh-world flag is fixed here, before any planning, and every later decision reads
        // this value.
        state = new State(server, !server.m_129910_().m_5996_().m_6535_());
    }

    /** Without native assets no decision can choose a building: only inactive prerequisites bind. */
    public synchronized NaturalCityPlanningResult overworldLoaded(
            MinecraftServer server, BiomeContractResult biomeContract,
            WorldCatalogPinResolver.BoundCatalog catalog, CapitalPlanningResult capitalPlanning,
            String structurePolicyRootSha256) {
        // With no native catalog, bind settles an inactive result once the biome and capital
        // prerequisites are checked. Whether they pass changes only the message.
        return bind(server, biomeContract, catalog, capitalPlanning, structurePolicyRootSha256, null, null);
    }

    /** The legacy binding, certified later against the live structure probe. */
    public synchronized NaturalCityPlanningResult overworldLoaded(
            MinecraftServer server, BiomeContractResult biomeContract,
            WorldCatalogPinResolver.BoundCatalog catalog, CapitalPlanningResult capitalPlanning,
            String structurePolicyRootSha256, NativeAssetCatalog nativeCatalog,
            PotentialStructureConflictProbe structureProbe) {
        // Both the catalog and the probe are required here, so the probe's structure policy root
        // is compared against the given one.
        Objects.requireNonNull(nativeCatalog, "native asset catalog");
        Objects.requireNonNull(structureProbe, "structure probe");
        return bind(server, biomeContract, catalog, capitalPlanning, structurePolicyRootSha256,
                nativeCatalog, structureProbe);
    }

    /** The V4 binding: the regional plan root takes the place of the structure policy root. */
    public synchronized NaturalCityPlanningResult overworldLoaded(
            MinecraftServer server, BiomeContractResult biomeContract,
            WorldCatalogPinResolver.BoundCatalog catalog, CapitalPlanningResult capitalPlanning,
            String regionalRootSha256, NativeAssetCatalog nativeCatalog) {
        Objects.requireNonNull(nativeCatalog, "native asset catalog");
        // No probe is passed, so the regional root is never compared against a probe and is stored
        // wherever the structure policy root would be.
        return bind(server, biomeContract, catalog, capitalPlanning, regionalRootSha256, nativeCatalog, null);
    }

    private NaturalCityPlanningResult bind(
            MinecraftServer server, BiomeContractResult biomeContract,
            WorldCatalogPinResolver.BoundCatalog catalog, CapitalPlanningResult capitalPlanning,
            String structurePolicyRootSha256, NativeAssetCatalog nativeCatalog,
            PotentialStructureConflictProbe structureProbe) {
        State bound = requireArmed(server);
        Objects.requireNonNull(biomeContract, "biome contract");
        Objects.requireNonNull(catalog, "bound catalog");
        Objects.requireNonNull(capitalPlanning, "capital planning");
        Objects.requireNonNull(structurePolicyRootSha256, "structure policy root");
        // Any settled result, inactive ones included, blocks a second bind. A thrown failure
        // leaves the result unset.
        if (bound.result != null) {
            throw new IllegalStateException("Natural-city field is already bound for this server");
        }
        // The prerequisites are checked before the native catalog is, so a missing catalog reports
        // prerequisites only when these pass.
        if (biomeContract.status() != BiomeContractStatus.READY
                || capitalPlanning.status() != CapitalPlanningStatus.READY
                || capitalPlanning.layout().isEmpty()) {
            return settle(bound, NaturalCityPlanningResult.inactive(NaturalCityPlanningStatus.INACTIVE_PREREQUISITES,
                    "Biome contract " + biomeContract.status() + " and capitals " + capitalPlanning.status()
                            + " do not admit additional cities"));
        }
        if (nativeCatalog == null) {
            return settle(bound, NaturalCityPlanningResult.inactive(NaturalCityPlanningStatus.INACTIVE_PREREQUISITES,
                    "No native asset catalog is bound to choose additional-city buildings"));
        }
        if (structureProbe != null
                && !structureProbe.structurePolicyRootSha256().equals(structurePolicyRootSha256)) {
            throw new NaturalCityFieldBindingException("Structure probe and natural-city field use different structure policies");
        }
        // The pin, descriptor, snapshot signature and native catalog must all carry the same root;
        // one mismatch throws rather than deactivating.
        String catalogRoot = catalog.pin().rootSha256();
        if (!catalogRoot.equals(catalog.descriptor().rootSha256())
                || !catalogRoot.equals(catalog.snapshot().signature())
                || !catalogRoot.equals(nativeCatalog.boundCatalogRootSha256())) {
            throw new NaturalCityFieldBindingException("Bound catalog and native assets do not share one exact root");
        }
        CapitalLayout capitals = capitalPlanning.layout().orElseThrow();
        if (!catalogRoot.equals(capitals.catalogRootSha256())) {
            throw new NaturalCityFieldBindingException("Capital layout was planned for another catalog");
        }
        String anchorRoot = CapitalAnchorRoot.sha256(capitals);
        // Captured before the field lookup, so a newly created field pins the worldgen root of
        // this capture.
        NaturalBiomeWorldgenRoot.Capture worldgen = NaturalBiomeWorldgenRoot.capture(server);
        DimensionDataStorage storage = SrvPort.storage(server);
        NaturalCityField field = NaturalCityField.TYPE.getIfPresent(storage);
        // Only a fresh world gets a new field; an existing world without one stays inactive for
        // good.
        if (field == null) {
            if (!bound.freshWorld) {
                return settle(bound, NaturalCityPlanningResult.inactive(NaturalCityPlanningStatus.INACTIVE_LEGACY_WORLD,
                        "Existing world has no natural-city field; none is added afterwards"));
            }
            field = NaturalCityField.createWithPlannerRevision(NaturalCityPlan.CURRENT_PLANNER_REVISION,
                    capitals.worldSeed(), catalogRoot, anchorRoot, worldgen.rootSha256(),
                    structurePolicyRootSha256, NaturalCityServerConfig.policy());
            // The new field is stored and saved, with the save joined, before any check or
            // planning relies on it.
            SrvPort.set(storage, NaturalCityField.TYPE, field);
            SrvPort.saveAndJoin(storage);
        }
        // A mismatch here throws, while a differing worldgen root below only deactivates the
        // field.
        if (field.worldSeed() != capitals.worldSeed()
                || !field.catalogRootSha256().equals(catalogRoot)
                || !field.capitalAnchorRootSha256().equals(anchorRoot)
                || !field.structurePolicyRootSha256().equals(structurePolicyRootSha256)) {
            throw new NaturalCityFieldBindingException("Persisted natural-city field belongs to other roots: " + field);
        }
        if (!field.biomeWorldgenRootSha256().equals(worldgen.rootSha256())) {
            return settle(bound, NaturalCityPlanningResult.inactive(NaturalCityPlanningStatus.INACTIVE_WORLDGEN_DRIFT,
                    "Biome/worldgen root " + worldgen.rootSha256() + " differs from the pinned "
                            + field.biomeWorldgenRootSha256()));
        }
        MinecraftNaturalBiomeProbe terrain = new MinecraftNaturalBiomeProbe(server);
        CityLayoutPolicy policy = CityLayoutPolicy.load(server.m_177941_());
        // Ties the generation pin to eight roots. If any of them changes, an existing pin no
        // longer matches and binding throws.
        NaturalSettlementPlanIdentity identity = new NaturalSettlementPlanIdentity(field.worldSeed(), catalogRoot,
                anchorRoot, field.biomeWorldgenRootSha256(), policy.rootSha256(), nativeCatalog.assetRootSha256(),
                structurePolicyRootSha256, worldgen.materializationRootSha256());
        // Recorded before the pin check, so verifyNativeGeneration guards datapack reloads on both
        // ready paths below.
        bound.nativeAssetRootSha256 = nativeCatalog.assetRootSha256();
        // A false result leaves physical null and uses the plain resolver with the native surface
        // retained.
        if (!pinGeneration(new SavedDataNaturalSettlementGenerationPinStorage(server), identity, bound.freshWorld)) {
            bound.surfaceMode = SurfaceGenerationCompatibility.SurfaceMode.RETAINED_NATIVE_SURFACE;
            return settle(bound, NaturalCityPlanningResult.ready(field,
                    new NaturalCityDecisionResolver(planner, field, capitals, terrain, nativeCatalog.selector()),
                    "Natural-city field reopened without physical settlements; the native surface is retained"));
        }
        // Only this path holds a physical resolver, which verifyWorldgenRoot and serverStopped
        // later abandon.
        bound.physical = new PhysicalNaturalCityDecisionResolver(planner, field, capitals, terrain, nativeCatalog,
                CityBuildingMetadataAdapter.candidates(catalog.snapshot(), nativeCatalog), policy,
                new AtomicNaturalSettlementPlanStorage(server), identity);
        bound.surfaceMode = SurfaceGenerationCompatibility.SurfaceMode.AUTHORED_CITY_SURFACE;
        return settle(bound, NaturalCityPlanningResult.ready(field, bound.physical,
                "Natural-city field and physical settlement generation are pinned to this world"));
    }

    /**
     * Pins the settlement generation of a fresh world, or requires the pinned one to match. An
     * existing world without a pin has no physical settlements (false).
     */
    private static boolean pinGeneration(NaturalSettlementGenerationPinStorage pins,
                                         NaturalSettlementPlanIdentity identity, boolean freshWorld) {
        // Any existing regular pin file must match, whether or not the world is fresh. Only a
        // fresh world writes a new pin when none is found.
        switch (pins.inspectPath()) {
            case INVALID -> throw new NaturalSettlementPlanBindingException(
                    "Natural settlement generation pin path is unsafe");
            case REGULAR_FILE -> {
                // A pin file that exists but does not load fails instead of being replaced.
                NaturalSettlementGenerationPin pinned = pins.load().orElseThrow(() ->
                        new NaturalSettlementPlanBindingException("Natural settlement generation pin is unreadable"));
                if (!pinned.identity().equals(identity)) {
                    throw new NaturalSettlementPlanBindingException(
                            "Natural settlement generation pin belongs to other roots");
                }
                return true;
            }
            default -> {
                if (!freshWorld) {
                    return false;
                }
                NaturalSettlementGenerationPin pin = NaturalSettlementGenerationPin.from(identity);
                // The pin is read back after the flush, and the call succeeds only if the stored
                // pin equals the written one exactly.
                pins.storeAndFlush(pin);
                if (!pins.readBack().map(pin::equals).orElse(false)) {
                    throw new NaturalSettlementPlanBindingException(
                            "Natural settlement generation pin did not persist exactly");
                }
                return true;
            }
        }
    }

    /**
     * Every path that binds a result goes through here, so the already-bound check in bind covers
     * all of them.
     */
    private static NaturalCityPlanningResult settle(State bound, NaturalCityPlanningResult result) {
        bound.result = result;
        return result;
    }

    /**
     * Fails until bind has settled a result for the armed server.
     */
    public synchronized NaturalCityPlanningResult requireBound(MinecraftServer server) {
        State bound = requireArmed(server);
        if (bound.result == null) {
            throw new IllegalStateException("Natural-city field is not bound yet");
        }
        return bound.result;
    }

    /** How the bound cities treat the native surface. */
    public synchronized SurfaceGenerationCompatibility.SurfaceMode requireSurfaceMode(MinecraftServer server) {
        State bound = requireArmed(server);
        // Null after the inactive paths, so only a ready binding answers.
        if (bound.surfaceMode == null) {
            throw new IllegalStateException("Natural-city surface mode is not bound");
        }
        return bound.surfaceMode;
    }

    /**
     * Rejects staged resources whose native asset index differs from the one the bound cities
     * choose their buildings from.
     */
    public synchronized void verifyNativeGeneration(MinecraftServer server, ResourceManager resources) {
        Objects.requireNonNull(resources, "resource manager");
        State bound = requireArmed(server);
        // Inactive bindings never recorded a native root, so their reloads are not checked.
        if (bound.nativeAssetRootSha256 == null) {
            return;
        }
        // Loads the full catalog from the staged resources; a load failure propagates and also
        // rejects the reload.
        String staged = NativeAssetCatalog.load(resources).assetRootSha256();
        if (!staged.equals(bound.nativeAssetRootSha256)) {
            throw new IllegalStateException("Datapack reload rejected before apply: native asset root "
                    + staged + " differs from the bound " + bound.nativeAssetRootSha256);
        }
    }

    /** Which staged worldgen roots count as the pinned one: exactly the same digest. */
    public synchronized BiPredicate<String, String> boundWorldgenRootCompatibility(MinecraftServer server) {
        // Answers only once a bound result exists and requireField on it succeeds. Plain string
        // equality means any difference counts as drift.
        requireBound(server).requireField();
        return String::equals;
    }

    /**
     * Recomputes the worldgen root of the live server. On drift the field becomes inactive and the
     * physical decisions are abandoned.
     */
    public synchronized NaturalCityPlanningResult verifyWorldgenRoot(MinecraftServer server) {
        State bound = requireArmed(server);
        NaturalCityPlanningResult current = requireBound(server);
        // Inactive results are returned unchanged; only a ready field is checked.
        if (current.status() != NaturalCityPlanningStatus.READY) {
            return current;
        }
        String pinned = current.requireField().biomeWorldgenRootSha256();
        String live = NaturalBiomeWorldgenRoot.sha256(server);
        if (pinned.equals(live)) {
            return current;
        }
        // The physical resolver is abandoned and dropped before the result becomes inactive, so it
        // is not abandoned again at stop.
        if (bound.physical != null) {
            bound.physical.abandon();
            bound.physical = null;
        }
        return settle(bound, NaturalCityPlanningResult.inactive(NaturalCityPlanningStatus.INACTIVE_WORLDGEN_DRIFT,
                "Biome/worldgen root " + live + " differs from the pinned " + pinned));
    }

    public synchronized void serverStopped(MinecraftServer server) {
        // A stop for a server that is not armed does nothing.
        if (state == null || state.server != server) {
            return;
        }
        if (state.physical != null) {
            state.physical.abandon();
        }
        // Clearing the state lets the next server arm.
        state = null;
    }

    private State requireArmed(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Both a missing state and one armed for another server fail the same way.
        if (state == null || state.server != server) {
            throw new IllegalStateException("Natural-city planning is not armed for this server");
        }
        return state;
    }
}
