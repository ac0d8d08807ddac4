/*
 * Binds the biome contract check to one server at a time: the result is evaluated once in
 * serverAboutToStart, returned by requireBound for that same server, and dropped by serverStopped.
 * The fields are read and written only in synchronized methods. The provider's version and
 * artifact hash are logged only when the contract is ready.
 */
package com.ixnovik.cities.biome;

import com.mojang.logging.LogUtils;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Evaluates the five-biome contract once per server start and holds the result for that server
 * until it stops. The server is compared by identity.
 */
public final class BiomeContractLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final BiomeContractValidator validator;
    private final BiomeProviderProbe provider;
    /**
     * Non-null exactly while a server is bound; set together with result.
     */
    private MinecraftServer server;
    private BiomeContractResult result;

    public BiomeContractLifecycle() {
        this(new BiomeContractValidator(), NeoForgeBiomeProviderProbe.INSTANCE);
    }

    BiomeContractLifecycle(BiomeContractValidator validator, BiomeProviderProbe provider) {
        this.validator = Objects.requireNonNull(validator, "validator");
        this.provider = Objects.requireNonNull(provider, "provider");
    }

    /**
     * Throws if any server is still bound, even the same one, so serverStopped must run before
     * another start.
     */
    public synchronized BiomeContractResult serverAboutToStart(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        if (this.server != null) {
            throw new IllegalStateException("The biome contract is already bound to another server");
        }
        // Evaluation happens before any state changes, so an exception here leaves the lifecycle
        // unbound.
        BiomeContractResult evaluated = validator.evaluate(provider, new MinecraftServerBiomeRegistryView(server));
        if (evaluated.isReady()) {
            String modId = BiomeContractValidator.PROVIDER_MOD_ID;
            LOGGER.info("DTC biome provider {} version={} artifact_sha256={}",
                    modId, provider.version(modId), provider.artifactSha256(modId));
        }
        this.server = server;
        this.result = evaluated;
        return evaluated;
    }

    /**
     * Inactive results are returned too; callers must check isReady themselves.
     */
    public synchronized BiomeContractResult requireBound(MinecraftServer server) {
        if (server == null || this.server != server || result == null) {
            throw new IllegalStateException("No biome contract is bound to this server");
        }
        return result;
    }

    /**
     * A stop from a different or null server is ignored and leaves the current binding in place.
     */
    public synchronized void serverStopped(MinecraftServer server) {
        if (server != null && this.server == server) {
            this.server = null;
            this.result = null;
        }
    }
}
