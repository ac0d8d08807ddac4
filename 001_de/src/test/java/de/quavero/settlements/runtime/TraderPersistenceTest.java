/*
 * Starts a fresh server in each test instead of sharing one: one test must find the economy file
 * after its own server stops, and the other must prepare the world folder before its server
 * starts. The first test joins a player, reads tier 1 both through the loot API and from the saved
 * data, then stops and checks for the file. The second puts a directory where the file belongs and
 * expects both entry points to throw.
 */
package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.OnHost;
import de.quavero.settlements.runtime.api.LootProgressionApi;
import de.quavero.settlements.runtime.economy.TraderEconomySavedData;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * The trader economy's saved data behind the loot tier API: a new player starts at tier 1 and the data is created
 * and saved with the world; a data file whose state cannot be proven is never read or replaced, and the failure
 * stays latched for the server.
 */
class TraderPersistenceTest {
    /**
     * A path relative to the world folder; the second test creates a directory at this path.
     */
    private static final String ECONOMY_FILE = "data/b7_settlements/trader_economy.dat";

    @Test
    void aNewPlayerUnlocksTierOneAndTheEconomyIsSavedWithTheWorld() {
        OnHost.run(getClass(), "aNewPlayerUnlocksTierOneAndTheEconomyIsSavedWithTheWorldOnHost");
    }

    static void aNewPlayerUnlocksTierOneAndTheEconomyIsSavedWithTheWorldOnHost() throws IOException {
        Server server = Server.start(null, Map.of());
        Path world = server.dir.resolve("world");
        ServerPlayer dora = server.join("Dora");
        // progression is not active on this world, so the loot tier comes from the trader economy
        assertEquals(1, LootProgressionApi.highestUnlockedTier(dora));
        // The saved data read directly must agree with the API on tier 1.
        assertEquals(1, TraderEconomySavedData.get(server.server.game()).tier(dora.m_20148_()));
        // The file check comes only after the stop, because the data is saved with the world when
        // the server stops.
        server.stop();
        assertTrue(Files.isRegularFile(world.resolve(ECONOMY_FILE)), "the economy was not saved");
    }

    @Test
    void anEconomyFileWhoseStateIsUncertainIsNeverReplaced() {
        OnHost.run(getClass(), "anEconomyFileWhoseStateIsUncertainIsNeverReplacedOnHost");
    }

    static void anEconomyFileWhoseStateIsUncertainIsNeverReplacedOnHost() throws IOException {
        // a folder where the data file belongs: not absent, not a readable file
        Server server = Server.start(null, Map.of(), world -> Files.createDirectories(world.resolve(ECONOMY_FILE)));
        try {
            ServerPlayer emil = server.join("Emil");
            IllegalStateException first = assertThrows(IllegalStateException.class,
                    () -> LootProgressionApi.highestUnlockedTier(emil));
            assertTrue(first.getMessage().startsWith("TRADER_PERSISTENCE_RECOVERY_REQUIRED"), first.getMessage());
            // The second call goes straight to the saved data and gets the fixed latched message
            // rather than a fresh attempt to read the file.
            IllegalStateException again = assertThrows(IllegalStateException.class,
                    () -> TraderEconomySavedData.get(server.server.game()));
            assertEquals("TRADER_PERSISTENCE_RECOVERY_REQUIRED: earlier access failed", again.getMessage());
            // The directory is still there afterwards: nothing replaced it.
            assertTrue(Files.isDirectory(server.dir.resolve("world").resolve(ECONOMY_FILE)));
        } finally {
            // The server is stopped even when an assertion fails, since no other test shares it.
            server.stop();
        }
    }
}
