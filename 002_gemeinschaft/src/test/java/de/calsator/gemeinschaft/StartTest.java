/*
 * Runs a whole server life in one test: it starts a host server in a temporary folder, checks that
 * the mod was built and that its registers and game-bus listeners are in place, lets a player
 * join, posts a creative-tab event and a spawn event, runs commands as the player and from the
 * console, ticks 200 times and stops. Every step uses the same server, console buffer and world
 * folder, so the order matters. The player must exist before the events and commands. The 200
 * ticks must run before the save file is checked. The stop comes last because it clears
 * Ereignisse.server().
 */
package de.calsator.gemeinschaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the pack on the host with the mods on the class path: b7_gemeinschaft is constructed, its registers are
 * filled and its game-bus listeners answer (server start, commands, login, ticks, stop); a player joins, runs a
 * command, and the server stops cleanly.
 */
class StartTest {
    /**
     * JUnit gives each run a fresh temporary folder, so config and world files never carry over
     * from an earlier run.
     */
    @TempDir
    Path serverDir;

    @Test
    void thePackStartsAPlayerJoinsACommandRunsAndTheServerStops() throws Exception {
        // Collects everything the host and the commands print, so the console output can be
        // checked later as one string.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Autoflush is on and the charset matches the later decoding, so each printed line shows
        // up in console.toString at once.
        PrintStream out = new PrintStream(console, true, StandardCharsets.UTF_8);
        Path worldDir = serverDir.resolve("world");
        // the game folder (config/) is the server folder, as for the README's start from the working directory
        System.setProperty("fml.gameDir", serverDir.toString());

        HostServer server = Host.start(serverDir, worldDir, out);
        // Null means the start was aborted, and every later step needs the server.
        assertNotNull(server, "the start was stopped");

        // constructed as Forge does, with the mod bus; the stand-in mods it asks about are loaded too
        ModContainer container = ModList.get().getModContainerById(Gemeinschaft.ID).orElseThrow();
        assertInstanceOf(Gemeinschaft.class, container.getMod());
        assertTrue(ModList.get().isLoaded("b7_core"));
        assertTrue(ModList.get().isLoaded("b7_survival"));
        // mod bus: the deferred registers were filled by the registry events
        assertNotNull(Gemeinschaft.ANSPRUCH.get());
        assertNotNull(Gemeinschaft.ANSPRUCH_ITEM.get());
        // game bus: ServerStartedEvent and RegisterCommandsEvent reached their listeners
        assertEquals(server.game(), Ereignisse.server());
        // Each name must be a child of the dispatcher root, and the name is the failure message,
        // so a missing command is reported by name.
        for (String command : new String[] {"gruppe", "party", "landanspruch"}) {
            assertNotNull(server.game().getCommands().m_82094_().getRoot().getChild(command), command);
        }

        // a player joins: PlayerLoggedInEvent shows the rules on a multiplayer server
        Host.console(server, "join Alice", out);
        // The player is looked up by the name used in the join line; null would mean the join did
        // not happen.
        ServerPlayer alice = server.game().m_6846_().m_11255_("Alice");
        assertNotNull(alice);
        assertFalse(alice.shownMessages().isEmpty(), "no rules shown at login");
        // The record is looked up by the same key that later names the player data file.
        assertNotNull(Daten.spieler(alice.m_20149_()), "login not recorded");

        // mod bus: the creative tab listener adds the claim block to the functional blocks tab
        BuildCreativeModeTabContentsEvent tab = new BuildCreativeModeTabContentsEvent(ResourceKey.create(
                Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace("functional_blocks")));
        // Posted on the mod's own bus rather than the game bus, because that is where the tab
        // listener is registered; exactly one entry must come back.
        container.getEventBus().post(tab);
        assertEquals(1, tab.getEntries().size());
        // game bus: setting a spawn point is recorded
        MinecraftForge.EVENT_BUS.post(new PlayerSetSpawnEvent(alice, Level.f_46428_, new BlockPos(3, 70, 4), false));
        assertTrue(Daten.spieler(alice.m_20149_()).bett, "spawn point not recorded");

        // the player runs a command, the console runs one
        int before = alice.shownMessages().size();
        assertTrue(Host.console(server, "as Alice landanspruch", out));
        assertEquals(before + 1, alice.shownMessages().size());
        // Run from the console, which has no player, so the server must print the error checked
        // below; unlike stop, it returns true.
        assertTrue(Host.console(server, "party", out));
        String text = console.toString(StandardCharsets.UTF_8);
        // Both checks read the whole buffer, and the text is the failure message, so a failure
        // shows everything that was printed.
        assertTrue(text.contains("[to Alice] You have no land claims."), text);
        assertTrue(text.contains("[Server] A player is required to run this command here"), text);

        // ticks: the tick listener saves the changed data every 200 ticks
        for (int i = 0; i < 200; i++) {
            server.tickOnce();
        }
        assertTrue(Files.isRegularFile(worldDir.resolve(Daten.DATEI)), "the tick listener did not save");

        // stop: the stopping listener closes the data, the server saves and stops
        assertFalse(Host.console(server, "stop", out));
        assertNull(Ereignisse.server());
        assertTrue(server.game().m_129918_());
        assertTrue(server.game().m_6846_().m_11314_().isEmpty());
        assertTrue(Files.isRegularFile(worldDir.resolve("level.dat")));
        assertTrue(Files.isRegularFile(worldDir.resolve("playerdata").resolve(alice.m_20149_() + ".dat")));
    }
}
