/*
 * Gates configured-feature placement during world generation. enter checks the receiver, the
 * failure state, the materialization-session binding, any terraced binding and the capital surface
 * layout. From these it picks the write authority for a placement, opens the matching
 * DtcConfiguredFeatureWriteScopeCore scope and wraps it in a Scope; closing a real Scope twice
 * throws. While a core scope is active, the allows* hooks first confirm that a block write, entity
 * spawn, scheduled tick or postprocessing mark reaches the active region, then send it to the core
 * for a decision. Before placement, the permits* methods ask the selectors that enter uses whether
 * the exact Lost Cities placed feature may run at an origin. Most errors become exceptions built
 * by NativeLostCitiesFailureState.fail, and later entries check its failed flag.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.city.runtime.CapitalTerrainTransitionSelector;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import com.mojang.logging.LogUtils;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.ticks.WorldGenTickAccess;

import org.slf4j.Logger;

/**
 * Resolves the write authority of a configured feature placed in the
 * overworld and checks every write made while its scope is open.
 */
public final class DtcConfiguredFeatureWriteScope {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Registry id of the Lost Cities feature type. exactNativeConfigured compares a configured
     * feature's type against it before it checks instance identity.
     */
    private static final ResourceLocation LOST_CITY_FEATURE_ID =
            ResourceLocation.fromNamespaceAndPath("lostcities", "lostcity");
    /**
     * One id serves both the configured-feature key and the placed-feature key below. Both
     * registries must hold an entry under it, or the lookups that use these keys throw.
     */
    private static final ResourceLocation LOST_CITY_CONFIGURED_ID =
            ResourceLocation.fromNamespaceAndPath("lostcities", "lostcities");
    private static final ResourceKey<ConfiguredFeature<?, ?>> LOST_CITY_CONFIGURED_KEY =
            ResourceKey.m_135785_(Registries.f_256911_, LOST_CITY_CONFIGURED_ID);
    private static final ResourceKey<PlacedFeature> LOST_CITY_PLACED_KEY =
            ResourceKey.m_135785_(Registries.f_256988_, LOST_CITY_CONFIGURED_ID);
    /**
     * Feature-type id for which enter returns a no-op scope, but only when no core scope is
     * already active. Nested inside an active scope, such a feature goes through full resolution
     * like any other.
     */
    private static final ResourceLocation ROAD_CORRIDOR_FEATURE_ID =
            ResourceLocation.fromNamespaceAndPath("b7_roads", "corridor_road");

    private DtcConfiguredFeatureWriteScope() {
    }

    /**
     * Resolves authority in a fixed order: receiver and dimension checks, failure state,
     * road-corridor bypass, binding and armed consistency, then the choice of one of five core
     * scopes. Whenever no checking applies, it returns a Scope with null server and delegate,
     * whose close does nothing.
     */
    public static Scope enter(
            ConfiguredFeature<?, ?> feature,
            WorldGenLevel level,
            BlockPos origin
    ) {
        Objects.requireNonNull(feature, "configured feature");
        Objects.requireNonNull(level, "worldgen level");
        Objects.requireNonNull(origin, "configured-feature origin");
        // A level that is not a WorldGenRegion is unchecked unless a scope is already open. In
        // that case the nested call would switch receivers, so it fails.
        if (!(level instanceof WorldGenRegion region)) {
            if (DtcConfiguredFeatureWriteScopeCore.active()) {
                throw failActive(
                        "Nested configured feature changed the active WorldGenRegion",
                        null
                );
            }
            return new Scope(null, null);
        }

        // Identity comparison: a nested enter must use the very region the active scope was opened
        // on.
        if (DtcConfiguredFeatureWriteScopeCore.active()
                && DtcConfiguredFeatureWriteScopeCore.activeWorld() != region) {
            throw failActive(
                    "Nested configured feature changed the active WorldGenRegion",
                    null
            );
        }
        MinecraftServer server = region.m_6018_().m_7654_();
        // Regions whose dimension key is not Level.f_46428_ get a no-op scope, again only when
        // nothing is active.
        if (!Level.f_46428_.equals(region.m_6018_().m_46472_())) {
            if (DtcConfiguredFeatureWriteScopeCore.active()) {
                throw failActive(
                        "Nested configured feature changed the active dimension",
                        null
                );
            }
            return new Scope(null, null);
        }
        // Once the failure state is set, no further scope may open. This runs before the road
        // bypass, so even a bypassed feature fails here.
        if (NativeLostCitiesFailureState.INSTANCE.isFailed(server)) {
            throw fail(server, "Configured-feature write scope entered after failure", null);
        }

        if (!DtcConfiguredFeatureWriteScopeCore.active()
                && ROAD_CORRIDOR_FEATURE_ID.equals(BuiltInRegistries.f_256810_.m_7981_(
                feature.f_65377_()))) {
            return new Scope(null, null);
        }
        Optional<NaturalCityMaterializationSessions.Binding> sessionBinding =
                NaturalCityMaterializationSessions.INSTANCE.binding(server);
        boolean armed = NativeLostCitiesFailureState.INSTANCE.isArmed(server);
        NaturalCityMaterializationSessions.Binding nativeBinding =
                sessionBinding.orElse(null);
        // Binding and armed flag must agree. With no binding, an armed state or an active scope
        // fails, and neither gives a no-op scope. A binding present while unarmed fails. Only a
        // present binding with an armed state continues.
        if (nativeBinding == null) {
            if (armed || DtcConfiguredFeatureWriteScopeCore.active()) {
                throw fail(
                        server,
                        "Armed configured-feature write scope has no materialization binding",
                        null
                );
            }
            return new Scope(null, null);
        }
        if (!armed) {
            throw fail(
                    server,
                    "Configured-feature write scope has an unarmed materialization binding",
                    null
            );
        }
        // Everything below runs inside one catch, so registry lookups, selector errors and the
        // IllegalStateExceptions thrown directly here are all reported through fail with the
        // original as cause.
        try {
            DtcTerracedRuntimeTargetBinding terracedBinding =
                    DtcTerracedRuntimeTargetBinding.current(server).orElse(null);
            // A terraced binding, when present, is checked against this region by requireRegion
            // before any disposition is read from it.
            if (terracedBinding != null) {
                terracedBinding.requireRegion(region);
            }
            boolean exactNativeFeature = exactNativeConfigured(region, feature);
            int chunkX = SectionPos.m_123171_(origin.m_123341_());
            int chunkZ = SectionPos.m_123171_(origin.m_123343_());
            // The exact native feature must be placed in the region's chunk from m_143488_(),
            // which the messages call the generation center; other features may sit in any chunk.
            // Example: an origin in chunk 3,4 with that chunk at 3,5 throws here.
            if (exactNativeFeature && (region.m_143488_().f_45578_ != chunkX
                    || region.m_143488_().f_45579_ != chunkZ)) {
                throw new IllegalStateException(
                        "Exact Lost Cities feature origin differs from the generation center at chunk "
                                + chunkX + "," + chunkZ
                );
            }
            // A disposition is read only for the exact native feature under a terraced binding.
            // Otherwise it stays null, which usesTerracedAuthority accepts only for non-native
            // features.
            DtcConfiguredFeatureWriteScopeCore.TerracedDisposition terracedDisposition =
                    exactNativeFeature && terracedBinding != null
                            ? terracedBinding.dispositionFor(chunkX, chunkZ)
                            : null;
            // Short-circuits when there is no terraced binding, so from this call site
            // usesTerracedAuthority sees the exact feature only after dispositionFor has been
            // called.
            boolean decoratorTerraced =
                    terracedBinding != null
                            && usesTerracedAuthority(exactNativeFeature, terracedDisposition);
            // This selection and the two halo selections below all require that no terraced
            // binding exists, so none can coincide with decoratorTerraced. Each also excludes the
            // ones before it, so at most one of the three is true.
            boolean terrainTransition = exactNativeFeature && terracedBinding == null
                    && selectsTerrainTransition(region, origin, nativeBinding);
            // The procedural halo is tried only when the terrain transition did not select the
            // chunk. A non-null result is handed to the core scope as its selection.
            DtcFlatProceduralHaloSelection.Selected haloSelection =
                    exactNativeFeature && !terrainTransition && terracedBinding == null
                            ? selectsProceduralHalo(region, origin, nativeBinding)
                            : null;
            // The readback is fetched for every feature, but only the exact native feature can
            // reach selectsExteriorHalo.
            FlatCapitalHaloOwnership.VerifiedIndex ownershipIndex =
                    exteriorHaloReadback().orElse(null);
            boolean exteriorHalo = exactNativeFeature && !terrainTransition
                    && haloSelection == null && terracedBinding == null
                    && ownershipIndex != null
                    && selectsExteriorHalo(
                            region, origin, nativeBinding, ownershipIndex);
            // Chooses the core scope in priority order: terrain transition, procedural halo,
            // exterior halo, terraced, then the plain native scope. The last argument decides
            // chunk membership. The procedural halo accepts only the origin chunk itself. The
            // exterior halo accepts any chunk the readback claims with kind EXTERIOR_HALO. The
            // others take their per-chunk answer from the binding.
            DtcConfiguredFeatureWriteScopeCore.Scope delegate =
                    terrainTransition
                            ? DtcConfiguredFeatureWriteScopeCore.enterTerrainTransition(
                                    region,
                                    nativeBinding,
                                    origin.m_7949_(),
                                    chunkX,
                                    chunkZ,
                                    nativeBinding::actionFor
                            )
                            : haloSelection != null
                                    ? DtcConfiguredFeatureWriteScopeCore.enterExteriorHalo(
                                            region,
                                            haloSelection,
                                            origin.m_7949_(),
                                            chunkX,
                                            chunkZ,
                                            (x, z) -> x == chunkX && z == chunkZ
                                    )
                                    : exteriorHalo
                                            ? DtcConfiguredFeatureWriteScopeCore.enterExteriorHalo(
                                            region,
                                            ownershipIndex,
                                            origin.m_7949_(),
                                            chunkX,
                                            chunkZ,
                                            (x, z) -> ownershipIndex.ownerAtChunk(x, z)
                                                    .filter(claim -> claim.kind()
                                                            == FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO)
                                                    .isPresent()
                                    )
                            : decoratorTerraced
                                ? DtcConfiguredFeatureWriteScopeCore.enterTerraced(
                                        region,
                                        terracedBinding,
                                        origin.m_7949_(),
                                        chunkX,
                                        chunkZ,
                                        exactNativeFeature,
                                        terracedBinding::dispositionFor
                                )
                                : DtcConfiguredFeatureWriteScopeCore.enter(
                                        region,
                                        nativeBinding,
                                        origin.m_7949_(),
                                        chunkX,
                                        chunkZ,
                                        exactNativeFeature,
                                        nativeBinding::actionFor
                                );
            // The server is kept so that Scope.close can report its failures against it.
            return new Scope(server, delegate);
        } catch (RuntimeException | LinkageError exception) {
            // LinkageError is caught together with runtime exceptions, so a missing or mismatched
            // class in the called code also ends as an exception from fail instead of escaping.
            throw fail(
                    server,
                    "Configured-feature authority resolution failed",
                    exception
            );
        }
    }

    /**
     * Permits the placement only for the exact Lost Cities placed feature
     * when its origin is selected as a capital terrain transition. A
     * terraced binding never permits it.
     */
    public static boolean permitsTerrainTransition(PlacementContext context,
            BlockPos origin) {
        Objects.requireNonNull(context, "placement context");
        Objects.requireNonNull(origin, "placement origin");
        WorldGenLevel level = Objects.requireNonNull(
                context.m_191831_(), "placement level");
        // Non-region levels and other dimensions are simply not permitted. Unlike enter, this
        // method checks for no active scope.
        if (!(level instanceof WorldGenRegion region)
                || !Level.f_46428_.equals(region.m_6018_().m_46472_())) {
            return false;
        }
        MinecraftServer server = region.m_6018_().m_7654_();
        // A failed state throws instead of returning false, so placement stops rather than quietly
        // skipping.
        if (NativeLostCitiesFailureState.INSTANCE.isFailed(server)) {
            throw fail(
                    server, "Terrain-transition placement entered after failure", null);
        }
        NaturalCityMaterializationSessions.Binding binding =
                NaturalCityMaterializationSessions.INSTANCE
                        .binding(server)
                        .orElse(null);
        if (binding == null || !NativeLostCitiesFailureState.INSTANCE.isArmed(server)) {
            return false;
        }
        try {
            // The context may carry no placed feature. In that case the placement cannot be the
            // exact one.
            PlacedFeature feature = context.m_191832_().orElse(null);
            if (feature == null) {
                return false;
            }
            // The registry entry must exist. If it is absent, the exception is thrown inside the
            // try and reported through fail.
            Holder<PlacedFeature> expectedPlacement = region.m_9598_()
                    .m_255025_(Registries.f_256988_)
                    .m_254902_(LOST_CITY_PLACED_KEY)
                    .<IllegalStateException>orElseThrow(
                            () -> new IllegalStateException(
                                    "Missing exact masked Lost Cities placed feature "
                                            + LOST_CITY_CONFIGURED_ID));
            // Reference comparison: an equal but distinct placed-feature instance is not accepted.
            if (feature != expectedPlacement.m_203334_()) {
                return false;
            }
            // Terraced bindings never take terrain transitions.
            if (DtcTerracedRuntimeTargetBinding.current(server).isPresent()) {
                return false;
            }
            // Uses the same selector and inputs that enter uses for the exact native feature.
            return selectsTerrainTransition(region, origin, binding);
        } catch (RuntimeException | LinkageError exception) {
            throw fail(
                    server,
                    "Terrain-transition placement selection failed",
                    exception
            );
        }
    }

    /**
     * Makes the same placed-feature identity check as permitsTerrainTransition. Here, however, a
     * failed or unarmed state, or any terraced binding, returns false instead of throwing. The
     * answer is whether selectsProceduralHalo finds a selection.
     */
    public static boolean permitsProceduralHalo(
            PlacementContext context,
            BlockPos origin
    ) {
        Objects.requireNonNull(context, "placement context");
        Objects.requireNonNull(origin, "placement origin");
        if (!(context.m_191831_() instanceof WorldGenRegion region)
                || !Level.f_46428_.equals(region.m_6018_().m_46472_())) {
            return false;
        }
        MinecraftServer server = region.m_6018_().m_7654_();
        // These three checks run before the binding lookup and outside the try, so they never
        // reach fail.
        if (NativeLostCitiesFailureState.INSTANCE.isFailed(server)
                || !NativeLostCitiesFailureState.INSTANCE.isArmed(server)
                || DtcTerracedRuntimeTargetBinding.current(server).isPresent()) {
            return false;
        }
        NaturalCityMaterializationSessions.Binding binding =
                NaturalCityMaterializationSessions.INSTANCE
                        .binding(server)
                        .orElse(null);
        if (binding == null) {
            return false;
        }
        try {
            PlacedFeature feature = context.m_191832_().orElse(null);
            if (feature == null) {
                return false;
            }
            Holder<PlacedFeature> expectedPlacement = region.m_9598_()
                    .m_255025_(Registries.f_256988_)
                    .m_254902_(LOST_CITY_PLACED_KEY)
                    .<IllegalStateException>orElseThrow(
                            () -> new IllegalStateException(
                                    "Missing exact masked Lost Cities placed feature "
                                            + LOST_CITY_CONFIGURED_ID));
            if (feature != expectedPlacement.m_203334_()) {
                return false;
            }
            return selectsProceduralHalo(region, origin, binding) != null;
        } catch (RuntimeException | LinkageError exception) {
            throw fail(
                    server,
                    "Procedural exterior-halo placement selection failed",
                    exception
            );
        }
    }

    /**
     * Checks the readback first, so with no readback it returns false without touching the level
     * or server state. The failure and armed checks sit inside the try, beside the identity test.
     */
    public static boolean permitsExteriorHalo(
            PlacementContext context,
            BlockPos origin
    ) {
        Objects.requireNonNull(context, "placement context");
        Objects.requireNonNull(origin, "placement origin");
        FlatCapitalHaloOwnership.VerifiedIndex ownershipReadback =
                exteriorHaloReadback().orElse(null);
        // Without an exterior-halo readback nothing is permitted.
        if (ownershipReadback == null) {
            return false;
        }
        // A null placement level throws a NullPointerException here, before the try, so it is not
        // passed to fail.
        if (!(Objects.requireNonNull(
                context.m_191831_(), "placement level") instanceof WorldGenRegion region)
                || !Level.f_46428_.equals(region.m_6018_().m_46472_())) {
            return false;
        }
        MinecraftServer server = region.m_6018_().m_7654_();
        try {
            PlacedFeature feature = context.m_191832_().orElse(null);
            if (feature == null) {
                return false;
            }
            Holder<PlacedFeature> expectedPlacement = region.m_9598_()
                    .m_255025_(Registries.f_256988_)
                    .m_254902_(LOST_CITY_PLACED_KEY)
                    .<IllegalStateException>orElseThrow(
                            () -> new IllegalStateException(
                                    "Missing exact masked Lost Cities placed feature "
                                            + LOST_CITY_CONFIGURED_ID));
            // Any of these four conditions yields false; unlike permitsTerrainTransition, a failed
            // state is not an error here.
            if (feature != expectedPlacement.m_203334_()
                    || DtcTerracedRuntimeTargetBinding.current(server).isPresent()
                    || NativeLostCitiesFailureState.INSTANCE.isFailed(server)
                    || !NativeLostCitiesFailureState.INSTANCE.isArmed(server)) {
                return false;
            }
            NaturalCityMaterializationSessions.Binding binding =
                    NaturalCityMaterializationSessions.INSTANCE
                            .binding(server)
                            .orElse(null);
            // selectsExteriorHalo can still throw, for a mismatched layout or a chunk that is a
            // native MATERIALIZE root, and the catch reports it.
            return binding != null
                    && selectsExteriorHalo(
                            region, origin, binding, ownershipReadback);
        } catch (RuntimeException | LinkageError exception) {
            throw fail(
                    server,
                    "Exterior-halo placement selection failed",
                    exception
            );
        }
    }

    /**
     * Passes the exact position to the core check, while allowsSetBlock passes only the chunk.
     */
    public static boolean allowsEnsureCanWrite(
            WorldGenRegion region,
            BlockPos pos
    ) {
        return allows(region, pos, true);
    }

    public static boolean allowsSetBlock(
            WorldGenRegion region,
            BlockPos pos
    ) {
        return allows(region, pos, false);
    }

    /**
     * Entity spawns are judged by the same chunk-level rule as block writes.
     */
    public static boolean allowsAddFreshEntity(
            WorldGenRegion region,
            BlockPos pos
    ) {
        return allows(region, pos, false);
    }

    /**
     * Checks that the tick access belongs to the active region before the
     * destination decision is made.
     */
    public static boolean allowsScheduledTick(
            WorldGenTickAccess<?> access,
            BlockPos pos
    ) {
        Objects.requireNonNull(access, "WorldGenTickAccess");
        Objects.requireNonNull(pos, "side-effect destination");
        // With no scope open, every side effect is allowed; the receiver checks matter only inside
        // a scope.
        if (!DtcConfiguredFeatureWriteScopeCore.active()) {
            return true;
        }
        WorldGenRegion region = requireActiveRegion("scheduled tick");
        try {
            // Reference comparison against the two tick accesses the region returns from m_183326_
            // and m_183324_; any other instance is foreign. The exception is thrown inside the
            // try, so it reaches fail as the cause.
            if (access != region.m_183326_() && access != region.m_183324_()) {
                throw new IllegalStateException(
                        "Scheduled tick reached a foreign WorldGenTickAccess receiver");
            }
            return allows(region, pos, false);
        } catch (RuntimeException | LinkageError exception) {
            throw fail(
                    region.m_6018_().m_7654_(),
                    "Configured-feature scheduled-tick receiver validation failed",
                    exception
            );
        }
    }

    public static boolean allowsPostprocessingMark(
            ProtoChunk chunk,
            BlockPos pos
    ) {
        Objects.requireNonNull(chunk, "ProtoChunk");
        Objects.requireNonNull(pos, "postprocessing destination");
        if (!DtcConfiguredFeatureWriteScopeCore.active()) {
            return true;
        }
        WorldGenRegion region = requireActiveRegion("postprocessing mark");
        try {
            ChunkPos chunkPos = chunk.m_7697_();
            // The mark must target the chunk the ProtoChunk reports. That ProtoChunk must also be
            // the instance the active region returns for those coordinates, or the mark fails.
            int chunkX = SectionPos.m_123171_(pos.m_123341_());
            int chunkZ = SectionPos.m_123171_(pos.m_123343_());
            if (chunkPos.f_45578_ != chunkX || chunkPos.f_45579_ != chunkZ) {
                throw new IllegalStateException(
                        "Postprocessing position differs from the ProtoChunk receiver");
            }
            if (region.m_6325_(chunkPos.f_45578_, chunkPos.f_45579_) != chunk) {
                throw new IllegalStateException(
                        "Postprocessing reached a foreign ProtoChunk receiver");
            }
            return allows(region, pos, false);
        } catch (RuntimeException | LinkageError exception) {
            throw fail(
                    region.m_6018_().m_7654_(),
                    "Configured-feature postprocessing receiver validation failed",
                    exception
            );
        }
    }

    /**
     * Shared gate for the write hooks. It returns true when no core scope is active and fails when
     * the write arrives on another region. Otherwise it asks the core, using the chunk that
     * contains pos.
     */
    private static boolean allows(
            WorldGenRegion region,
            BlockPos pos,
            boolean ensureCanWrite
    ) {
        Objects.requireNonNull(region, "WorldGenRegion");
        Objects.requireNonNull(pos, "write position");
        if (!DtcConfiguredFeatureWriteScopeCore.active()) {
            return true;
        }
        // Checked before the try, so this failure goes through failActive with no cause, not
        // through the chunk-labelled message below.
        if (DtcConfiguredFeatureWriteScopeCore.activeWorld() != region) {
            throw failActive(
                    "Configured-feature write changed the active WorldGenRegion",
                    null
            );
        }
        MinecraftServer server = region.m_6018_().m_7654_();
        // Chunk coordinates are computed before the try so the failure message can name them, for
        // example "Configured-feature destination decision failed at chunk -2,7".
        int chunkX = SectionPos.m_123171_(pos.m_123341_());
        int chunkZ = SectionPos.m_123171_(pos.m_123343_());
        try {
            return ensureCanWrite
                    ? DtcConfiguredFeatureWriteScopeCore.allowsEnsureCanWrite(
                    region, pos, chunkX, chunkZ
            )
                    : DtcConfiguredFeatureWriteScopeCore.allowsSetBlock(
                    region, chunkX, chunkZ
            );
        } catch (RuntimeException | LinkageError exception) {
            throw fail(
                    server,
                    "Configured-feature destination decision failed at chunk "
                            + chunkX
                            + ","
                            + chunkZ,
                    exception
            );
        }
    }

    /**
     * Returns false only when the feature's type is not the Lost Cities type. A feature of that
     * type must be the registry's exact configured instance and carry a NoneFeatureConfiguration,
     * or this throws. So a second configured feature reusing the type is rejected, not ignored.
     */
    private static boolean exactNativeConfigured(
            WorldGenRegion region,
            ConfiguredFeature<?, ?> feature
    ) {
        ResourceLocation typeId = BuiltInRegistries.f_256810_.m_7981_(feature.f_65377_());
        if (!LOST_CITY_FEATURE_ID.equals(typeId)) {
            return false;
        }
        Holder<ConfiguredFeature<?, ?>> exactHolder = region.m_9598_()
                .m_255025_(Registries.f_256911_)
                .m_254902_(LOST_CITY_CONFIGURED_KEY)
                .<IllegalStateException>orElseThrow(
                        () -> new IllegalStateException(
                                "Missing exact Lost Cities configured feature "
                                        + LOST_CITY_CONFIGURED_ID));
        if (feature != exactHolder.m_203334_()) {
            throw new IllegalStateException(
                    "Unbound alias reached the native Lost Cities feature type");
        }
        if (!(feature.f_65378_() instanceof NoneFeatureConfiguration)) {
            throw new IllegalStateException(
                    "Exact Lost Cities configured-feature identity changed shape");
        }
        return true;
    }

    /**
     * Throws when origin is not in the region's chunk from m_143488_(), or when the layout's seed
     * or policy root hash differs from the region and binding. Returns false only when there is no
     * surface binding. Otherwise the answer is whether CapitalTerrainTransitionSelector finds a
     * selection.
     */
    private static boolean selectsTerrainTransition(
            WorldGenRegion region,
            BlockPos origin,
            NaturalCityMaterializationSessions.Binding binding
    ) {
        int chunkX = SectionPos.m_123171_(origin.m_123341_());
        int chunkZ = SectionPos.m_123171_(origin.m_123343_());
        if (region.m_143488_().f_45578_ != chunkX
                || region.m_143488_().f_45579_ != chunkZ) {
            throw new IllegalStateException(
                    "Terrain-transition placement origin differs from its generation center");
        }
        Optional<CitySurfaceRuntime.Binding> surface =
                CitySurfaceRuntime.INSTANCE.binding(region.m_6018_().m_7654_());
        if (surface.isEmpty()) {
            return false;
        }
        CapitalSettlementLayout layout = surface.get().requireCapitalLayout();
        if (layout.worldSeed() != region.m_7328_()
                || !layout.structurePolicyRootSha256().equals(
                binding.structurePolicyRootSha256())) {
            throw new IllegalStateException(
                    "Terrain-transition capital layout differs from the active world or structure policy");
        }
        boolean selected = CapitalTerrainTransitionSelector
                .select(layout, binding, chunkX, chunkZ)
                .isPresent();
        // Tracing is switched on by the JVM system property dtc.cities.traceFlatRim set to true.
        // It only logs and never changes the returned value.
        if (Boolean.getBoolean("dtc.cities.traceFlatRim")) {
            // Traces only the first capital whose empty land contains the chunk.
            for (CapitalCity city : layout.capitals()) {
                // Offsets are computed in long so the subtraction cannot overflow. For example,
                // chunkX 2,000,000,000 minus a center of -2,000,000,000 gives 4,000,000,000, which
                // the range test skips instead of letting it wrap to a negative int.
                long dx = (long) chunkX - city.centerChunkX();
                long dz = (long) chunkZ - city.centerChunkZ();
                if (dx < Integer.MIN_VALUE || dx > Integer.MAX_VALUE
                        || dz < Integer.MIN_VALUE || dz > Integer.MAX_VALUE
                        || !city.shape().contains((int) dx, (int) dz)
                        || city.landUse(new CityChunk((int) dx, (int) dz))
                        != CityLandUse.EMPTY) {
                    continue;
                }
                // Records the native action for the 3x3 neighbourhood, z in the outer loop and x
                // in the inner one. This gives nine entries such as
                // "-1,-1=<action>;0,-1=<action>;1,-1=<action>;-1,0=..." separated by semicolons.
                StringBuilder actions = new StringBuilder();
                for (int sampleDeltaZ = -1; sampleDeltaZ <= 1;
                     sampleDeltaZ++) {
                    for (int sampleDeltaX = -1; sampleDeltaX <= 1;
                         sampleDeltaX++) {
                        if (!actions.isEmpty()) {
                            actions.append(';');
                        }
                        actions.append(sampleDeltaX)
                                .append(',')
                                .append(sampleDeltaZ)
                                .append('=')
                                .append(binding.actionFor(
                                        chunkX + sampleDeltaX,
                                        chunkZ + sampleDeltaZ));
                    }
                }
                LOGGER.info(
                        "DTC_RIM_SELECT city={} chunk={},{} selected={} actions={}",
                        city.id(), chunkX, chunkZ, selected, actions);
                break;
            }
        }
        return selected;
    }

    /**
     * Makes the same center and layout checks as selectsTerrainTransition, then returns null
     * unless the native binding marks the chunk OUTSIDE. So chunks with any other native action
     * are never halo-selected here. The selection itself comes from
     * DtcFlatProceduralHaloSelection, using the surface binding.
     */
    private static DtcFlatProceduralHaloSelection.Selected selectsProceduralHalo(
            WorldGenRegion region,
            BlockPos origin,
            NaturalCityMaterializationSessions.Binding binding
    ) {
        int chunkX = SectionPos.m_123171_(origin.m_123341_());
        int chunkZ = SectionPos.m_123171_(origin.m_123343_());
        if (region.m_143488_().f_45578_ != chunkX
                || region.m_143488_().f_45579_ != chunkZ) {
            throw new IllegalStateException(
                    "Flat exterior origin differs from generation center");
        }
        Optional<CitySurfaceRuntime.Binding> surface =
                CitySurfaceRuntime.INSTANCE.binding(region.m_6018_().m_7654_());
        if (surface.isEmpty()) {
            return null;
        }
        CapitalSettlementLayout layout = surface.get().requireCapitalLayout();
        if (layout.worldSeed() != region.m_7328_()
                || !layout.structurePolicyRootSha256().equals(
                binding.structurePolicyRootSha256())) {
            throw new IllegalStateException(
                    "Flat exterior layout differs from active world/policy");
        }
        if (binding.actionFor(chunkX, chunkZ)
                != NaturalCityChunkDecision.Action.OUTSIDE) {
            return null;
        }
        return DtcFlatProceduralHaloSelection
                .select(surface.get(), chunkX, chunkZ)
                .orElse(null);
    }

    /**
     * Adds two checks to the shared ones: the layout's plannerRevision must be at least 14, and
     * the readback's selection must match the layout and surface policy exactly. A chunk that the
     * native binding marks MATERIALIZE is an error, not a refusal. Otherwise the chunk is selected
     * when its owner claim has kind EXTERIOR_HALO.
     */
    private static boolean selectsExteriorHalo(
            WorldGenRegion region,
            BlockPos origin,
            NaturalCityMaterializationSessions.Binding binding,
            FlatCapitalHaloOwnership.VerifiedIndex ownershipReadback
    ) {
        int chunkX = SectionPos.m_123171_(origin.m_123341_());
        int chunkZ = SectionPos.m_123171_(origin.m_123343_());
        if (region.m_143488_().f_45578_ != chunkX
                || region.m_143488_().f_45579_ != chunkZ) {
            throw new IllegalStateException(
                    "Exterior-halo origin differs from the generation center");
        }
        Optional<CitySurfaceRuntime.Binding> surface =
                CitySurfaceRuntime.INSTANCE.binding(region.m_6018_().m_7654_());
        if (surface.isEmpty()) {
            return false;
        }
        CapitalSettlementLayout layout = surface.get().requireCapitalLayout();
        if (layout.plannerRevision() < 14
                || layout.worldSeed() != region.m_7328_()
                || !layout.structurePolicyRootSha256().equals(
                binding.structurePolicyRootSha256())) {
            throw new IllegalStateException(
                    "Exterior-halo readback differs from the active world");
        }
        FlatCapitalHaloOwnership.Selection selection =
                ownershipReadback.selection();
        // The selection's own root hash is passed back to it, so layout and policy are checked
        // against the hash the selection carries.
        selection.requireExactLayout(
                layout,
                surface.get().policy(),
                selection.rootSha256()
        );
        NaturalCityChunkDecision.Action nativeAction =
                binding.actionFor(chunkX, chunkZ);
        if (nativeAction == NaturalCityChunkDecision.Action.MATERIALIZE) {
            throw new IllegalStateException(
                    "Exterior halo overlaps a native materialization root");
        }
        return ownershipReadback.ownerAtChunk(chunkX, chunkZ)
                .filter(claim -> claim.kind()
                        == FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO)
                .isPresent();
    }

    static Optional<FlatCapitalHaloOwnership.VerifiedIndex> exteriorHaloReadback() {
        return Optional.empty();
    }

    /**
     * Features other than the exact native one always use terraced
     * authority; the exact native feature uses it unless its disposition is
     * OUTSIDE.
     */
    static boolean usesTerracedAuthority(
            boolean exactNativeFeature,
            DtcConfiguredFeatureWriteScopeCore.TerracedDisposition disposition
    ) {
        if (!exactNativeFeature) {
            return true;
        }
        // A null disposition for the exact feature throws a NullPointerException. In enter, that
        // exception is caught and reported through fail.
        return Objects.requireNonNull(disposition,
                "exact native terraced disposition") != DtcConfiguredFeatureWriteScopeCore
                .TerracedDisposition.OUTSIDE;
    }

    /**
     * Used by the tick and postprocessing hooks after they confirm a scope is active. An active
     * world that is not a WorldGenRegion fails.
     */
    private static WorldGenRegion requireActiveRegion(String operation) {
        Object active = DtcConfiguredFeatureWriteScopeCore.activeWorld();
        if (active instanceof WorldGenRegion region) {
            return region;
        }
        throw failActive(
                "Configured-feature " + operation + " has no active WorldGenRegion",
                null);
    }

    /**
     * Fails against the active region's server when there is one. Otherwise it only builds a plain
     * IllegalStateException, without going through the failure state.
     */
    private static IllegalStateException failActive(
            String message,
            Throwable cause
    ) {
        Object active = DtcConfiguredFeatureWriteScopeCore.activeWorld();
        return active instanceof WorldGenRegion region
                ? fail(region.m_6018_().m_7654_(), message, cause)
                : new IllegalStateException(message, cause);
    }

    /**
     * Callers throw the exception that NativeLostCitiesFailureState.fail returns.
     */
    private static IllegalStateException fail(
            MinecraftServer server,
            String message,
            Throwable cause
    ) {
        return NativeLostCitiesFailureState.INSTANCE.fail(server, message, cause);
    }

    /**
     * Handle returned by enter. A null delegate marks a no-op scope, whose close does nothing and
     * may be repeated.
     */
    public static final class Scope implements AutoCloseable {
        private final MinecraftServer server;
        private final DtcConfiguredFeatureWriteScopeCore.Scope delegate;
        /**
         * Set only after the delegate closes successfully, so a failed close leaves it false.
         */
        private boolean closed;

        private Scope(
                MinecraftServer server,
                DtcConfiguredFeatureWriteScopeCore.Scope delegate
        ) {
            this.server = server;
            this.delegate = delegate;
        }

        @Override
        public void close() {
            if (delegate == null) {
                return;
            }
            // A second close of a real scope is an error, reported through fail.
            if (closed) {
                throw fail(
                        server,
                        "Configured-feature write scope already closed",
                        null
                );
            }
            try {
                // Exceptions from the core close are reported as an ownership change, with the
                // original as cause.
                delegate.close();
                closed = true;
            } catch (RuntimeException | LinkageError exception) {
                throw fail(
                        server,
                        "Configured-feature write scope ownership changed",
                        exception
                );
            }
        }
    }
}
