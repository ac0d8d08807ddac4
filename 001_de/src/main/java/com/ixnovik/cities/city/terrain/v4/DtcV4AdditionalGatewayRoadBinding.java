/*
 * Bundles, for one additional city, the gateway contract, the surface plan and a write capability
 * per gateway id, all guarded by a check the caller supplies. contract(), surfacePlan() and
 * terminalCapability() run the check before returning, so a stale binding fails at the point of
 * use. cityId(), contractRootSha256() and gatewayIds() do not run it and stay readable after the
 * binding goes stale.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The road-write binding of one V4 additional city: its reopened gateway contract, its surface
 * plan and one write capability per gateway terminal, valid while its gateway epoch is current.
 */
public final class DtcV4AdditionalGatewayRoadBinding {
    private final CityRoadGatewayContractV1 contract;
    private final V4PineCitySurfacePlan surfacePlan;
    private final Map<String, DtcV4GatewayRoadWriteCapability> terminalCapabilities;
    /**
     * Expected to throw when the binding is stale; the binding keeps no epoch of its own, so the
     * Runnable alone decides what counts as current.
     */
    private final Runnable currentCheck;

    public DtcV4AdditionalGatewayRoadBinding(
            CityRoadGatewayContractV1 contract,
            V4PineCitySurfacePlan surfacePlan,
            Map<String, DtcV4GatewayRoadWriteCapability> terminalCapabilities,
            Runnable currentCheck) {
        this.contract = Objects.requireNonNull(contract, "gateway contract");
        this.surfacePlan = Objects.requireNonNull(surfacePlan, "additional-city surface plan");
        // Insertion order is kept, so gatewayIds() iterates as the caller built the map.
        this.terminalCapabilities = Collections.unmodifiableMap(
                new LinkedHashMap<>(Objects.requireNonNull(terminalCapabilities, "terminal capabilities")));
        // A binding must carry at least one terminal capability.
        if (this.terminalCapabilities.isEmpty()) {
            throw new IllegalArgumentException("Additional-city gateway binding has no terminal");
        }
        this.currentCheck = Objects.requireNonNull(currentCheck, "binding check");
    }

    /** Fails when the binding's gateway epoch or source binding changed. */
    public void requireCurrent() {
        currentCheck.run();
    }

    public String cityId() {
        return contract.cityPlan().cityId();
    }

    public String contractRootSha256() {
        return contract.canonicalRootSha256();
    }

    public CityRoadGatewayContractV1 contract() {
        requireCurrent();
        return contract;
    }

    public V4PineCitySurfacePlan surfacePlan() {
        requireCurrent();
        return surfacePlan;
    }

    /** Gateway ids in terminal order. */
    public List<String> gatewayIds() {
        // Returns a fresh immutable copy of the keys in insertion order.
        return List.copyOf(terminalCapabilities.keySet());
    }

    /** The write capability of one gateway terminal. */
    public Optional<DtcV4GatewayRoadWriteCapability> terminalCapability(String gatewayId) {
        requireCurrent();
        // The currency check runs before the lookup, so a stale binding throws even for an unknown
        // id; a current binding returns empty for an unknown id.
        return Optional.ofNullable(terminalCapabilities.get(gatewayId));
    }
}
