/*
 * Starts the game's client host once for the whole class in a temporary game folder and drives it
 * with console words such as "screen" and "click", then reads the labels of the current screen's
 * widgets. The PER_CLASS lifecycle lets the start and stop methods be instance methods that share
 * one client, so each test opens its own screen before checking it. Log output goes into a buffer
 * nobody reads.
 */
package de.calsator.gemeinschaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.host.HostClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** b7_gemeinschaft on the host started as the game's client (this JVM runs with -Dfml.dist=CLIENT). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GemeinschaftClientTest {
    private final PrintStream out = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
    private HostClient client;
    private Minecraft minecraft;

    @BeforeAll
    void start() throws Exception {
        Path dir = Files.createTempDirectory("gemeinschaft-client");
        // The game folder must point at the temporary folder before the client starts.
        System.setProperty("fml.gameDir", dir.toString());
        client = HostClient.start(dir, dir.resolve("world"), out);
        minecraft = client.minecraft();
    }

    @AfterAll
    void stop() {
        client.console("stop");
    }

    private List<String> widgets() {
        // Keeps only AbstractWidget children and takes their message text, so checks compare the
        // labels a user sees.
        return minecraft.screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(widget -> ((AbstractWidget) widget).m_6035_().getString()).toList();
    }

    @Test
    void theTitleScreenLinksToThePartnerHost() {
        client.console("screen title");
        assertInstanceOf(TitleScreen.class, minecraft.screen);
        // The title screen shows only this one button.
        assertEquals(List.of("Host a server"), widgets());
        // the button asks before the link opens
        client.console("click 420 285");
        assertInstanceOf(ConfirmLinkScreen.class, minecraft.screen);
    }

    @Test
    void theWorldSettingsShowTheCommunityRuleTabs() {
        client.console("screen world_settings");
        assertTrue(widgets().containsAll(List.of("Multiplayer", "Land claim")), widgets().toString());
        // The click at (480, 40) switches tabs, so the other tab's widgets must appear.
        client.console("click 480 40");
        assertTrue(widgets().contains("Player killing"), widgets().toString());
    }
}
