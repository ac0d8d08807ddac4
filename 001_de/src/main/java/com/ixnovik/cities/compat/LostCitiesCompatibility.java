/*
 * Gates every Lost Cities call behind a three-state handshake. initialize() sends the IMC request
 * once and moves to REQUESTED, Lost Cities later hands its API to receive(), and
 * completeHandshakePhase() needs both and moves to COMPLETE. Every forwarding method goes through
 * requireApi(), which throws until COMPLETE and then passes the one stored API to the bridge. At
 * class load the class also computes a SHA-256 root over the runtime contract.
 */
package com.ixnovik.cities.compat;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.compat.lostcities.LostCitiesImcBridge;

import de.calsator.world.port211.ServerDataLoad;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

import mcjty.lostcities.api.ILostCities;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.LevelEvent;

/**
 * The one object DtcCities drives to reach Lost Cities. It owns the IMC handshake (request during
 * InterModEnqueue, completion checked at load complete) and hands the handshaken API instance to
 * every {@link LostCitiesImcBridge} call, so nothing reaches Lost Cities before the handshake or
 * with another instance.
 */
public final class LostCitiesCompatibility {
    /**
     * Root of the runtime contract DTC binds Lost Cities to: the exact private profile snapshot.
     * Terraced world pins record it, so a changed contract is seen as a different world input.
     */
    public static final String RUNTIME_CONTRACT_ROOT_SHA256 = runtimeContractRoot();

    /** Receives the API instance Lost Cities hands over through its IMC callback. */
    @FunctionalInterface
    public interface ApiReceiver {
        void accept(ILostCities api);
    }

    /** How the terraced production started for the current world. */
    public enum TerracedStartDisposition {
        FRESH_WORLD_PREPARING,
        FRESH_WORLD_FLAT_PRIMARY,
        FRESH_WORLD_FLAT_FALLBACK,
        LEGACY_EXISTING_WORLD,
        REOPENED_TERRACED_READY
    }

    /** What the terraced fresh-world spawn committed. */
    public record TerracedSpawnReceipt(
            String capitalId,
            int spawnX,
            int spawnY,
            int spawnZ,
            float spawnYaw,
            int landingPlane,
            String publicExitGeometryRootSha256,
            String landingGeometryRootSha256,
            int respawnRadiusBlocks,
            long startupNanos) {
        /**
         * The strings must be non-null and the radius and startup time non-negative; coordinates,
         * yaw and landing plane are not checked.
         */
        public TerracedSpawnReceipt {
            Objects.requireNonNull(capitalId, "capital ID");
            Objects.requireNonNull(publicExitGeometryRootSha256, "public exit geometry root");
            Objects.requireNonNull(landingGeometryRootSha256, "landing geometry root");
            if (respawnRadiusBlocks < 0 || startupNanos < 0) {
                throw new IllegalArgumentException("Terraced spawn receipt carries a negative measure");
            }
        }
    }

    private enum Handshake { NOT_REQUESTED, REQUESTED, COMPLETE }

    /**
     * Both fields are volatile so that requireApi(), which takes no lock, sees the values written
     * under the lock.
     */
    private volatile Handshake handshake = Handshake.NOT_REQUESTED;
    private volatile ILostCities api;

    /** Sends the IMC request; Lost Cities answers through the receiver later in the load. */
    public synchronized void initialize() {
        // A second call throws in any later state, so each object sends one request at most.
        if (handshake != Handshake.NOT_REQUESTED) {
            throw new IllegalStateException("Lost Cities handshake was already requested");
        }
        // false means Lost Cities is absent; the state then stays NOT_REQUESTED.
        if (!LostCitiesImcBridge.request(this::receive)) {
            throw new IllegalStateException("Lost Cities is not loaded; DTC cities require it");
        }
        handshake = Handshake.REQUESTED;
    }

    /**
     * The callback does not check the handshake state; it accepts the same instance again, but a
     * different instance throws.
     */
    private synchronized void receive(ILostCities received) {
        Objects.requireNonNull(received, "Lost Cities API");
        if (api != null && api != received) {
            throw new IllegalStateException("Lost Cities supplied more than one API instance");
        }
        api = received;
    }

    /** Runs at load complete: the API must have arrived by now. */
    public synchronized void completeHandshakePhase() {
        // Calling before initialize() or a second time throws, and the message names the current
        // state.
        if (handshake != Handshake.REQUESTED) {
            throw new IllegalStateException("Lost Cities handshake completion out of order: " + handshake);
        }
        if (api == null) {
            throw new IllegalStateException("Lost Cities did not answer the DTC API handshake");
        }
        handshake = Handshake.COMPLETE;
    }

    public void captureInitialTerracedClassifier(ServerDataLoad load) {
        // requireApi() is evaluated first, so a handshake error is reported before a null load.
        LostCitiesImcBridge.captureInitialTerracedClassifier(requireApi(), Objects.requireNonNull(load, "data load"));
    }

    public void bindTerracedClassifierServer(MinecraftServer server) {
        LostCitiesImcBridge.bindTerracedClassifierServer(requireApi(), server);
    }

    public void terracedResourceReloadStarted(MinecraftServer server, Object reloadAttemptToken) {
        LostCitiesImcBridge.terracedResourceReloadStarted(requireApi(), server, reloadAttemptToken);
    }

    public String captureStructurePolicyRoot(ServerLevel level) {
        return LostCitiesImcBridge.captureStructurePolicyRoot(requireApi(), level);
    }

    public PotentialStructureConflictProbe prepareStructureConflictProbe(ServerLevel level, String structurePolicyRoot) {
        return LostCitiesImcBridge.prepareStructureConflictProbe(requireApi(), level,
                Objects.requireNonNull(structurePolicyRoot, "structure policy root"));
    }

    public void requireRuntimeMixins() {
        // Called only for its handshake check; the bridge call that follows takes no API.
        requireApi();
        LostCitiesImcBridge.requireRuntimeMixins();
    }

    public void bindOverworld(ServerLevel level, String structurePolicyRoot) {
        LostCitiesImcBridge.bindOverworld(requireApi(), level,
                Objects.requireNonNull(structurePolicyRoot, "structure policy root"));
    }

    public TerracedStartDisposition startTerracedProduction(
            MinecraftServer server, CapitalSettlementLayout layout, PotentialStructureConflictProbe probe) {
        return LostCitiesImcBridge.startTerracedProduction(requireApi(), server, layout, probe);
    }

    public Optional<TerracedSpawnReceipt> bindTerracedFreshSpawn(
            MinecraftServer server, LevelEvent.CreateSpawnPosition event, int activeProfileCount) {
        return LostCitiesImcBridge.bindTerracedFreshSpawn(requireApi(), server, event, activeProfileCount);
    }

    public void serverStoppedTerraced(MinecraftServer server) {
        LostCitiesImcBridge.serverStoppedTerraced(requireApi(), server);
    }

    private Object requireApi() {
        // api is read once, so the check and the return use the same value.
        ILostCities current = api;
        if (handshake != Handshake.COMPLETE || current == null) {
            throw new IllegalStateException("Lost Cities handshake is not complete (" + handshake + ")");
        }
        return current;
    }

    private static String runtimeContractRoot() {
        // A fixed first line followed by the profile snapshot; any change to the snapshot changes
        // the root.
        String canonical = "b7_cities:lost_cities_runtime_contract_v1\n"
                + LostCitiesImcBridge.nativeProfileSnapshotForOfflinePreflight();
        try {
            // Lowercase hex of the 32-byte digest, 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // This runs during static initialisation, so a failure here leaves the class unusable
            // (ExceptionInInitializerError).
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }
}
