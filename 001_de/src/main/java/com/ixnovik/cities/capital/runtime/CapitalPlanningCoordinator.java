/*
 * Tracks one server at a time through arming, a single planning run and stop. The server, its
 * fresh-world flag and the result are shared state guarded by the instance lock.
 * serverAboutToStart must come first, then serverStarted exactly once; requireBound returns the
 * stored result afterwards, and serverStopped clears everything so the next server can be armed.
 * Seed lookup, storage and planning are injected functions, and the Resolver receives the Planner
 * wrapped as a lazy Supplier.
 */
package com.ixnovik.cities.capital.runtime;

import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.persistence.CapitalPlanStorage;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/**
 * Per-server capital planning: armed before the world exists, resolved once the Overworld is
 * loaded, held until the server stops. The server is compared by identity.
 */
public final class CapitalPlanningCoordinator<S> {
    @FunctionalInterface
    public interface Planner<S> {
        CapitalLayout plan(S server, long worldSeed, String catalogSignature);
    }

    @FunctionalInterface
    public interface Resolver {
        Optional<CapitalLayout> resolve(CapitalPlanStorage storage, boolean freshWorld, long worldSeed,
                                        String catalogRootSha256, Supplier<CapitalLayout> planner);
    }

    private final ToLongFunction<S> seed;
    private final Function<S, ? extends CapitalPlanStorage> storage;
    private final Planner<S> planner;
    private final Resolver resolver;
    /**
     * Null means not armed; compared with == so only the same server object passes.
     */
    private S server;
    private boolean freshWorld;
    /**
     * Null until serverStarted finishes; reset on every arming and on stop.
     */
    private CapitalPlanningResult result;

    public CapitalPlanningCoordinator(ToLongFunction<S> seed, Function<S, ? extends CapitalPlanStorage> storage,
                                      Planner<S> planner, Resolver resolver) {
        this.seed = Objects.requireNonNull(seed, "seed");
        this.storage = Objects.requireNonNull(storage, "storage");
        this.planner = Objects.requireNonNull(planner, "planner");
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    public synchronized void serverAboutToStart(S server, boolean freshWorld) {
        Objects.requireNonNull(server, "server");
        // Rejects any second arming, even with the same server, until serverStopped clears it.
        if (this.server != null) {
            throw new IllegalStateException("Capital planning is already armed for another server");
        }
        this.server = server;
        this.freshWorld = freshWorld;
        this.result = null;
    }

    public synchronized CapitalPlanningResult serverStarted(S server, BiomeContractResult biomeContract, String catalogRoot) {
        requireArmed(server);
        // Any stored result, inactive ones included, blocks a second run. If the resolver threw,
        // result stayed null and the call may be repeated.
        if (result != null) {
            throw new IllegalStateException("Capital planning already ran for this server");
        }
        // An unready contract is recorded as the result without reading the seed or touching
        // storage.
        if (!biomeContract.isReady()) {
            result = CapitalPlanningResult.inactive(CapitalPlanningStatus.INACTIVE_BIOME_CONTRACT,
                    "Biome contract is " + biomeContract.status() + ": " + biomeContract.reason());
            return result;
        }
        long worldSeed = seed.applyAsLong(server);
        // The Supplier runs the planner only if the resolver asks for it; CapitalPlanResolver, for
        // example, does so only for a fresh world without a plan file.
        Optional<CapitalLayout> layout = resolver.resolve(storage.apply(server), freshWorld, worldSeed, catalogRoot,
                () -> planner.plan(server, worldSeed, catalogRoot));
        result = layout.map(value -> CapitalPlanningResult.ready(value,
                        freshWorld ? "Five capitals planned and persisted for this world"
                                : "Persisted five-capital plan bound"))
                .orElseGet(() -> CapitalPlanningResult.inactive(CapitalPlanningStatus.INACTIVE_LEGACY_WORLD,
                        "Existing world has no capital plan"));
        return result;
    }

    public synchronized CapitalPlanningResult requireBound(S server) {
        requireArmed(server);
        if (result == null) {
            throw new IllegalStateException("Capital planning has not run for this server");
        }
        return result;
    }

    public synchronized void serverStopped(S server) {
        // A null or different server is ignored without error.
        if (server != null && this.server == server) {
            this.server = null;
            this.result = null;
        }
    }

    private void requireArmed(S server) {
        if (server == null || this.server != server) {
            throw new IllegalStateException("Capital planning is not armed for this server");
        }
    }
}
