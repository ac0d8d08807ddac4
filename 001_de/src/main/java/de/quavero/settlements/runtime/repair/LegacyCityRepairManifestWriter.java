/*
 * Writes a repair `Inspection` as pretty-printed JSON into a report directory and returns the
 * final path. The file name is built from the repair, the mode and the POI UUID, for example
 * "city-repair-basement-dry_run-<uuid>.json". The JSON first goes to a temporary file in the same
 * directory and is then moved onto the target, so readers see either the old report or the
 * complete new one.
 */
package de.quavero.settlements.runtime.repair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;

/** Writes repair reports with temp-file-and-atomic-rename semantics. */
public final class LegacyCityRepairManifestWriter {

    /**
     * HTML escaping is turned off, so characters such as `<` and `&` in reasons or block ids
     * appear literally in the JSON.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    public Path write(
            Path reportDirectory, LegacyCityRepairService.Inspection inspection) throws IOException {
        Objects.requireNonNull(reportDirectory, "reportDirectory");
        Objects.requireNonNull(inspection, "inspection");
        // The directory is normalized, so the parent check below compares two normalized absolute
        // paths.
        Path directory = reportDirectory.toAbsolutePath().normalize();
        Files.createDirectories(directory);
        String fileName = "city-repair-" + inspection.repair().toLowerCase(Locale.ROOT) + "-"
                + inspection.mode().toLowerCase(Locale.ROOT) + "-"
                + inspection.poiUuid() + ".json";
        Path target = directory.resolve(fileName).normalize();
        // The name includes strings taken from the inspection. If any of them contains path
        // separators or "..", the resolved target can land outside the directory, and this check
        // refuses to write there.
        if (!target.getParent().equals(directory)) {
            throw new IOException("repair report escaped output directory");
        }
        // The temporary file is created in the target directory, so the atomic move stays within
        // that directory. Its name starts with a dot and ends in ".tmp", which keeps it apart from
        // finished reports.
        Path temporary = Files.createTempFile(directory, "." + fileName + ".", ".tmp");
        boolean completed = false;
        try {
            Files.writeString(
                    temporary,
                    GSON.toJson(inspection) + System.lineSeparator(),
                    StandardCharsets.UTF_8);
            // With `ATOMIC_MOVE` the move either replaces the target in one step or throws.
            // `REPLACE_EXISTING` lets a rerun for the same POI, repair and mode overwrite the
            // earlier report.
            Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            completed = true;
            return target;
        } finally {
            // When writing or moving throws, the temporary file is deleted and the exception still
            // propagates. After a successful move there is no temporary file left to delete.
            if (!completed) Files.deleteIfExists(temporary);
        }
    }
}
