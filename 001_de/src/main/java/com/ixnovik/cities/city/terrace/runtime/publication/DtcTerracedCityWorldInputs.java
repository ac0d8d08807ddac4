/*
 * Captures, on the server thread, one cross-checked set of inputs for terraced city planning: the
 * world-bound catalog and its generation receipt, the pack that holds the catalog registry, native
 * assets, the material palette, road and functional-block materials, the exact and coarse terrain
 * descriptors, and a city policy. The constructor loads each piece and compares hashes and
 * identities between them, so any mismatch throws before an instance exists. If construction
 * throws, captureSelected closes the prepared coarse context. Every accessor first calls
 * requireLive, which re-checks the thread, the closed flag, the reload objects, the classifier,
 * the structure probe and the catalog owners. On a reopen, both the legacy and the wide policy are
 * loaded, and the one whose derived capital-basis root equals the persisted root is kept.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogGenerationRepository;
import com.ixnovik.cities.catalog.CatalogGenerationSet;
import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.materialization.ActiveBlockRegistrySnapshot;
import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.materialization.TerracedRoadMaterials;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainSourceDescriptor;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftCoarseSurfaceSource;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainClassifierLifecycle;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainSourceRoot;
import com.ixnovik.cities.city.terrain.v2.SourceDescriptor;
import com.ixnovik.cities.compat.LostCitiesCompatibility;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.NativeRuntimeModRequirements;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Owns the coarse context passed in by captureSelected and closes it in close. All other fields
 * are captured once and never replaced, so requireLive can detect staleness by comparing object
 * identities.
 */
public final class DtcTerracedCityWorldInputs implements AutoCloseable {
    /**
     * Legacy policy resource; loadPolicy accepts it only if its decoded profile equals
     * LEGACY_CITY_POLICY_PROFILE, and it is loaded only as a reopen candidate.
     */
    static final ResourceLocation CITY_POLICY_ID =
            ResourceLocation.parse("b7_cities:city_planning/terraced_city_policy.json");
    /**
     * Wide policy resource, the only policy for a fresh capture and the second reopen candidate;
     * it must decode with WIDE_CITY_POLICY_PROFILE.
     */
    static final ResourceLocation WIDE_CITY_POLICY_ID = ResourceLocation.parse(
            "b7_cities:city_planning/terraced_city_policy_wide_v3.json");
    private static final String LEGACY_CITY_POLICY_PROFILE =
            "b7_cities:terraced_cut_fill_v2";
    private static final String WIDE_CITY_POLICY_PROFILE =
            "b7_cities:terraced_cut_fill_wide_v3";
    /**
     * Upper bound on catalog registry size; requireCatalogPack reads one extra byte so that a
     * registry of exactly 1_048_576 bytes passes while one of 1_048_577 bytes is rejected.
     */
    static final int MAX_CATALOG_REGISTRY_BYTES = 1_048_576;
    /**
     * Pack id that requireCitiesPack expects both as the resource's source pack id and as the id
     * of its known pack info in the neoforge namespace.
     */
    private static final String CITIES_PACK =
            "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";

    /**
     * Thread that ran the constructor; requireThread rejects use from any other thread, including
     * a later close.
     */
    private final Thread thread;
    private final MinecraftServer server;
    /**
     * Reload objects captured at construction; requireLive compares them by identity with the
     * server's current ones, so any later resource reload invalidates this instance.
     */
    private final ResourceManager reload;
    private final ReloadableServerResources reloadable;
    private final NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier;
    private final PotentialStructureConflictProbe structureProbe;
    private final NativeMinecraftCoarseSurfaceSource.Context coarseContext;
    private final SourceDescriptor coarseDescriptor;
    private final WorldCatalogPinResolver.BoundCatalog boundCatalog;
    private final CatalogGenerationSet.GenerationReceipt generationReceipt;
    private final PackResources sourcePack;
    private final NativeAssetCatalog nativeAssets;
    private final ActiveBlockRegistrySnapshot registry;
    private final TerraceMaterialPalette palette;
    private final TerracedRoadMaterials.Resolved roads;
    private final TerracedFunctionalBlockPlan.PreparedMaterials materials;
    private final TerracedCityPolicy cityPolicy;
    private final NativeMinecraftExactTerrainSourceRoot.Receipt exactTerrainSource;
    private final TerracedWorldPinIdentity worldPinIdentity;
    /**
     * Shared by reference with the runnables returned from detachedLiveCheck, so closing this
     * instance also fails those checks.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private DtcTerracedCityWorldInputs(
            MinecraftServer server,
            NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
            PotentialStructureConflictProbe structureProbe,
            NativeMinecraftCoarseSurfaceSource.Context coarseContext,
            CapitalSettlementLayout reopenLayout,
            String reopenBasisBindingRootSha256) {
        this.thread = Thread.currentThread();
        this.server = server;
        this.classifier = classifier;
        this.structureProbe = structureProbe;
        this.coarseContext = coarseContext;
        this.reload = Objects.requireNonNull(
                server.m_177941_(), "actual reload resources");
        this.reloadable = Objects.requireNonNull(
                server.getServerResources().f_206585_(),
                "actual server-data resources");
        this.coarseDescriptor = coarseContext.descriptor();
        // Catalog and receipt are read from the server once and later compared by identity in
        // requireLive; the next two checks tie the receipt to the catalog's exact snapshot and
        // pin.
        this.boundCatalog = DtcCities.requireBoundWorldCatalog(server);
        this.generationReceipt = DtcCities.requireBoundCatalogGeneration(server);
        generationReceipt.requireExactSnapshot(boundCatalog.snapshot());
        require(boundCatalog.pin().exactlyMatches(generationReceipt.descriptor()),
                "Terraced inputs require the exact world-pinned catalog generation");
        // The pack holding the catalog registry becomes the anchor for every later lookup, because
        // lookupBoundResource accepts a resource only when its pack is this same object.
        this.sourcePack = requireCatalogPack(
                reload.m_213713_(
                        CatalogGenerationRepository.REGISTRY_ID)
                        .orElseThrow(() -> new IllegalStateException(
                                "Missing source catalog generation registry")),
                generationReceipt.registrySha256());

        // Each requireBoundResource call proves the resource comes from sourcePack before the
        // matching load reads it through reload directly.
        requireBoundResource(NativeAssetCatalog.INDEX_ID);
        // Binds the native assets to the catalog root hash and to the set of building ids in the
        // bound snapshot, so assets are tied to this exact catalog generation.
        this.nativeAssets = NativeAssetCatalog.load(reload)
                .bindToCatalog(
                        boundCatalog.pin().rootSha256(),
                        Set.copyOf(boundCatalog.snapshot()
                                .buildings().stream()
                                .map(BuildingDefinition::id)
                                .toList()));
        NativeRuntimeModRequirements.requireInstalled(nativeAssets);

        requireBoundResource(TerraceMaterialPalette.RESOURCE_ID);
        this.palette = TerraceMaterialPalette.load(reload);
        requireBoundResource(TerracedRoadMaterials.RESOURCE_ID);
        // Palette and road materials go through one preparation step that also yields the block
        // registry snapshot, so the three values below come from the same selection.
        TerracedFunctionalBlockPlan.PreparedSelection selection = TerracedFunctionalBlockPlan
                .prepareSelection(
                        palette, TerracedRoadMaterials.load(reload));
        this.registry = selection.registry();
        this.roads = selection.roads();
        this.materials = selection.materials();
        // The registry root must equal the registry root recorded by both the roads and the
        // materials, and the palette root must equal the one the materials were prepared from; any
        // difference throws.
        require(registry.rootSha256()
                        .equals(roads.activeRegistryRootSha256())
                        && registry.rootSha256()
                        .equals(materials.activeRegistryRootSha256())
                        && palette.rootSha256()
                        .equals(materials.paletteRootSha256()),
                "Cold terraced material inputs differ from their registry or palette source");

        // Fresh inputs use the wide policy only; a reopen loads both the
        // legacy and the wide policy and later keeps the one whose capital
        // basis matches the persisted root.
        List<TerracedCityPolicy> reopenPolicyCandidates =
                reopenLayout == null
                        ? List.of(loadFreshPolicy(this::lookupBoundResource))
                        : loadReopenPolicyCandidates(
                        this::lookupBoundResource);

        // Must be assigned before cityPolicy, because the reopen selector lambda calls
        // worldPinForPolicy, which reads exactTerrainSource together with nativeAssets, registry,
        // palette, coarseContext and boundCatalog, all assigned above.
        this.exactTerrainSource = NativeMinecraftExactTerrainSourceRoot
                .capture(server, classifier, coarseContext);
        ExactTerrainSourceDescriptor exactDescriptor =
                exactTerrainSource.descriptor();
        // Besides matching seed, dimension, Y range and classifier root between the exact and
        // coarse descriptors, this also requires the coarse generator root to equal its settings
        // root.
        require(exactDescriptor.worldSeed() == coarseDescriptor.worldSeed()
                        && exactDescriptor.dimensionId().equals(
                        coarseDescriptor.dimensionId())
                        && exactDescriptor.minimumY()
                        == coarseDescriptor.minimumY()
                        && exactDescriptor.maximumYExclusive()
                        == coarseDescriptor.maximumYExclusive()
                        && exactDescriptor.classifierRootSha256().equals(
                        coarseDescriptor.classifierRootSha256())
                        && coarseDescriptor.generatorRootSha256().equals(
                        coarseDescriptor.settingsRootSha256()),
                "Cold coarse/exact source world or classifier identities differ");
        // A fresh capture keeps the single wide candidate. A reopen derives a capital-basis root
        // for each candidate from its world pin, the policy and the persisted layout, and keeps
        // the candidate whose root matches.
        this.cityPolicy = reopenLayout == null
                ? reopenPolicyCandidates.get(0)
                : selectReopenPolicy(
                reopenPolicyCandidates,
                reopenBasisBindingRootSha256,
                policy -> DtcTerracedCapitalPlanningBasisFactory.create(
                        worldPinForPolicy(policy), policy, reopenLayout)
                        .rootSha256());
        this.worldPinIdentity = worldPinForPolicy(cityPolicy);
        // Final live check confirms that no reload, closure or owner change happened while the
        // inputs were being captured.
        requireLive();
    }

    /**
     * Fresh capture: passes null for both reopen arguments, so the wide policy is chosen.
     */
    public static DtcTerracedCityWorldInputs capture(
            MinecraftServer server,
            NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
            PotentialStructureConflictProbe structureProbe) {
        return captureSelected(
                server, classifier, structureProbe, null, null);
    }

    public static DtcTerracedCityWorldInputs captureForReopen(
            MinecraftServer server,
            NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
            PotentialStructureConflictProbe structureProbe,
            CapitalSettlementLayout persistedLayout,
            String persistedBasisRootSha256) {
        // Both reopen values are required here; captureSelected separately rejects supplying only
        // one of the pair.
        Objects.requireNonNull(
                persistedLayout, "persisted capital settlement layout");
        Objects.requireNonNull(persistedBasisRootSha256,
                "persisted capital-basis binding root");
        return captureSelected(
                server,
                classifier,
                structureProbe,
                persistedLayout,
                persistedBasisRootSha256);
    }

    /**
     * Shared entry for both capture modes; it validates arguments and the thread before preparing
     * the coarse context, so a failed precondition leaves nothing to close.
     */
    private static DtcTerracedCityWorldInputs captureSelected(
            MinecraftServer server,
            NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
            PotentialStructureConflictProbe structureProbe,
            CapitalSettlementLayout reopenLayout,
            String reopenBasisBindingRootSha256) {
        Objects.requireNonNull(server, "actual terraced server");
        Objects.requireNonNull(classifier, "actual classifier snapshot");
        Objects.requireNonNull(structureProbe, "actual active structure probe");
        // Both null means a fresh capture and both non-null means a reopen; a single null throws.
        require((reopenLayout == null) == (reopenBasisBindingRootSha256 == null),
                "Reopen layout and capital-basis binding root must be supplied together");
        require(server.m_18695_(),
                "Terraced world inputs must be prepared on the server thread");
        // If construction fails there is no instance to own the prepared
        // coarse context, so it is closed here.
        NativeMinecraftCoarseSurfaceSource.Context coarseContext =
                NativeMinecraftCoarseSurfaceSource.prepareContext(
                        server, classifier, structureProbe);
        try {
            return new DtcTerracedCityWorldInputs(
                    server,
                    classifier,
                    structureProbe,
                    coarseContext,
                    reopenLayout,
                    reopenBasisBindingRootSha256);
        } catch (Error | RuntimeException failure) {
            try {
                coarseContext.close();
            } catch (Error | RuntimeException cleanupFailure) {
                // Throwable.addSuppressed throws IllegalArgumentException when given the throwable
                // itself, so a close that rethrows the same failure is not attached to it.
                if (cleanupFailure != failure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Loads the legacy policy; it is used only inside loadReopenPolicyCandidates.
     */
    static TerracedCityPolicy loadPolicy(
            Function<ResourceLocation, Optional<Resource>> boundLookup) {
        return loadPolicyResource(
                CITY_POLICY_ID, LEGACY_CITY_POLICY_PROFILE, boundLookup);
    }

    static TerracedCityPolicy loadFreshPolicy(
            Function<ResourceLocation, Optional<Resource>> boundLookup) {
        return loadPolicyResource(
                WIDE_CITY_POLICY_ID, WIDE_CITY_POLICY_PROFILE, boundLookup);
    }

    /**
     * Returns legacy first and wide second, and requires distinct roots so that the two candidates
     * can never produce the same binding for the same reasons.
     */
    static List<TerracedCityPolicy> loadReopenPolicyCandidates(
            Function<ResourceLocation, Optional<Resource>> boundLookup) {
        Function<ResourceLocation, Optional<Resource>> lookup = Objects.requireNonNull(
                boundLookup, "terraced policy lookup");
        TerracedCityPolicy legacy = loadPolicy(lookup);
        TerracedCityPolicy fresh = loadFreshPolicy(lookup);
        require(!legacy.rootSha256().equals(fresh.rootSha256()),
                "Terraced reopen policies must have distinct source roots");
        return List.of(legacy, fresh);
    }

    /**
     * Works out each candidate's binding root and keeps the one equal to the persisted root. For
     * example, if legacy yields root A and wide yields root B, a persisted root B selects wide; if
     * both yield B, it throws for multiple matches; if neither matches, it throws for no match.
     */
    static TerracedCityPolicy selectReopenPolicy(
            List<TerracedCityPolicy> candidates,
            String persistedBindingRootSha256,
            Function<TerracedCityPolicy, String> exactBindingRoot) {
        List<TerracedCityPolicy> validCandidates = List.copyOf(Objects.requireNonNull(
                candidates, "source-bound terraced reopen policies"));
        String expectedRoot = Objects.requireNonNull(
                persistedBindingRootSha256, "persisted capital-basis binding root");
        Function<TerracedCityPolicy, String> bindingRoot = Objects.requireNonNull(
                exactBindingRoot, "exact capital-basis binding factory");
        // Rejects any list that does not hold exactly two candidates with different policy roots,
        // including a list that repeats one policy.
        require(validCandidates.size() == 2
                        && validCandidates.stream()
                        .map(TerracedCityPolicy::rootSha256)
                        .distinct()
                        .count() == 2L,
                "Terraced reopen requires exactly two distinct source-bound policy candidates");
        // Only lowercase hex of length 64 passes, so an uppercase digest or one with whitespace is
        // rejected before any candidate is evaluated.
        require(expectedRoot.matches("[0-9a-f]{64}"),
                "Persisted capital-basis binding root is not SHA-256");
        TerracedCityPolicy selected = null;
        for (TerracedCityPolicy candidate : validCandidates) {
            String derived = Objects.requireNonNull(
                    bindingRoot.apply(candidate), "exact capital-basis binding root");
            // Each derived root is format-checked even when it will not match, so a malformed
            // factory result always throws.
            require(derived.matches("[0-9a-f]{64}"),
                    "Derived capital-basis binding root is not SHA-256");
            if (!derived.equals(expectedRoot)) {
                continue;
            }
            require(selected == null,
                    "Persisted capital-basis binding matches multiple terraced policies");
            selected = candidate;
        }
        require(selected != null,
                "Persisted capital-basis binding matches no source-bound terraced policy");
        return selected;
    }

    /**
     * Looks up the policy through the given lookup, which may be the instance's pack-bound lookup,
     * checks the pack, decodes at most 65_537 bytes, and accepts the policy only if its profile
     * matches.
     */
    private static TerracedCityPolicy loadPolicyResource(
            ResourceLocation id,
            String expectedProfile,
            Function<ResourceLocation, Optional<Resource>> boundLookup) {
        Resource resource = Objects.requireNonNull(
                boundLookup, "terraced policy lookup")
                .apply(id)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Missing terraced city policy " + id));
        // The pack check runs before any bytes are read, so a resource from another pack is never
        // decoded.
        requireCitiesPack(resource, id);
        try (InputStream input = resource.m_215507_()) {
            TerracedCityPolicy policy = TerracedCityPolicy.decode(
                    input.readNBytes(65_537));
            if (!expectedProfile.equals(policy.profileId())) {
                throw new IllegalArgumentException(
                        "Wrong terraced city policy profile for " + id);
            }
            return policy;
        } catch (IOException exception) {
            throw new IllegalArgumentException(
                    "Cannot read the source-bound terraced city policy", exception);
        }
    }

    /**
     * Builds the world identity from the exact descriptor, catalog pin, native asset root,
     * generator root, structure and materialization roots, registry, palette, classifier and
     * canonical roots, plus the policy root. Within one instance only the policy argument varies,
     * so the two reopen candidates get identities that differ only in their policy root.
     */
    private TerracedWorldPinIdentity worldPinForPolicy(
            TerracedCityPolicy policy) {
        ExactTerrainSourceDescriptor exact = exactTerrainSource.descriptor();
        WorldCatalogPin pin = boundCatalog.pin();
        return new TerracedWorldPinIdentity(
                exact.worldSeed(),
                exact.dimensionId(),
                exact.minimumY(),
                exact.maximumYExclusive(),
                new TerracedWorldPinIdentity.WorldCatalogPinBinding(
                        "dtc-cities-world-catalog-pin-v1",
                        pin.catalogId(),
                        pin.revision(),
                        pin.rootSha256()),
                new TerracedWorldPinIdentity.NativeAssetBinding(
                        "b7_cities:native_assets/licensed_buildings_v2",
                        nativeAssets.assetRootSha256()),
                new TerracedWorldPinIdentity.BiomeWorldgenBinding(
                        "dtc-cities-natural-biome-worldgen-root-v3",
                        3,
                        coarseDescriptor.generatorRootSha256()),
                coarseContext.structurePolicyRootSha256(),
                registry.rootSha256(),
                palette.rootSha256(),
                exact.classifierRootSha256(),
                exact.canonicalRootSha256(),
                new TerracedWorldPinIdentity.LostCitiesBinding(
                        LostCitiesCompatibility.RUNTIME_CONTRACT_ROOT_SHA256,
                        coarseContext.materializationRootSha256()),
                policy.rootSha256());
    }

    /**
     * Hashes the registry bytes and compares the lowercase hex with the receipt's value; on
     * success it returns the pack that holds the resource, which becomes sourcePack.
     */
    static PackResources requireCatalogPack(
            Resource resource, String expectedGenerationRegistrySha256) {
        requireCitiesPack(
                Objects.requireNonNull(resource, "actual catalog registry resource"),
                CatalogGenerationRepository.REGISTRY_ID);
        try (InputStream input = resource.m_215507_()) {
            byte[] registryBytes = input.readNBytes(
                    MAX_CATALOG_REGISTRY_BYTES + 1);
            // An empty registry fails here too, because the length must be at least 1.
            require(registryBytes.length > 0
                            && registryBytes.length <= MAX_CATALOG_REGISTRY_BYTES,
                    "Catalog generation registry byte budget exceeded");
            // HexFormat.of() yields lowercase hex, so the comparison below succeeds only if the
            // expected value is also lowercase.
            String actualSha = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(registryBytes));
            require(actualSha.equals(expectedGenerationRegistrySha256),
                    "Actual catalog registry bytes differ from the bound generation receipt");
            return resource.m_247173_();
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot read source-bound catalog registry", exception);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch is treated as impossible.
            throw new AssertionError(exception);
        }
    }

    /**
     * Both tests must hold: the source pack id equals CITIES_PACK, and known pack info exists
     * whose namespace is neoforge and whose id is CITIES_PACK. An absent pack info fails the
     * second test.
     */
    private static void requireCitiesPack(
            Resource resource, ResourceLocation resourceId) {
        boolean publisherPack =
                CITIES_PACK.equals(Port211.sourcePackId(resource, resourceId))
                        && !Port211.knownPackInfo(resource, resourceId)
                        .filter(info -> info.namespace().equals("neoforge")
                                && info.id().equals(CITIES_PACK))
                        .isEmpty();
        if (!publisherPack) {
            throw new IllegalArgumentException(
                    "Terraced input must come from the built-in Cities pack");
        }
    }

    /**
     * An absent resource passes through as empty for the caller to handle; a present one must
     * belong to the identical sourcePack object, otherwise the lookup throws.
     */
    private Optional<Resource> lookupBoundResource(ResourceLocation resourceId) {
        Optional<Resource> resource = reload.m_213713_(
                Objects.requireNonNull(resourceId, "bound resource ID"));
        resource.ifPresent(value -> require(
                value.m_247173_() == sourcePack,
                "Terraced input resource belongs to a different catalog source pack: "
                        + resourceId));
        return resource;
    }

    private Resource requireBoundResource(ResourceLocation resourceId) {
        return lookupBoundResource(resourceId)
                .orElseThrow(() -> new IllegalStateException(
                        "Missing source-bound terraced input " + resourceId));
    }

    /**
     * Backs sourceBoundLookup; it repeats the live check on every lookup, so a lookup function
     * kept after a reload or close throws instead of resolving.
     */
    private Optional<Resource> liveSourceBoundResource(
            ResourceLocation resourceId) {
        requireLive();
        return lookupBoundResource(resourceId);
    }

    /**
     * Besides its own thread, closed-flag and reload-identity tests, it delegates to the
     * classifier and to DtcCities for the structure probe, then requires the same coarse
     * descriptor, catalog and receipt objects.
     */
    public void requireLive() {
        requireThread();
        require(!closed.get()
                        && server.m_177941_() == reload
                        && server.getServerResources().f_206585_() == reloadable,
                "Terraced world inputs are closed or belong to a different reload");
        classifier.requireSource(server, reloadable);
        DtcCities.requireActiveStructureProbe(server, structureProbe);
        require(coarseContext.descriptor() == coarseDescriptor
                        && DtcCities.requireBoundWorldCatalog(server)
                        == boundCatalog
                        && DtcCities.requireBoundCatalogGeneration(server)
                        == generationReceipt,
                "Terraced world inputs no longer belong to their exact coarse/catalog owners");
    }

    /**
     * The returned runnable captures only the closed flag, the classifier and its binding root at
     * creation time, never this instance, and it does not check the thread. It fails once the
     * inputs are closed or once the classifier reports a different binding root.
     */
    Runnable detachedLiveCheck() {
        requireLive();
        AtomicBoolean dependencyClosed = closed;
        NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot dependencyClassifier = classifier;
        String classifierRoot = dependencyClassifier.bindingRootSha256();
        return () -> {
            require(!dependencyClosed.get(),
                    "Detached terraced inputs were closed");
            require(
                    dependencyClassifier.bindingRootSha256()
                            .equals(classifierRoot),
                    "Detached terraced classifier epoch changed");
            // The closed flag is read again after the classifier is read, so a close that happens
            // during the check is still reported.
            require(!dependencyClosed.get(),
                    "Detached terraced inputs closed during lifetime check");
        };
    }

    /**
     * Compares by identity: a different server object throws even if it is equivalent.
     */
    public void requireSource(MinecraftServer actualServer) {
        requireLive();
        require(server == Objects.requireNonNull(
                        actualServer, "actual preparation server"),
                "Terraced inputs belong to another server");
    }

    /**
     * Both conditions must hold: the caller is the recorded thread and the server's thread check
     * passes.
     */
    private void requireThread() {
        require(Thread.currentThread() == thread
                        && server.m_18695_(),
                "Terraced world inputs must remain on their preparing server thread");
    }

    /**
     * Like every accessor below, it runs the full live check before returning a value that was
     * captured at construction.
     */
    public TerracedWorldPinIdentity worldPinIdentity() {
        requireLive();
        return worldPinIdentity;
    }

    public WorldCatalogPinResolver.BoundCatalog boundCatalog() {
        requireLive();
        return boundCatalog;
    }

    public CatalogGenerationSet.GenerationReceipt generationReceipt() {
        requireLive();
        return generationReceipt;
    }

    public NativeAssetCatalog nativeAssets() {
        requireLive();
        return nativeAssets;
    }

    public ActiveBlockRegistrySnapshot registry() {
        requireLive();
        return registry;
    }

    public TerraceMaterialPalette palette() {
        requireLive();
        return palette;
    }

    public TerracedRoadMaterials.Resolved roads() {
        requireLive();
        return roads;
    }

    public TerracedFunctionalBlockPlan.PreparedMaterials materials() {
        requireLive();
        return materials;
    }

    public TerracedCityPolicy cityPolicy() {
        requireLive();
        return cityPolicy;
    }

    /**
     * Reads the descriptor from the captured exact-terrain receipt on each call rather than
     * storing it separately.
     */
    public ExactTerrainSourceDescriptor exactTerrainDescriptor() {
        requireLive();
        return exactTerrainSource.descriptor();
    }

    public NativeMinecraftCoarseSurfaceSource.Context coarseContext() {
        requireLive();
        return coarseContext;
    }

    /**
     * The package-private accessors expose the raw construction arguments to same-package code
     * under the same live check.
     */
    MinecraftServer server() {
        requireLive();
        return server;
    }

    NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifierSnapshot() {
        requireLive();
        return classifier;
    }

    PotentialStructureConflictProbe structureProbe() {
        requireLive();
        return structureProbe;
    }

    /**
     * Return a pack-bound lookup whose every resource resolution first
     * proves that the exact terraced state authorizing the lookup is
     * still current.
     */
    public Function<ResourceLocation, Optional<Resource>> sourceBoundLookup() {
        // The returned function holds this instance and re-runs requireLive on each lookup, not
        // only when it is created.
        requireLive();
        return this::liveSourceBoundResource;
    }

    /** These inputs never authorize runtime use. */
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Constant false, like runtimeEligible.
     */
    public boolean authorizesMaterialization() {
        return false;
    }

    @Override
    public void close() {
        // Only the preparing thread may close. The flag is set before the context is closed, so
        // even if the context close throws, the instance and its detached checks already report
        // closed.
        requireThread();
        closed.set(true);
        coarseContext.close();
    }

    /**
     * Every failure raised through this helper is an IllegalStateException; policy lookup and
     * profile errors use IllegalArgumentException instead.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
