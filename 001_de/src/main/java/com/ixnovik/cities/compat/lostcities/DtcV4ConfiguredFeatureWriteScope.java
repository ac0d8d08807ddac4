/*
 * Decides whether a configured feature may write at a position during V4 worldgen. enter pushes a
 * Frame onto a per-thread stack, recording the region, the generator, the bound terrain plan and
 * three flags about the feature. The Scope it returns pops that frame on close, so nested scopes
 * must close in reverse order. While a frame is active, the allows* checks consult it and share
 * allowsDestination. That method rejects materializer writes outside its active current chunk,
 * foreign writes into reserved columns, and spring or lake writes into columns whose hydrology or
 * open breaks are excluded. With no frame active, every check returns true.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.materialization.v4.DtcV4CityFeatures;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.terrain.v4.DtcV4FeatureReservationSession;
import com.ixnovik.cities.city.terrain.v4.PineGatewayExteriorSurface;
import com.mojang.logging.LogUtils;

import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Region-bound envelope for one configured feature.
 *
 * <p>Nested features may re-enter the scope only with the same region, generator and terrain
 * plan. A different generator or region during an active configured-feature envelope is an
 * invariant violation.
 */
public final class DtcV4ConfiguredFeatureWriteScope {
    // Features that are kept out of columns excluded from hydrology or open breaks.
    private static final Set<ResourceLocation> ENVIRONMENT_BREAKING_FEATURES = Set.of(
            ResourceLocation.fromNamespaceAndPath("minecraft", "spring_feature"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "lake")
    );
    /**
     * Serves twice: as the registry id the materializer feature must carry, and as the location of
     * the configured-feature key looked up in the region's registry.
     */
    private static final ResourceLocation V4_CITY_MATERIALIZATION_ID =
            ResourceLocation.fromNamespaceAndPath("b7_cities", "v4_city_materialization");
    /**
     * The exact check compares the holder registered under this key with the entered configured
     * feature by identity.
     */
    private static final ResourceKey<ConfiguredFeature<?, ?>>
            V4_CITY_MATERIALIZATION_CONFIGURED_KEY = ResourceKey.m_135785_(
                    Registries.f_256911_,
                    DtcV4ConfiguredFeatureWriteScope.V4_CITY_MATERIALIZATION_ID
            );


    /**
     * Top of this thread's frame stack. Each frame links to the frame it replaced through
     * previous, so closing an inner scope restores the outer one. Frames on one thread never
     * affect checks on another.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    /**
     * Counts refused road corridor writes across all threads; only the first 60 are logged.
     */
    private static final AtomicInteger ROAD_BLOCK_LOGS = new AtomicInteger();
    /**
     * A frame for a feature with this id is flagged roadCorridorFeature. Such a frame passes the
     * ensureCanWrite preflight outright and may write some reserved columns.
     */
    private static final ResourceLocation ROAD_CORRIDOR_FEATURE_ID =
            ResourceLocation.fromNamespaceAndPath("b7_roads", "corridor_road");

    private DtcV4ConfiguredFeatureWriteScope() {
    }

    /**
     * Returns an inert Scope, whose close does nothing, for a level that is not a WorldGenRegion
     * or a generator without a V4 plan. That only works when no frame is active; switching to
     * either case inside an active frame throws.
     */
    public static Scope enter(
            ConfiguredFeature<?, ?> configuredFeature,
            ChunkGenerator generator,
            WorldGenLevel level
    ) {
        Objects.requireNonNull(configuredFeature, "configured feature");
        Objects.requireNonNull(generator, "chunk generator");
        Objects.requireNonNull(level, "worldgen level");
        if (!(level instanceof WorldGenRegion region)) {
            if (ACTIVE.get() != null) {
                throw new IllegalStateException(
                        "Nested V4 configured feature changed its WorldGenRegion receiver"
                );
            }
            return new Scope(null);
        }

        // boundPlanOrNull returns null only for non-V4 generators and throws for a V4 generator
        // with no bound plan, so from here on plan is non-null.
        DtcV4CityTerrainPlan plan = DtcV4WorldgenReservationGuard.boundPlanOrNull(generator);
        if (plan == null) {
            if (ACTIVE.get() != null) {
                throw new IllegalStateException(
                        "Nested V4 configured feature changed to a non-V4 generator"
                );
            }
            return new Scope(null);
        }

        Frame existing = ACTIVE.get();
        if (existing != null) {
            // Nested frames must match the outer frame by identity in region, generator and plan.
            // Flags are still computed per feature, so an inner lake inside a materializer frame
            // is judged as a lake.
            if (
                    existing.region() != region
                            || existing.generator() != generator
                            || existing.providerPlan() != plan
            ) {
                throw new IllegalStateException(
                        "Nested V4 configured feature changed its bound world or terrain plan"
                );
            }
        }
        // The feature's registry id is looked up twice: once for the environment-breaking set and
        // once for the road corridor id.
        Frame frame = new Frame(
                region,
                generator,
                plan,
                exactV4CityMaterializationConfigured(region, configuredFeature),
                ENVIRONMENT_BREAKING_FEATURES.contains(
                        BuiltInRegistries.f_256810_.m_7981_(configuredFeature.f_65377_())
                ),
                ROAD_CORRIDOR_FEATURE_ID.equals(BuiltInRegistries.f_256810_.m_7981_(configuredFeature.f_65377_())),
                existing
        );
        ACTIVE.set(frame);
        return new Scope(frame);
    }

    /**
     * Preflight for {@code WorldGenRegion.ensureCanWrite}. The exact V4 materializer passes for
     * its current chunk and road corridor features always pass; everything else falls back to
     * the destination check.
     */
    public static boolean allowsEnsureCanWrite(WorldGenRegion region, BlockPos requestedOrigin) {
        Objects.requireNonNull(region, "WorldGenRegion");
        Objects.requireNonNull(requestedOrigin, "configured-feature preflight destination");
        Frame frame = ACTIVE.get();
        // No active frame means nothing is being guarded, so the caller's own check proceeds
        // unchanged.
        if (frame == null) {
            return true;
        }
        // A frame is bound to one region; a check from another region while it is active is
        // treated as an invariant violation.
        if (frame.region() != region) {
            throw new IllegalStateException(
                    "V4 configured-feature preflight changed its WorldGenRegion receiver"
            );
        }
        // The destination's block x and z are turned into section coordinates (for example x = 37
        // gives 2) and compared with center. This lets the exact materializer pass preflight only
        // for the region's center chunk.
        ChunkPos center = region.m_143488_();
        if (
                allowsOwnedFeaturePreflight(
                        frame.exactV4CityMaterializationConfigured(),
                        SectionPos.m_123171_(requestedOrigin.m_123341_()),
                        SectionPos.m_123171_(requestedOrigin.m_123343_()),
                        center.f_45578_,
                        center.f_45579_
                )
        ) {
            return true;
        }
        // Corridor features pass preflight unconditionally; their individual block writes are
        // still filtered in allowsSetBlock.
        if (frame.roadCorridorFeature()) {
            return true;
        }

        return allowsDestination(frame, requestedOrigin);
    }

    /**
     * Checks the destination only. Unlike allowsSetBlock, it has no pine gateway exception and no
     * fluid check.
     */
    public static boolean allowsWrite(WorldGenRegion region, BlockPos requestedOrigin) {
        Objects.requireNonNull(region, "WorldGenRegion");
        Objects.requireNonNull(requestedOrigin, "configured-feature destination");
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return true;
        }
        if (frame.region() != region) {
            throw new IllegalStateException(
                    "V4 configured-feature write changed its WorldGenRegion receiver"
            );
        }
        return allowsDestination(frame, requestedOrigin);
    }

    /**
     * Adds two things to allowsDestination: a pine gateway surface exception for road corridors,
     * and a fluid guard for foreign writes.
     */
    public static boolean allowsSetBlock(
            WorldGenRegion region,
            BlockPos requestedOrigin,
            BlockState requestedState
    ) {
        Objects.requireNonNull(region, "WorldGenRegion");
        Objects.requireNonNull(requestedOrigin, "configured-feature destination");
        Objects.requireNonNull(requestedState, "configured-feature block state");
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return true;
        }
        if (frame.region() != region) {
            throw new IllegalStateException(
                    "V4 configured-feature write changed its WorldGenRegion receiver"
            );
        }
        // A road corridor feature may write the reserved column it owns as pine gateway exterior
        // surface where that surface accepts the state; asked first, so such a write is not
        // logged as refused.
        if (frame.roadCorridorFeature()
                && DtcV4FeatureReservationSession.ownsPineGatewayExteriorSurface(
                        frame.generator(),
                        requestedOrigin.m_123341_(),
                        requestedOrigin.m_123343_()
                )
                && PineGatewayExteriorSurface.allowsSurface(
                        region,
                        requestedOrigin,
                        requestedState
                )) {
            return true;
        }
        if (allowsDestination(frame, requestedOrigin)) {
            // Recomputed here because the fluid guard must know whether this is an owned
            // materializer write.
            boolean exactActiveWrite = exactActiveV4CityWrite(frame, requestedOrigin);
            if (
                    appliesForeignHydrologyGuard(
                            frame.exactV4CityMaterializationConfigured(),
                            exactActiveWrite
                    )
            ) {
                // A foreign water placement in a column excluded from hydrology is rejected; a
                // stone placement in the same column passes, because its fluid state is empty.
                return allowsFluidStateAt(
                        frame.providerPlan(),
                        requestedState,
                        requestedOrigin.m_123341_(),
                        requestedOrigin.m_123343_()
                );
            }
            return true;
        }
        return false;
    }

    /**
     * Takes no region, so unlike the other checks it cannot detect a region change. It applies
     * only the current frame's destination rules.
     */
    public static boolean allowsSideEffect(BlockPos requestedOrigin) {
        Objects.requireNonNull(requestedOrigin, "configured-feature side-effect destination");
        Frame frame = ACTIVE.get();
        return frame == null || allowsDestination(frame, requestedOrigin);
    }

    /**
     * Applies three rules in order: materializer confinement, the foreign reservation block, then
     * the environment-breaking exclusion.
     */
    private static boolean allowsDestination(Frame frame, BlockPos requestedOrigin) {
        int x = requestedOrigin.m_123341_();
        int z = requestedOrigin.m_123343_();

        boolean exactActiveV4CityWrite = exactActiveV4CityWrite(frame, requestedOrigin);
        // An exact materializer write refused by its session fails at once, before the reservation
        // checks, so it is never logged as a road refusal.
        if (
                rejectsOwnedWriteOutsideActiveCurrentChunk(
                        frame.exactV4CityMaterializationConfigured(),
                        exactActiveV4CityWrite
                )
        ) {
            return false;
        }
        // A foreign write is blocked when the column is reserved against foreign features. The one
        // exception is a road corridor feature in a column where the session allows corridor
        // writes.
        if (
                treatsAsForeignReservationWrite(
                        frame.exactV4CityMaterializationConfigured(),
                        exactActiveV4CityWrite
                )
                        && DtcV4FeatureReservationSession.blocksForeignFeatureAt(
                                frame.generator(),
                                x,
                                z
                        )
                        && (
                                !frame.roadCorridorFeature()
                                        || !DtcV4FeatureReservationSession.allowsRoadCorridorWriteAt(
                                                frame.generator(),
                                                x,
                                                z
                                        )
                        )
        ) {
            // Only road corridor refusals are logged, so refusals of other features stay silent.
            if (frame.roadCorridorFeature() && ROAD_BLOCK_LOGS.incrementAndGet() <= 60) {
                LogUtils.getLogger().info(
                        "DTC_CITIES_ROAD_CORRIDOR_WRITE_BLOCKED x={} y={} z={} (reserved column outside every gateway approach)",
                        x,
                        requestedOrigin.m_123342_(),
                        z
                );
            }
            return false;
        }
        // Only spring and lake features reach the column exclusions; every other feature passes
        // here. A lake passes only where the plan excludes neither hydrology nor open breaks.
        return !frame.environmentBreakingFeature()
                || (
                        !frame.providerPlan().excludesHydrology(x, z)
                                && !frame.providerPlan().excludesOpenBreaks(x, z)
                );
    }

    /**
     * The exact V4 materializer may only write where its active session permits a
     * current-chunk write.
     */
    static boolean rejectsOwnedWriteOutsideActiveCurrentChunk(
            boolean exactV4CityMaterialization,
            boolean exactActiveV4CityWrite
    ) {
        // True only for the exact materializer writing where its session does not permit it; every
        // other feature is unaffected.
        return exactV4CityMaterialization && !exactActiveV4CityWrite;
    }

    static boolean allowsOwnedFeaturePreflight(
            boolean exactV4CityMaterialization,
            int requestedSectionX,
            int requestedSectionZ,
            int currentChunkX,
            int currentChunkZ
    ) {
        // Needs the exact materializer and a matching chunk on both axes; a matching x alone
        // returns false.
        return exactV4CityMaterialization
                && requestedSectionX == currentChunkX
                && requestedSectionZ == currentChunkZ;
    }

    /**
     * Three conditions must all hold. The feature instance is the registered V4 materialization
     * feature, its registry id equals V4_CITY_MATERIALIZATION_ID, and the region's registry holds
     * this very configured feature under the key. A separately built configured feature with equal
     * settings fails the last test.
     */
    private static boolean exactV4CityMaterializationConfigured(
            WorldGenRegion region,
            ConfiguredFeature<?, ?> configuredFeature
    ) {
        if (
                configuredFeature.f_65377_() != DtcV4CityFeatures.V4_CITY_MATERIALIZATION.get()
                        || !V4_CITY_MATERIALIZATION_ID.equals(
                                BuiltInRegistries.f_256810_.m_7981_(configuredFeature.f_65377_())
                        )
        ) {
            return false;
        }
        // A missing registry entry yields false through orElse.
        return region.m_9598_()
                .m_255025_(Registries.f_256911_)
                .m_254902_(V4_CITY_MATERIALIZATION_CONFIGURED_KEY)
                .map(holder -> holder.m_203334_() == configuredFeature)
                .orElse(false);
    }

    /**
     * Needs both the exact materializer flag and the session's permission for this position in the
     * frame's region and generator.
     */
    private static boolean exactActiveV4CityWrite(Frame frame, BlockPos requestedOrigin) {
        return frame.exactV4CityMaterializationConfigured()
                && DtcV4MaterializationSessions.permitsActiveCurrentChunkWrite(
                        frame.region(),
                        frame.generator(),
                        requestedOrigin
                );
    }

    /**
     * Every write other than an exact materializer write inside its active current chunk is
     * treated as foreign to the reservations.
     */
    static boolean treatsAsForeignReservationWrite(
            boolean exactV4CityMaterialization,
            boolean exactActiveV4CityWrite
    ) {
        // For example, the materializer writing in its permitted chunk gives false; the
        // materializer outside it, or any other feature, gives true.
        return !exactV4CityMaterialization || !exactActiveV4CityWrite;
    }

    /**
     * Hydrology guarding is skipped for active writes of the exact owned materializer and
     * applies to all other writes.
     */
    static boolean appliesForeignHydrologyGuard(
            boolean exactV4CityMaterialization,
            boolean exactActiveV4CityWrite
    ) {
        // Uses the same truth table as treatsAsForeignReservationWrite, so the fluid guard and the
        // reservation block always apply to the same writes.
        return treatsAsForeignReservationWrite(
                exactV4CityMaterialization,
                exactActiveV4CityWrite
        );
    }

    /**
     * States without fluid are allowed even in excluded columns; only fluid states are rejected
     * there.
     */
    static boolean allowsFluidStateAt(
            DtcV4CityTerrainPlan providerPlan,
            BlockState requestedState,
            int requestedX,
            int requestedZ
    ) {
        Objects.requireNonNull(providerPlan, "V4 provider plan");
        Objects.requireNonNull(requestedState, "configured-feature block state");
        // A state with no fluid passes regardless of column; a fluid-bearing state passes only
        // where hydrology is not excluded.
        return requestedState.m_60819_().m_76178_() || !providerPlan.excludesHydrology(requestedX, requestedZ);
    }

    /**
     * Handle returned by enter. Its frame is null for inert scopes, and close on an inert scope
     * never touches the stack.
     */
    public static final class Scope implements AutoCloseable {
        /**
         * Cleared after close, so a second close returns early instead of popping again.
         */
        private Frame frame;

        private Scope(Frame frame) {
            this.frame = frame;
        }

        @Override
        public void close() {
            Frame closing = frame;
            if (closing == null) {
                return;
            }
            // The closing frame must be on top; closing an outer scope first throws rather than
            // discarding the inner frame.
            if (ACTIVE.get() != closing) {
                throw new IllegalStateException("V4 configured-feature scopes closed out of order");
            }
            // The thread-local is removed when the outermost frame closes, so no frame is left set
            // on the thread.
            if (closing.previous() == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(closing.previous());
            }
            frame = null;
        }

    }

    /**
     * One stack entry. previous is the frame that was active when this one was entered, or null.
     */
    private record Frame(
            WorldGenRegion region,
            ChunkGenerator generator,
            DtcV4CityTerrainPlan providerPlan,
            boolean exactV4CityMaterializationConfigured,
            boolean environmentBreakingFeature,
            boolean roadCorridorFeature,
            Frame previous
    ) {
    }
}
