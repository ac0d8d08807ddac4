/*
 * Holds at most one live binding of a server to its chunk decision source, structure-policy root
 * and street foliage contract. A server is bound once and must be unbound before another binding
 * is made. Lookups return the binding only for the identical server instance. Unbinding closes the
 * Binding object, so callers still holding it fail on their next decision request.
 */
package com.ixnovik.cities.natural.runtime;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/**
 * The per-server binding of chunk decisions the native city generator follows: the decision
 * source, the structure-policy root it was certified against and the street foliage contract.
 * One server at a time, compared by identity.
 */
public final class NaturalCityMaterializationSessions {
    /**
     * The shared instance; the constructor is package-private, so other code in the package may
     * create separate instances.
     */
    public static final NaturalCityMaterializationSessions INSTANCE = new NaturalCityMaterializationSessions();

    /** One bound session. */
    public static final class Binding {
        private final MinecraftServer server;
        private final NaturalCityChunkDecisionSource decisions;
        private final String structurePolicyRootSha256;
        private final NativeStreetFoliageContract nativeStreetFoliageContract;
        /**
         * Volatile so a close made under the outer lock is seen by threads that query decisions
         * without taking it.
         */
        private volatile boolean closed;

        Binding(MinecraftServer server, NaturalCityChunkDecisionSource decisions, String structurePolicyRootSha256,
                NativeStreetFoliageContract nativeStreetFoliageContract) {
            this.server = Objects.requireNonNull(server, "server");
            this.decisions = Objects.requireNonNull(decisions, "decisions");
            this.structurePolicyRootSha256 = Objects.requireNonNull(structurePolicyRootSha256, "structure policy root");
            this.nativeStreetFoliageContract = Objects.requireNonNull(nativeStreetFoliageContract, "street foliage contract");
        }

        public MinecraftServer server() {
            return server;
        }

        public NaturalCityChunkDecisionSource decisions() {
            return decisions;
        }

        public String structurePolicyRootSha256() {
            return structurePolicyRootSha256;
        }

        public NativeStreetFoliageContract nativeStreetFoliageContract() {
            return nativeStreetFoliageContract;
        }

        /**
         * Fails once the binding is closed. The source must return a non-null decision, which is
         * then passed through at with the same coordinates.
         */
        public NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ) {
            requireLive();
            return Objects.requireNonNull(decisions.decisionFor(chunkX, chunkZ), "natural-city chunk decision")
                    .at(chunkX, chunkZ);
        }

        public NaturalCityChunkDecision.Action actionFor(int chunkX, int chunkZ) {
            return decisionFor(chunkX, chunkZ).action();
        }

        public boolean isLive() {
            return !closed;
        }

        public void requireLive() {
            if (closed) {
                throw new IllegalStateException("Natural-city materialization session is closed");
            }
        }

        public void close() {
            closed = true;
        }
    }

    /**
     * Guarded by the synchronized methods below; null while no server is bound.
     */
    private Binding binding;

    NaturalCityMaterializationSessions() {
    }

    /**
     * Fails while any binding exists, even one for the same server, so unbind must come first.
     */
    public synchronized Binding bind(MinecraftServer server, NaturalCityChunkDecisionSource decisions,
                                     String structurePolicyRootSha256, NativeStreetFoliageContract contract) {
        if (binding != null) {
            throw new IllegalStateException("A natural-city materialization session is already bound");
        }
        binding = new Binding(server, decisions, structurePolicyRootSha256, contract);
        return binding;
    }

    public synchronized Optional<Binding> binding(MinecraftServer server) {
        // Identity comparison: a different server instance gets an empty result even while a
        // binding exists.
        return binding != null && binding.server == server ? Optional.of(binding) : Optional.empty();
    }

    /**
     * Not synchronized itself; the lock is taken inside binding.
     */
    public Optional<NaturalCityChunkDecisionSource> decisions(MinecraftServer server) {
        return binding(server).map(Binding::decisions);
    }

    public synchronized void unbind(MinecraftServer server) {
        // A call for a server other than the bound one does nothing. The binding is closed before
        // it is dropped, so holders of the old Binding see it as closed.
        if (binding != null && binding.server == server) {
            binding.close();
            binding = null;
        }
    }
}
