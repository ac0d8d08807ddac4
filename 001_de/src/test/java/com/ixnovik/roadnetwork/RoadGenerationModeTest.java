/*
 * Exercises the two readers of the road properties file. load gives the generation switch, which
 * is off when the file is absent. corridorNetwork gives corridor mode, which is on by default and
 * off for "no". Spaces around "=" are accepted, and an unknown generation value throws
 * IllegalArgumentException while corridor mode still reads as on.
 */
package com.ixnovik.roadnetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config/b7_roads.properties as the mod reads it at construction. */
class RoadGenerationModeTest {
    @TempDir
    Path config;

    @Test
    void withoutAFileCorridorModeIsOnAndTheLegacyPlannerOff() throws IOException {
        Path file = config.resolve("b7_roads.properties");
        assertFalse(RoadGenerationMode.load(file));
        assertTrue(RoadGenerationMode.corridorNetwork(file));

        Files.writeString(file, "generation = on\ncorridor_network = no\n");
        assertTrue(RoadGenerationMode.load(file));
        assertFalse(RoadGenerationMode.corridorNetwork(file));
    }

    @Test
    void anInvalidValueIsRefused() throws IOException {
        Path file = Files.writeString(config.resolve("b7_roads.properties"), "generation=sometimes\n");
        // The mod turns this refusal into generation OFF with corridor mode on.
        assertEquals("invalid generation value: sometimes",
                assertThrows(IllegalArgumentException.class, () -> RoadGenerationMode.load(file)).getMessage());
        // The rejected generation line does not stop corridorNetwork from reading the same file.
        assertTrue(RoadGenerationMode.corridorNetwork(file));
    }
}
