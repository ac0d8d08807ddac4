/*
 * Keeps, per MinecraftServer, the single road plan binding that chunk writers consult, under the
 * lock of the shared INSTANCE. bind installs or reuses a Binding, currentFor and forChunk hand it
 * out only while Binding.requireCurrent holds, and revoke removes it and tells
 * CurrentCityGatewaySet to forget the server. A Binding stays current only while it is unrevoked,
 * is still the map's entry for its server, matches the level's server, dimension and seed, and its
 * gateway set is still current. Replacing or revoking a binding makes every later check on it
 * fail.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The committed road plan bundle bound to a server: at most one per server, for one dimension,
 * under one Cities gateway set. Chunk writers look the binding up per chunk and ask it to prove it
 * is still current before and after each step; {@link #revoke} ends it for good.
 */
public final class RoadRuntimePlanBinding {
    public static final RoadRuntimePlanBinding INSTANCE = new RoadRuntimePlanBinding();

    /**
     * Keyed by server identity rather than equals, so each server instance owns at most one entry;
     * guarded by this object's monitor, which Binding.requireCurrent also takes.
     */
    private final Map<MinecraftServer, Binding> bindings = new IdentityHashMap<>();

    private RoadRuntimePlanBinding() {
    }

    /**
     * Binds a verified bundle to the level's server. The same bundle bound again under the same
     * gateway set returns the existing binding; a different bundle while one is bound is refused.
     */
    synchronized Binding bind(ServerLevel level, VerifiedRoadPlanBundle bundle, CurrentCityGatewaySet gateways,
            ReopenedNativeEvidenceBundle nativeBundle) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(gateways, "gateways");
        MinecraftServer server = Objects.requireNonNull(level.m_7654_(), "server");
        // Binding off the server thread is an error here, not an empty result.
        if (!server.m_18695_()) {
            throw new IllegalStateException("Road plans are bound on the server thread");
        }
        String dimension = level.m_46472_().m_135782_().toString();
        Binding existing = bindings.get(server);
        if (existing != null) {
            // Reuse needs the very same bundle, gateway set and native bundle objects (both null
            // on a plain activation) and a binding still current for this level.
            if (existing.bundle == bundle && existing.gateways == gateways && existing.nativeBundle == nativeBundle
                    && existing.requireCurrent(level)) {
                return existing;
            }
            // The old binding is tested against the level of its own dimension, so a plan for
            // another dimension that is still current blocks this one. If no level of that
            // dimension exists, the fallback level decides, and a dimension mismatch makes the old
            // binding stale.
            if (existing.requireCurrent(levelOf(server, existing.dimension, level))) {
                throw new IllegalStateException("Another road plan is already bound to this server");
            }
            // A stale binding is marked revoked before removal, so anyone still holding it fails
            // requireCurrent at once.
            existing.revoked = true;
            bindings.remove(server);
        }
        Binding binding = new Binding(server, dimension, bundle, gateways, nativeBundle);
        bindings.put(server, binding);
        return binding;
    }

    /**
     * Returns the server's level whose dimension string equals dimension, or fallback when none
     * matches.
     */
    private static ServerLevel levelOf(MinecraftServer server, String dimension, ServerLevel fallback) {
        for (ServerLevel candidate : server.m_129785_()) {
            if (dimension.equals(candidate.m_46472_().m_135782_().toString())) {
                return candidate;
            }
        }
        return fallback;
    }

    /** The binding of the level's server when it covers the level's dimension and is still current. */
    public synchronized Optional<Binding> currentFor(ServerLevel level) {
        if (level == null || level.m_7654_() == null) {
            return Optional.empty();
        }
        // No dimension filter is needed here: requireCurrent rejects a binding whose dimension
        // differs from the level's.
        Binding binding = bindings.get(level.m_7654_());
        if (binding == null || !binding.requireCurrent(level)) {
            return Optional.empty();
        }
        return Optional.of(binding);
    }

    /**
     * The current binding a chunk of the level is written under. A chunk without a slice in the
     * plan still gets the binding: the archive answers that it has nothing to write.
     */
    public synchronized Optional<Binding> forChunk(ServerLevel level, ChunkKey chunk) {
        if (chunk == null) {
            return Optional.empty();
        }
        // The chunk only has to be non-null; which cells it gets is left to the archive.
        return currentFor(level);
    }

    /** Ends the server's binding; doing so twice, or for a server without one, is harmless. */
    public synchronized void revoke(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Binding revoked = bindings.remove(server);
        if (revoked != null) {
            revoked.revoked = true;
        }
        // The gateway set is forgotten even when no binding existed, so revoke always clears that
        // per-server state.
        CurrentCityGatewaySet.forget(server);
    }

    /** One bound plan. */
    public static final class Binding {
        private final MinecraftServer server;
        private final String dimension;
        private final VerifiedRoadPlanBundle bundle;
        private final CurrentCityGatewaySet gateways;
        private final ReopenedNativeEvidenceBundle nativeBundle;
        private final List<VerifiedFlatGatewayProfile> flatProfiles;
        /**
         * Volatile so the flag set by bind and revoke under the lock is seen by requireCurrent's
         * unlocked first check.
         */
        private volatile boolean revoked;

        private Binding(MinecraftServer server, String dimension, VerifiedRoadPlanBundle bundle,
                CurrentCityGatewaySet gateways, ReopenedNativeEvidenceBundle nativeBundle) {
            this.server = server;
            this.dimension = dimension;
            this.bundle = bundle;
            this.gateways = gateways;
            this.nativeBundle = nativeBundle;
            // Flat profiles from every contract of the gateway set are gathered once, at bind
            // time, into an unmodifiable list, so later per-chunk lookups never reread the
            // contracts.
            List<VerifiedFlatGatewayProfile> profiles = new ArrayList<>();
            for (CityRoadGatewayContractV1 contract : gateways.contracts().values()) {
                profiles.addAll(VerifiedFlatGatewayProfile.allOf(contract));
            }
            this.flatProfiles = List.copyOf(profiles);
        }

        public VerifiedRoadPlanBundle bundle() {
            return bundle;
        }

        /** The native evidence bundle the plan was activated with, if it was a native activation. */
        public Optional<ReopenedNativeEvidenceBundle> nativeBundle() {
            return Optional.ofNullable(nativeBundle);
        }

        public CurrentCityGatewaySet cityGateways() {
            return gateways;
        }

        /** The Cities gateway index the plan is bound under. */
        public GatewayPublicationIndexV1 index() {
            return gateways.index();
        }

        /** The Cities READY epoch the plan is bound under. */
        public GatewayPublicationRuntimeReady.Capability ready() {
            return gateways.ready();
        }

        /**
         * Whether the binding is still the server's, for the level's dimension, with the plan's
         * seed, and the gateway set is still current.
         */
        public boolean requireCurrent(ServerLevel level) {
            // The cheap field checks come first and need no lock; the last clause also requires
            // the manifest's own dimension to equal the binding's dimension string.
            if (revoked || level == null || level.m_7654_() != server
                    || !dimension.equals(level.m_46472_().m_135782_().toString())
                    || bundle.manifest().worldSeed() != level.m_7328_()
                    || !bundle.manifest().dimension().equals(dimension)) {
                return false;
            }
            // Identity with the map entry, checked under the registry lock, means a replaced
            // binding is no longer current even when all its other fields still match.
            synchronized (INSTANCE) {
                if (INSTANCE.bindings.get(server) != this) {
                    return false;
                }
            }
            // The gateway set is asked only last, so a binding is never current under gateways
            // that have lapsed.
            return gateways.requireCurrent(level);
        }

        /** The flat gateway profiles whose first road-owned plane touches the chunk. */
        public List<VerifiedFlatGatewayProfile> firstExternalProfilesIn(ChunkKey chunk) {
            // Scans every flat profile. An empty result means no first road-owned plane reaches
            // the chunk, and the returned list is unmodifiable.
            List<VerifiedFlatGatewayProfile> found = new ArrayList<>();
            for (VerifiedFlatGatewayProfile profile : flatProfiles) {
                if (profile.firstExternalPlaneTouches(chunk)) {
                    found.add(profile);
                }
            }
            return List.copyOf(found);
        }

        public List<VerifiedFlatGatewayProfile> firstExternalProfilesIn(LevelChunk chunk) {
            // The LevelChunk's position fields become the ChunkKey's x and z.
            return firstExternalProfilesIn(new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_));
        }

        /** The bound contract the profile was taken from, when its root is still the bound one. */
        public Optional<CityRoadGatewayContractV1> exactContract(VerifiedFlatGatewayProfile profile) {
            if (profile == null) {
                return Optional.empty();
            }
            // A city absent from the gateway set yields empty, as does a profile whose contract
            // root differs from the contract now bound for its city.
            return gateways.contract(profile.cityId())
                    .filter(contract -> contract.canonicalRootSha256().equals(profile.contractRootSha256()));
        }
    }
}
