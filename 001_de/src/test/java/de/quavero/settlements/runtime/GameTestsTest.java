package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.OnHost;
import de.quavero.settlements.runtime.gametest.RuntimeGameTests;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * The game tests b7_settlements registers (RegisterGameTestsEvent) run from the game's {@code test runall}, as an
 * operator runs them on the README start: each is placed, run and ticked to its end, and the results are told.
 */
class GameTestsTest {
    @Test
    void testRunallRunsEveryRegisteredGameTestAndTellsTheResults() {
        OnHost.run(getClass(), "testRunallRunsEveryRegisteredGameTestAndTellsTheResultsOnHost");
    }

    static void testRunallRunsEveryRegisteredGameTestAndTellsTheResultsOnHost() throws Exception {
        Server server = Server.start(null, Map.of());
        try {
            // the loot scale test writes its report here
            System.setProperty("dtc.loot.performanceReportDir", Files.createTempDirectory("b7-loot-report").toString());
            int registered = RuntimeGameTests.generateTests().size();
            ServerPlayer alice = server.join("Alice");
            server.console("test runall");
            assertTrue(server.output().contains("Running all " + registered + " tests..."), server.output());
            for (int tick = 0; tick < 600 && !shown(alice).contains("GameTest done! " + registered + " tests were run");
                    tick++) {
                server.tick(1);
            }
            List<String> shown = shown(alice);
            assertTrue(shown.contains("GameTest done! " + registered + " tests were run"), String.join("\n", shown));
            assertEquals(registered, shown.stream().filter(line -> line.contains(" passed! (")
                    || line.contains(" failed! ")).count());
            // the door's halves, the hydrology contract and the sleeper's fetch
            for (String name : List.of("runtime_load_smoke", "shop_door_state_shape_and_halves",
                    "macro_biome_source_native_hydrology_contract", "mission_sleeper_spawn")) {
                assertTrue(shown.stream().anyMatch(line -> line.startsWith("b7_settlements." + name + " passed! (")),
                        name + ": " + String.join("\n", shown));
            }
        } finally {
            server.stop();
        }
    }

    private static List<String> shown(ServerPlayer player) {
        return player.shownMessages().stream().map(Component::getString).toList();
    }
}
