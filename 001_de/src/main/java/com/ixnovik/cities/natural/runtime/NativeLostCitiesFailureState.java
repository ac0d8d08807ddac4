/*
 * Keeps one latch recording whether native city generation has failed on the armed server. bind
 * arms a server, fail latches the first failure of the armed server and builds the exception the
 * caller throws, and isFailed or failure read the latch. unbind disarms; every method but the
 * delegating fail overload synchronizes on the instance.
 */
package com.ixnovik.cities.natural.runtime;

import com.mojang.logging.LogUtils;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Fail-closed latch of native city generation per server. Once armed, a missing decision source
 * or a failed decision marks the server failed, and from then on no chunk gets a native city. The
 * server is compared by identity.
 */
public final class NativeLostCitiesFailureState {
    public static final NativeLostCitiesFailureState INSTANCE = new NativeLostCitiesFailureState();
    private static final Logger LOGGER = LogUtils.getLogger();

    private MinecraftServer server;
    private boolean failed;
    private String failure;

    NativeLostCitiesFailureState() {
    }

    public synchronized void bind(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Binding again is allowed only for the same server instance, and that clears any latched
        // failure.
        if (this.server != null && this.server != server) {
            throw new IllegalStateException("Native city failure state is armed for another server");
        }
        this.server = server;
        this.failed = false;
        this.failure = null;
    }

    public synchronized boolean isArmed(MinecraftServer server) {
        // Identity comparison: an equal but distinct server object is not armed.
        return server != null && this.server == server;
    }

    public synchronized boolean isFailed(MinecraftServer server) {
        return isArmed(server) && failed;
    }

    /**
     * Marks the server failed (only the first message is kept) and returns the exception the
     * caller throws. A server that is not armed is not latched, but the exception still names it.
     */
    public synchronized IllegalStateException fail(MinecraftServer server, String message, Throwable cause) {
        Objects.requireNonNull(message, "message");
        // Only the first failure is logged and kept; later calls still return a fresh exception
        // carrying their own message.
        if (isArmed(server) && !failed) {
            failed = true;
            failure = message;
            LOGGER.error("DTC_NATIVE_CITIES_FAILED {}", message, cause);
        }
        return new IllegalStateException("Native city generation failed closed: " + message, cause);
    }

    public IllegalStateException fail(MinecraftServer server, String message) {
        return fail(server, message, null);
    }

    /** The first failure message of this server, if it failed. */
    public synchronized java.util.Optional<String> failure(MinecraftServer server) {
        return isFailed(server) ? java.util.Optional.of(failure) : java.util.Optional.empty();
    }

    public synchronized void unbind(MinecraftServer server) {
        // A different or null server leaves the current binding untouched.
        if (server != null && this.server == server) {
            this.server = null;
            this.failed = false;
            this.failure = null;
        }
    }
}
