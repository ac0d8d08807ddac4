/*
 * Guards the building of a native BuildingInfo for one chunk against the natural-city session's
 * decision for that chunk. PreparedPin captures a server's bound session once. open checks its
 * inputs, the floor range and the pin, reads the chunk's decision, compares its building and
 * multibuilding ids with the first prepared floor, and installs the Scope in a per-thread slot.
 * While the scope is open, the caller has the BuildingInfo built and then calls
 * requireBuildingInfoComplete, which looks the BuildingInfo up again and stores it as certified
 * only if it matches the decision. certified() refuses until that has succeeded, and close empties
 * the slot.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.natural.runtime.NativeAssetSelection;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;

import java.util.Objects;

import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.BuildingInfo;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Bounds the construction of a native Lost Cities BuildingInfo for one chunk owned by the legacy
 * (natural-city) decision session. The chunk must be a materialized building cell whose native
 * building is the prepared tile's; once the BuildingInfo exists inside the scope, it must be that
 * building with at least as many floors as were prepared.
 */
final class DtcNativeStructureDecisionScope {
    /**
     * One scope per thread; open refuses a second scope until close clears this slot.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private DtcNativeStructureDecisionScope() {
    }

    static boolean isActive() {
        return ACTIVE.get() != null;
    }

    /** Opens the scope for one already supplied native chunk of the pinned legacy session. */
    static Scope open(WorldGenRegion region, ChunkAccess chunk, IDimensionInfo provider, PreparedPin pin,
            DtcTerracedWorkMetrics metrics, TerracedNativePartCallPlanV2.PartCallDescriptor firstFloor,
            int floorCount) {
        Objects.requireNonNull(region, "native generation region");
        Objects.requireNonNull(chunk, "already supplied native chunk");
        Objects.requireNonNull(provider, "Lost Cities dimension provider");
        Objects.requireNonNull(pin, "legacy structure pin");
        Objects.requireNonNull(metrics, "bound work metrics");
        Objects.requireNonNull(firstFloor, "first native floor");
        require(ACTIVE.get() == null, "Native structure decision scopes cannot nest");
        // Floor counts run from 1 to 64 and the first floor must be floor 0. For example,
        // floorCount 3 with firstFloor.floor() 0 passes, while 0 or 65 fails.
        require(floorCount >= 1 && floorCount <= 64 && firstFloor.floor() == 0,
                "Native structure decision needs floor 0 and 1..64 floors");
        // Identity comparison: the provider's world must be this exact region object.
        require(provider.getWorld() == region, "Native provider writes to another region");
        // Checked before the decision lookup, so a pin whose session is no longer live or bound
        // never reads decisions.
        pin.requireLive(region.m_6018_().m_7654_());
        int chunkX = chunk.m_7697_().f_45578_;
        int chunkZ = chunk.m_7697_().f_45579_;
        NaturalCityChunkDecision decision = pin.session.decisionFor(chunkX, chunkZ);
        // Only a MATERIALIZE decision whose materialization uses a building part and which carries
        // an asset selection passes.
        require(decision.action() == NaturalCityChunkDecision.Action.MATERIALIZE
                        && decision.materialization().orElseThrow().usesBuildingPart()
                        && decision.assets().isPresent(),
                "Native structure decision reached a chunk without a materialized native building");
        NativeAssetSelection assets = decision.assets().orElseThrow();
        // A decision without a multibuilding id passes the second test whatever the floor's
        // multibuilding id is.
        require(sameId(assets.buildingId(), firstFloor.nativeBuildingId())
                        && assets.multiBuildingId().map(id -> sameId(id, firstFloor.multibuildingId())).orElse(true),
                "Native structure decision differs from its first prepared floor");
        Scope scope = new Scope(pin, provider, region.m_6018_().m_46472_(), decision, assets, chunkX, chunkZ, floorCount);
        ACTIVE.set(scope);
        return scope;
    }

    /** The legacy decision session of one server, captured once. */
    static final class PreparedPin {
        private final MinecraftServer server;
        private final NaturalCityMaterializationSessions.Binding session;

        private PreparedPin(MinecraftServer server, NaturalCityMaterializationSessions.Binding session) {
            this.server = server;
            this.session = session;
        }

        static PreparedPin pin(MinecraftServer server) {
            Objects.requireNonNull(server, "legacy native server");
            return new PreparedPin(server, NaturalCityMaterializationSessions.INSTANCE.binding(server)
                    .orElseThrow(() -> new IllegalStateException("No natural-city session is bound")));
        }

        /** The session is still the live one bound for this very server. */
        void requireLive(MinecraftServer current) {
            // All three tests use identity or liveness. A session rebound for the same server
            // fails the pin even if it is live, and so does a pinned session that is no longer
            // live.
            require(current == server && session.isLive()
                            && NaturalCityMaterializationSessions.INSTANCE.binding(server).orElse(null) == session,
                    "Legacy structure pin outlived its natural-city session");
        }
    }

    /** One open scope. */
    static final class Scope implements AutoCloseable {
        private final PreparedPin pin;
        private final IDimensionInfo provider;
        private final ResourceKey<Level> dimension;
        private final NaturalCityChunkDecision decision;
        private final NativeAssetSelection assets;
        private final int chunkX;
        private final int chunkZ;
        private final int floorCount;
        private BuildingInfo certified;
        private boolean closed;

        private Scope(PreparedPin pin, IDimensionInfo provider, ResourceKey<Level> dimension,
                NaturalCityChunkDecision decision,
                NativeAssetSelection assets, int chunkX, int chunkZ, int floorCount) {
            this.pin = pin;
            this.provider = provider;
            this.dimension = dimension;
            this.decision = decision;
            this.assets = assets;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.floorCount = floorCount;
        }

        int floorCount() {
            return floorCount;
        }

        NaturalCityChunkDecision decision() {
            return decision;
        }

        /**
         * The chunk's BuildingInfo (built inside this scope) must be the decided city building with
         * every prepared floor.
         */
        void requireBuildingInfoComplete() {
            // Both the closed flag and the thread slot are checked, so a closed scope, or one used
            // from another thread, fails here.
            require(!closed && ACTIVE.get() == this, "Native structure decision scope is not open on this thread");
            // Passes the pinned server itself, so this only rechecks that the session is still
            // live and still bound.
            pin.requireLive(pin.server);
            // Fetches the BuildingInfo again by coordinate rather than taking one from the caller.
            BuildingInfo info = BuildingInfo.getBuildingInfo(new ChunkCoord(dimension, chunkX, chunkZ), provider);
            require(info.coord.chunkX() == chunkX && info.coord.chunkZ() == chunkZ,
                    "Native BuildingInfo belongs to another chunk");
            require(info.isCity && info.hasBuilding && info.buildingType != null
                            && sameId(assets.buildingId(), info.buildingType.getId().toString()),
                    "Native BuildingInfo is not the decided city building");
            // At least, not exactly: for a scope prepared for 3 floors, 5 floor types pass and 2
            // fail.
            require(info.floorTypes.length >= floorCount,
                    "Native BuildingInfo has fewer floors than were prepared");
            // Only a full successful check records the BuildingInfo; a failing check leaves any
            // earlier certified value in place.
            certified = info;
        }

        BuildingInfo certified() {
            require(certified != null, "Native structure decision certified no BuildingInfo");
            return certified;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // The slot is cleared only while it holds this scope, so closing a scope never clears
            // a different one.
            if (ACTIVE.get() == this) {
                ACTIVE.remove();
            }
        }
    }

    /**
     * Both ids go through m_135820_. A null result for the left id never counts as equal, and
     * equals is called on the left result, so the right result may be null.
     */
    private static boolean sameId(String left, String right) {
        ResourceLocation a = ResourceLocation.m_135820_(left);
        ResourceLocation b = ResourceLocation.m_135820_(right);
        return a != null && a.equals(b);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
