/*
 * Runs one long scenario on a real server with seed 7, through the host's console words, in the
 * order the claim features rely on: Alice places a claim block, Bob breaks it against b7_core's
 * block HP, night is forced so zombies spawn, Bob kills one, then Bob kills Alice and she
 * respawns. Each step reads the world, the players or the console text the host writes. The server
 * is always stopped at the end, even when an assertion fails.
 */
package de.calsator.gemeinschaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host's player actions and natural spawning that the claim jobs rest on, as the console's words run them on a
 * world of a fixed seed: a claim block placed with use (the item's placement, EntityPlaceEvent), broken by a
 * stranger with break (slowed by BreakSpeed, its HP taken by the claim's hardness, its loot dropped), zombies
 * spawning naturally at night outside the newcomers' safe zone (FinalizeSpawn NATURAL), one attacked to death with
 * the kill credited, a killed player respawning.
 */
class HandelnTest {
    @TempDir
    Path dir;

    @Test
    void spielerSetzenBauenAbKaempfenUndNachtsSpawnenZombies() throws Exception {
        ByteArrayOutputStream konsole = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(konsole, true, StandardCharsets.UTF_8);
        System.setProperty("fml.gameDir", dir.toString());
        // A fixed seed makes terrain and spawning repeat from run to run.
        Files.writeString(dir.resolve("server.properties"), "level-seed=7\n");
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        Schutz.neulingeAufraeumen(Long.MAX_VALUE);
        try {
            ServerLevel welt = server.game().m_129783_();
            ServerPlayer alice = server.join("Alice");
            ServerPlayer bob = server.join("Bob");
            // Stone on the ground and air above it give the use command a solid top face to place
            // on.
            BlockPos boden = alice.m_20183_().m_7918_(2, -1, 2);
            BlockPos block = boden.m_7494_();
            welt.m_46597_(boden, Blocks.STONE.m_49966_());
            welt.m_46597_(block, Blocks.AIR.m_49966_());

            Host.console(server, "as Alice hold b7_gemeinschaft:land_claim_metal_block", out);
            Host.console(server, "as Alice use " + ort(boden) + " up", out);
            assertTrue(welt.m_8055_(block).m_60713_(Gemeinschaft.ANSPRUCH.get()));
            assertNotNull(Schutz.anspruchAn("minecraft:overworld", block.m_123341_(), block.m_123342_(), block.m_123343_()));
            assertEquals("b7_gemeinschaft.claim.placed", Welt.letzte(alice));
            // Placing used up the held item, leaving the main hand empty.
            assertTrue(alice.m_21205_().m_41619_());

            // b7_core's block HP: each dig takes the claim's hardness 4 times longer and a quarter of the HP
            long vorher = welt.m_46467_();
            Host.console(server, "as Bob break " + ort(block), out);
            // More than 100 ticks for one dig shows the hardness slowing a stranger.
            assertTrue(welt.m_46467_() - vorher > 100, "the claim's hardness slows a stranger down");
            assertTrue(welt.m_8055_(block).m_60713_(Gemeinschaft.ANSPRUCH.get()));
            // 5000 HP with 1250 taken per dig means the block falls on the fourth break.
            assertEquals("Block HP 3750 / 5000 (-1250)", bob.shownMessages().get(bob.shownMessages().size() - 1).getString());
            // Three more digs take the remaining 3750 HP to 0.
            for (int i = 0; i < 3; i++) {
                Host.console(server, "as Bob break " + ort(block), out);
            }
            assertTrue(welt.m_8055_(block).m_60795_());
            assertTrue(konsole.toString(StandardCharsets.UTF_8).contains("drops 1 b7_gemeinschaft:land_claim_metal_block"));

            // Day time 18000 is midnight; 400 ticks give natural spawning time to run.
            welt.m_8615_(18000L);
            for (int i = 0; i < 400; i++) {
                server.tickOnce();
            }
            List<Zombie> zombies = welt.m_6443_(Zombie.class, new AABB(boden).m_82400_(128.0), zombie -> true);
            assertFalse(zombies.isEmpty(), "zombies spawn at night");
            Zombie zombie = zombies.get(0);
            // Horizontal distance squared from Alice, using the zombie's own height, must be
            // beyond 32 blocks.
            assertTrue(zombie.m_20275_(alice.m_20185_(), zombie.m_20186_(), alice.m_20189_()) > 32 * 32,
                    "not in the newcomers' safe zone");
            assertTrue(konsole.toString(StandardCharsets.UTF_8).contains("natural spawn: minecraft:zombie #" + zombie.m_19879_()));

            // Bob stands next to the zombie so each attack is in reach.
            bob.m_6021_(zombie.m_20185_() + 1, zombie.m_20186_(), zombie.m_20189_());
            for (int i = 0; i < 20; i++) {
                Host.console(server, "as Bob attack " + zombie.m_19879_(), out);
            }
            assertTrue(zombie.m_21224_());
            // The kill is credited to Bob.
            assertEquals(bob, zombie.m_21232_());

            alice.m_6021_(zombie.m_20185_() - 1, zombie.m_20186_(), zombie.m_20189_());
            for (int i = 0; i < 20; i++) {
                Host.console(server, "as Bob attack Alice", out);
            }
            assertTrue(alice.m_21224_());
            Host.console(server, "respawn Alice", out);
            // Respawning makes a new player object; it keeps the same entity id and is what the
            // level returns for Alice's UUID.
            ServerPlayer wieder = server.game().m_6846_().m_11255_("Alice");
            assertFalse(wieder.m_21224_());
            assertEquals(alice.m_19879_(), wieder.m_19879_());
            assertEquals(wieder, welt.m_8791_(alice.m_20148_()));
        } finally {
            Host.console(server, "stop", out);
        }
    }

    private static String ort(BlockPos pos) {
        // Formats a position as "x y z" for the console words.
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }
}
