/*
 * Writes a manifest's canonical JSON to road-repair-dryrun-<uuid>.json inside the given directory,
 * creating the directory when needed. It writes a temporary file in the same directory and then
 * atomically moves it over the target, so the target is replaced as a whole.
 */
package de.quavero.settlements.runtime.repair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

/** Atomically writes one report per settlement UUID. */
public final class RoadRepairDryRunManifestWriter {

    public Path write(
            Path reportDirectory,
            RoadRepairDryRunManifest manifest) throws IOException {
        Objects.requireNonNull(reportDirectory, "reportDirectory");
        Objects.requireNonNull(manifest, "manifest");

        Path directory = reportDirectory.toAbsolutePath().normalize();
        Files.createDirectories(directory);

        String filename = "road-repair-dryrun-"
                + manifest.requestedSettlementUuid() + ".json";
        Path target = directory.resolve(filename).normalize();
        // Rejects any target whose parent is not exactly the normalized output directory.
        if (!target.getParent().equals(directory)) {
            throw new IOException("road-repair report escaped its output directory");
        }

        // The temporary file is created in the target directory so the move stays on one file
        // store, which ATOMIC_MOVE requires.
        Path temporary = Files.createTempFile(
                directory,
                "." + filename + ".",
                ".tmp");
        boolean moved = false;
        try {
            Files.write(temporary, manifest.canonicalJsonBytes());
            Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            moved = true;
            return target;
        } finally {
            // If the write or the move throws, the temporary file is deleted. After a successful
            // move it no longer exists.
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
    }
}
