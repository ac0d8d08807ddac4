/*
 * Records, per server, which final V4 capital surface plan index and per-city runtime roots go
 * with a live gateway READY epoch. bind accepts them only while the Capability is current for the
 * server's data folder from Port211. The root keys must equal the epoch's published city ids, and
 * each root must be a 64-character lowercase hex digest. clear removes the server's binding, and
 * repeating it does nothing.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;

import de.calsator.world.port211.Port211;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;

/**
 * Ties the final V4 capital surface plans to the live gateway READY epoch of a server: binding is
 * accepted only while that epoch is current and covers exactly the cities whose runtime roots are
 * given; clearing drops the binding (and is safe to repeat).
 */
public final class V4GatewaySurfaceRuntime {
    public static final V4GatewaySurfaceRuntime INSTANCE = new V4GatewaySurfaceRuntime();

    /** What one server has bound. */
    record Binding(GatewayPublicationRuntimeReady.Capability capability, V4CapitalSurfacePlanIndex planIndex,
            Map<String, String> runtimeRootsByCity) {
    }

    /**
     * Keyed by server identity, holding at most one binding per server until clear.
     */
    private final Map<MinecraftServer, Binding> bindings = new IdentityHashMap<>();

    private V4GatewaySurfaceRuntime() {
    }

    public synchronized void bind(MinecraftServer server, GatewayPublicationRuntimeReady.Capability capability,
            V4CapitalSurfacePlanIndex planIndex, Map<String, String> runtimeRootsByCity) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(capability, "gateway READY epoch");
        Objects.requireNonNull(planIndex, "final V4 surface index");
        // The TreeMap copy sorts the cities and detaches the map from the caller's copy; a null
        // city key throws during the copy.
        Map<String, String> roots = new TreeMap<>(Objects.requireNonNull(runtimeRootsByCity, "runtime roots"));
        // A second bind on the same server fails here; clear must come first.
        if (bindings.containsKey(server)) {
            throw new IllegalStateException("V4 gateway surface runtime is already bound on this server");
        }
        // The Capability is checked against its own index, so what is tested is that the epoch is
        // live, belongs to this server's folder and still opens from disk.
        capability.requireCurrent(server, Port211.dataPath(server), capability.index());
        // The roots must name exactly the published cities, no more and no fewer; duplicates in
        // the city id list collapse in the TreeSet.
        if (!roots.keySet().equals(new java.util.TreeSet<>(capability.generation().cityIds()))) {
            throw new IllegalArgumentException("V4 gateway surface roots differ from the published cities: "
                    + roots.keySet());
        }
        // Only lowercase hex is accepted, so an uppercase digest of the right length fails.
        roots.forEach((city, root) -> {
            if (root == null || !root.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("V4 gateway surface root of " + city + " is not a SHA-256 digest");
            }
        });
        // The stored map is an unmodifiable view of the private sorted copy.
        bindings.put(server, new Binding(capability, planIndex, java.util.Collections.unmodifiableMap(roots)));
    }

    public synchronized void clear(MinecraftServer server) {
        bindings.remove(Objects.requireNonNull(server, "server"));
    }
}
