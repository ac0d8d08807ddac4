package com.ixnovik.cities.city.gateway;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * The world's gateway publication indexes, one file per generation under
 * {@code data/b7_cities/gateways/}. An index is written once and read back only when its root is
 * the expected one.
 */
public final class AtomicGatewayPublicationIndexV1Store {
    private final Path directory;

    public AtomicGatewayPublicationIndexV1Store(Path worldDataDirectory) {
        this.directory = Objects.requireNonNull(worldDataDirectory, "world data directory")
                .resolve("b7_cities").resolve("gateways");
    }

    /** Where the index of a generation lives; named by the generation's root. */
    public Path indexPathFor(GatewayPublicationIndexV1.Generation generation) {
        return directory.resolve("index-" + generation.canonicalRootSha256() + ".json");
    }

    /** Publishes an index; an index already there must be the same one. */
    public synchronized void publish(GatewayPublicationIndexV1 index) {
        Path path = indexPathFor(index.generation());
        try {
            GatewayJsonFiles.writeOnce(path, GatewayJsonFiles.index(index));
        } catch (IOException | RuntimeException e) {
            throw new StoreException("Cannot publish gateway index " + path, e);
        }
    }

    /**
     * The stored index of the generation, or empty when none was published. A stored index that
     * is unreadable, of another generation or of another root fails.
     */
    public synchronized Optional<GatewayPublicationIndexV1> open(
            GatewayPublicationIndexV1.Generation generation, String expectedRootSha256) {
        Objects.requireNonNull(expectedRootSha256, "expected index root");
        Path path = indexPathFor(generation);
        GatewayPublicationIndexV1 stored;
        try {
            Optional<com.google.gson.JsonObject> json = GatewayJsonFiles.read(path);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            stored = GatewayJsonFiles.index(json.orElseThrow());
        } catch (IOException | RuntimeException e) {
            throw new StoreException("Stored gateway index is unreadable: " + path, e);
        }
        if (!stored.generation().equals(generation)) {
            throw new StoreException("Stored gateway index belongs to another generation: " + path, null);
        }
        if (!stored.canonicalRootSha256().equals(expectedRootSha256)) {
            throw new StoreException("Stored gateway index has another root: " + path, null);
        }
        return Optional.of(stored);
    }

    /** The stored index cannot be written or does not match what was expected. */
    public static final class StoreException extends RuntimeException {
        public StoreException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
