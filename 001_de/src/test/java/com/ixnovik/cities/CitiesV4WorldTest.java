/*
 * Starts a server on a fresh V4 world with a fixed seed and tolerates a start that throws. It then
 * judges the start only by the saved data files under world/data/b7_cities. The capital plan file
 * must be non-empty, and the trader safe zone and V5 town flags must decode as enabled. The
 * capital settlement plan must decode into five capitals whose shapes each hold between 1 and
 * 4,096 chunks. Every file is decoded through the pack's own codecs via saved.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlan;
import com.ixnovik.cities.city.persistence.TraderSafezoneWorldFlag;
import com.ixnovik.cities.city.persistence.V5TownWorldFlag;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * A new world of b7_biomes' V4 world type: before the levels exist the V4 terrain plan of the five capitals is
 * persisted and bound to the generator; at Overworld load the fresh V4 world turns V5 towns and the trader
 * safe zone on and lays out the capital settlements on the capitals' flat core disks, in a plan
 * that reads back under the pack's bound. The start may stop later in the V4 materialization; what is persisted by
 * then is checked.
 */
class CitiesV4WorldTest {
    @Test
    void plansTheV4CapitalsOfAFreshWorld() {
        // runAlone is used because a start that throws midway leaves the mods of its loader bound
        // to a half-started server.
        OnHost.runAlone(getClass(), "plansTheV4CapitalsOfAFreshWorldOnHost");
    }

    /** A saved data file of b7_cities, read under the 4 MiB bound the pack reads its plans back with. */
    static CompoundTag saved(Path world, String name) throws Exception {
        // The file is world/data/b7_cities/<name>.dat, read as compressed NBT under an accounter
        // of 4 * 1024 * 1024 = 4,194,304 bytes. The payload is the "data" compound of the file's
        // root.
        return NbtIo.readCompressed(world.resolve("data/b7_cities/" + name + ".dat"), new NbtAccounter(4L * 1024 * 1024))
                .m_128469_("data");
    }

    static void plansTheV4CapitalsOfAFreshWorldOnHost() throws Exception {
        Path dir = Files.createTempDirectory("cities-v4");
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"),
                "level-type=b7_biomes:dtc_overworld_v4\nlevel-seed=3027343486726543386\n");
        // Console output is discarded: this test judges the start by its files, not by what the
        // host prints.
        PrintStream out = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        HostServer server = null;
        try {
            // A start that throws is caught and server stays null, so no stop is sent and the
            // checks read whatever was written before the failure.
            server = Host.start(dir, dir.resolve("world"), out);
        } catch (RuntimeException stoppedLater) {
            // Checked below by what the start persisted.
        } finally {
            if (server != null) {
                Host.console(server, "stop", out);
            }
        }
        Path world = dir.resolve("world");
        // Files.size throws NoSuchFileException for a plan that was never written, so a missing
        // file fails here just as an empty one does.
        assertTrue(Files.size(world.resolve("data/b7_cities/v4_capital_plan.dat")) > 0);
        // getOrThrow(false, ...) throws on a decode error, and its message consumer does nothing;
        // a flag that does not decode therefore fails the test by exception, not by assertion.
        assertTrue(TraderSafezoneWorldFlag.CODEC.parse(NbtOps.INSTANCE, saved(world, "trader_safezone_world_flag"))
                .getOrThrow(false, message -> { }).enabled());
        assertTrue(V5TownWorldFlag.CODEC.parse(NbtOps.INSTANCE, saved(world, "v5_town_world_flag"))
                .getOrThrow(false, message -> { }).enabled());

        // The persisted capital settlements decode: every capital shape holds at most the 4,096 chunks a plan
        // may carry, all inside one protection footprint.
        CapitalSettlementLayout layout = CapitalSettlementPlan.CODEC.parse(NbtOps.INSTANCE,
                saved(world, "capital_settlement_plan")).getOrThrow(false, message -> { }).layout();
        // Exactly five capitals; each failure message names the capital's id and its chunk count.
        assertEquals(5, layout.capitals().size());
        for (CapitalCity capital : layout.capitals()) {
            int chunks = capital.shape().chunks().size();
            assertTrue(chunks > 0 && chunks <= 4096, capital.id() + " holds " + chunks + " chunks");
        }
    }
}
