/*
 * Starts one game client on the host for the whole class, sends its output to a discarded buffer
 * and joins the player Alice. The tests drive the client through console commands and single
 * ticks, then inspect its screen, its rendered text and the player's state. The tests share this
 * client and run in no fixed order, so each one that opens a screen closes it again before it
 * ends.
 */
package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.leistung.client.Vorschau;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.StreamSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraftforge.host.HostClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** b7_leistung's client parts on the host started as the game's client (this JVM runs with -Dfml.dist=CLIENT). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LeistungClientTest {
    private final PrintStream out = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
    private Path dir;
    private HostClient client;
    private Minecraft minecraft;

    @BeforeAll
    void start() throws Exception {
        dir = Files.createTempDirectory("leistung-client");
        // The property is set before the client starts so that the mod's config folder is this
        // temp folder.
        System.setProperty("fml.gameDir", dir.toString());
        client = HostClient.start(dir, dir.resolve("world"), out);
        minecraft = client.minecraft();
        client.console("join Alice");
    }

    @AfterAll
    void stop() {
        client.console("stop");
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            client.tick();
        }
    }

    @Test
    void thePreviewCommandOpensThePreparationScreenAndSavesItsPicture() {
        client.console("b7vorbereitung zeigen ERZEUGEN 3 10 mit 2 vorschau");
        ticks(1);
        // One tick is enough for the command to open the screen.
        assertInstanceOf(Vorschau.class, minecraft.screen);
        // The exact English line is compared, so any change of wording or of the step format
        // breaks this check.
        assertTrue(client.render().texts().contains("Step 2 of 3: Generate terrain (3 of 10 chunks)"));
        // Twelve more ticks give the screen time to save its picture as screenshots/vorschau.png.
        ticks(12);
        assertTrue(Files.isRegularFile(dir.resolve("screenshots").resolve("vorschau.png")));
        client.console("b7vorbereitung zu");
        ticks(1);
    }

    @Test
    void theVideoSettingsCarryThePerformancePage() {
        client.console("screen video_settings");
        // Every child of the settings screen is cast to AbstractWidget. One of their messages must
        // show the profile as Automatic.
        assertTrue(minecraft.screen.children().stream().map(widget -> ((AbstractWidget) widget).m_6035_().getString())
                .anyMatch(text -> text.equals("Performance profile: Automatic")));
        minecraft.setScreen(null);
    }

    @Test
    void eachClientTickTellsTheLoadControlWhetherThePlayerPlays() {
        ticks(1);
        // With no screen open, the tick reports the player as playing; with the loading screen
        // open, it reports not playing.
        assertTrue(Lastregler.spielLaeuft);
        minecraft.setScreen(new LevelLoadingScreen());
        ticks(1);
        assertFalse(Lastregler.spielLaeuft);
        minecraft.setScreen(null);
    }

    @Test
    void qWithAnEmptyMainHandDropsOneItemOfTheOffHand() {
        ServerPlayer alice = client.server().game().m_6846_().m_11255_("Alice");
        client.console("give Alice minecraft:bread 3");
        client.console("as Alice swap");
        // Two ticks let the swap reach the client.
        ticks(2);
        // the local player's off hand follows the server player's
        assertEquals(3, minecraft.player.getOffhandItem().m_41613_());
        client.console("key key.drop");
        ticks(2);
        // Only one of the three items is dropped and the main hand stays empty, on the server and
        // the client alike.
        assertEquals(2, alice.m_21206_().m_41613_());
        assertTrue(alice.m_21205_().m_41619_());
        assertEquals(2, minecraft.player.getOffhandItem().m_41613_());
        // The stack counts of all item entities of that item in Alice's level are summed, so a
        // dropped stack of 3 would count as 3, not 1.
        assertEquals(1, StreamSupport.stream(alice.m_284548_().m_8583_().spliterator(), false)
                .filter(entity -> entity instanceof ItemEntity item && item.m_32055_().m_41720_() == Items.f_42406_)
                .mapToInt(entity -> ((ItemEntity) entity).m_32055_().m_41613_()).sum());
    }
}
