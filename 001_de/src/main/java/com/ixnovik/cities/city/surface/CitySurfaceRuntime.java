/*
 * Holds at most one armed server and one surface binding per JVM, guarded by the instance monitor.
 * The lifecycle is serverAboutToStart, then a single bind once capitals and additional cities are
 * ready, then clear at stop. bind checks the capital layout against the native asset root, the
 * structure scan's policy root, the catalog candidates and the layout policy loaded at that
 * moment, and stores the result as a Binding. The Binding answers surfaceBlockState per column by
 * projecting the land use of the column's chunk at city ground height, trying capitals before
 * additional cities.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.gateway.GatewayPlanes;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.surface.v4.V4CitySurfaceProjector;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;

/**
 * The legacy (flat) Cities surface of one server: once both the physical capitals and the
 * additional cities are ready, it binds the capital layout, the layout policy it was laid out
 * under and the additional-city layouts, and answers which surface block a city plans at a
 * column. A server is armed at start, bound at most once, and cleared at stop.
 */
public final class CitySurfaceRuntime {
    /**
     * The single runtime; all mutable state below is read and written only inside its synchronized
     * methods.
     */
    public static final CitySurfaceRuntime INSTANCE = new CitySurfaceRuntime();

    private MinecraftServer armedServer;
    private Binding binding;

    private CitySurfaceRuntime() {
    }

    /** Arms the runtime for a starting server; another server still armed is an error. */
    public synchronized void serverAboutToStart(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Re-arming the same server is allowed while it is not yet bound.
        if (armedServer != null && armedServer != server) {
            throw new IllegalStateException("The Cities surface runtime is still armed for another server");
        }
        if (binding != null) {
            throw new IllegalStateException("The Cities surface runtime is already bound");
        }
        armedServer = server;
    }

    /**
     * Binds the surface of the armed server. Every placed capital building must still be a
     * catalog candidate, and the capital layout must have been laid out under the policy the
     * server's resources hold now. Additional cities contribute their surface unless their chunks
     * keep the native surface; without a physical resolver they contribute none.
     */
    public synchronized Binding bind(MinecraftServer server, CapitalSettlementLayout capitals,
                                     List<CityBuildingCandidate> candidates, NativeAssetCatalog nativeCatalog,
                                     boolean retainedNativeSurface,
                                     PhysicalNaturalCityDecisionResolver naturalSurfaces,
                                     Optional<PotentialStructureConflictProbe.Scan> structureClearance) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(capitals, "capital settlement layout");
        Objects.requireNonNull(nativeCatalog, "native asset catalog");
        Objects.requireNonNull(structureClearance, "capital structure clearance");
        // Covers an unarmed runtime too: armedServer is null then, and any server differs from it.
        if (armedServer != server) {
            throw new IllegalStateException("The Cities surface runtime was not armed for this server");
        }
        if (binding != null) {
            throw new IllegalStateException("The Cities surface runtime is already bound");
        }
        // The layout must have been planned with the exact native asset root the catalog holds
        // now.
        if (!capitals.nativeAssetRootSha256().equals(nativeCatalog.assetRootSha256())) {
            throw new IllegalArgumentException("Capital layout was planned with other native assets");
        }
        // A scan is checked only when present; a binding without a live probe skips this test.
        structureClearance.ifPresent(scan -> {
            if (!capitals.structurePolicyRootSha256().equals(scan.structurePolicyRootSha256())) {
                throw new IllegalArgumentException("Capital structure clearance uses another structure policy");
            }
        });
        // A null candidate list fails here with a named NullPointerException.
        Set<String> candidateIds = Objects.requireNonNull(candidates, "catalog building candidates").stream()
                .map(CityBuildingCandidate::buildingId).collect(Collectors.toUnmodifiableSet());
        // Every placed building in every capital must still be a candidate; the first one missing
        // aborts the bind without storing a binding.
        for (CapitalCity capital : capitals.capitals()) {
            for (CityBuildingPlacement building : capital.buildings()) {
                if (!candidateIds.contains(building.buildingId())) {
                    throw new IllegalArgumentException("Capital " + capital.id() + " places " + building.buildingId()
                            + ", which is not a catalog building candidate");
                }
            }
        }
        // The policy is loaded at bind time, and its root must equal the root recorded in the
        // capital layout.
        CityLayoutPolicy policy = CityLayoutPolicy.load(server.m_177941_());
        policy.requireRoot(capitals.cityPolicyRootSha256(), "Capital settlement layout");
        // With retainedNativeSurface the resolver is dropped, so additional cities keep their
        // native surface and surfaceBlockState never consults them; a null resolver has the same
        // effect.
        binding = new Binding(capitals, policy, retainedNativeSurface ? null : naturalSurfaces, structureClearance);
        return binding;
    }

    /** The binding of this server, if its surface is bound. */
    public synchronized Optional<Binding> binding(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // A binding is shown only to the armed server; any other server gets empty even while one
        // is bound.
        return armedServer == server ? Optional.ofNullable(binding) : Optional.empty();
    }

    /** Forgets the binding of a stopping server; a clear for another server does nothing. */
    public synchronized void clear(MinecraftServer server) {
        // Ignoring a clear from another server keeps a late stop of an old server from wiping the
        // current one's binding.
        if (armedServer != server) {
            return;
        }
        armedServer = null;
        binding = null;
    }

    /** One bound city surface. */
    public static final class Binding {
        private final CapitalSettlementLayout capitals;
        private final CityLayoutPolicy policy;
        private final PhysicalNaturalCityDecisionResolver naturalSurfaces;
        private final Optional<PotentialStructureConflictProbe.Scan> structureClearance;

        private Binding(CapitalSettlementLayout capitals, CityLayoutPolicy policy,
                        PhysicalNaturalCityDecisionResolver naturalSurfaces,
                        Optional<PotentialStructureConflictProbe.Scan> structureClearance) {
            this.capitals = capitals;
            this.policy = policy;
            this.naturalSurfaces = naturalSurfaces;
            this.structureClearance = structureClearance;
        }

        public CapitalSettlementLayout requireCapitalLayout() {
            return capitals;
        }

        /** The layout policy the capitals were laid out under. */
        public CityLayoutPolicy policy() {
            return policy;
        }

        /**
         * The block state (id[a=1,b=2]) a city plans on the surface of one column: a capital first,
         * then an additional city whose surface is authored. Empty where no city plans a surface,
         * and in a capital chunk a potential structure start may reach (when the capitals were
         * certified by a structure scan), which stays unwritten.
         */
        public Optional<String> surfaceBlockState(int blockX, int blockZ) {
            // floorDiv keeps negative columns in the right chunk: blockX = -1 gives chunk -1,
            // where plain division would give 0.
            int chunkX = Math.floorDiv(blockX, 16);
            int chunkZ = Math.floorDiv(blockZ, 16);
            // Capitals are tried in layout order and the first whose shape contains the chunk
            // decides the answer.
            for (CapitalCity capital : capitals.capitals()) {
                CityChunk relative = capital.relativeChunk(chunkX, chunkZ);
                if (!capital.shape().contains(relative)) {
                    continue;
                }
                // A blocked capital chunk returns empty at once, without falling through to other
                // capitals or to additional cities.
                if (structureClearance.isPresent() && structureClearance.orElseThrow().blocks(chunkX, chunkZ)) {
                    return Optional.empty();
                }
                return surfaceAt(capital.id(), relative, capital::landUse,
                        chunk -> new CityChunk(capital.absoluteChunkX(chunk), capital.absoluteChunkZ(chunk)),
                        capital.cityGroundY(), blockX, blockZ);
            }
            // Additional cities contribute only when a resolver was kept at bind.
            if (naturalSurfaces == null) {
                return Optional.empty();
            }
            // The query covers exactly this one block column.
            List<NaturalSettlementLayout> layouts = naturalSurfaces.surfaceLayoutsIntersecting(
                    new NaturalBounds(blockX, blockZ, blockX + 1, blockZ + 1));
            // The first intersecting layout whose shape contains the chunk decides.
            for (NaturalSettlementLayout layout : layouts) {
                CityChunk relative = layout.relativeChunk(chunkX, chunkZ);
                if (layout.shape().contains(relative)) {
                    return surfaceAt(layout.cityId(), relative, layout::landUse,
                            chunk -> new CityChunk(layout.absoluteChunkX(chunk), layout.absoluteChunkZ(chunk)),
                            layout.cityGroundY(), blockX, blockZ);
                }
            }
            return Optional.empty();
        }

        /** Projects the one chunk of the column, its neighbours' land use included, at the city ground. */
        private static Optional<String> surfaceAt(String cityId, CityChunk relative,
                                                  Function<CityChunk, CityLandUse> landUse,
                                                  Function<CityChunk, CityChunk> toAbsolute,
                                                  int groundY, int blockX, int blockZ) {
            // Projects only the column's own chunk, but lets land use be read for neighbouring
            // chunks, at a constant ground height. The projection may yield writes for other
            // columns and layers, so only the SURFACE write at this exact column is taken, in
            // canonical form.
            for (V4PineCitySurfacePlan.SurfaceWrite write : V4CitySurfaceProjector.project(
                    cityId, Set.of(relative), landUse, toAbsolute, (x, z) -> groundY)) {
                if (write.layer() == V4PineCitySurfacePlan.Layer.SURFACE
                        && write.position().x() == blockX && write.position().z() == blockZ) {
                    return Optional.of(GatewayPlanes.canonical(write.state()));
                }
            }
            return Optional.empty();
        }
    }
}
