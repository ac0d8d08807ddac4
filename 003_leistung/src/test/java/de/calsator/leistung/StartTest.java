/*
 * Starts one host server with the pack's mods for the whole class and checks b7_leistung inside
 * it. The checks cover its config and commands, the fingerprint and water map files, the thread
 * priorities and pool sizes set on server ticks, and what its mixins do in the game. Console
 * output goes to the konsole buffer, and files are read back from the shared static temp folder.
 * The fingerprint test must run before anything else loads chunks, so the first two tests are
 * ordered and the rest follow in no fixed order. Tests that need the mixins skip themselves
 * through assumeTrue, and tests that add players remove them again.
 */
package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnovik.cities.natural.runtime.MinecraftNaturalBiomeProbe;
import com.ixnovik.prologue.game.PrologueData;
import com.ixnovik.roadnetwork.corridor.CorridorRoadFeature;
import com.ixnovik.survival.challenge.ChallengeService;
import de.calsator.leistung.start.FormPruefung;
import de.ixvenia.dtcruinwerk.RuinwerkBlock;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import com.mojang.brigadier.tree.CommandNode;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import net.minecraftforge.host.mixin.HostMixins;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * b7_leistung on the host with the pack's mods: the mod is constructed with its config, its commands are
 * registered and run, the end of each server tick drives the thread priorities, and (once the host applies the
 * mixins) its mixin jobs act on the game. One server for the class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {
    /**
     * The folder is static so that one folder serves the whole per-class lifecycle. The game
     * folder, the config and the world all live in it.
     */
    @TempDir
    static Path dir;
    HostServer server;
    final ByteArrayOutputStream konsole = new ByteArrayOutputStream();
    final PrintStream out = new PrintStream(konsole, true, StandardCharsets.UTF_8);

    @BeforeAll
    void starten() throws Exception {
        // The property is set before the start so that the mod's config and output files go into
        // this folder.
        System.setProperty("fml.gameDir", dir.toString());
        server = Host.start(dir, dir.resolve("world"), out);
        // A null server means the start was stopped, and the other tests then cannot run.
        assertNotNull(server, "the start was stopped");
    }

    @AfterAll
    void stoppen() {
        // This guards the teardown when the start failed.
        if (server != null) {
            Host.console(server, "stop", out);
        }
    }

    ServerLevel welt() {
        return server.game().m_129783_();
    }

    /**
     * Each iteration runs one server tick. The tests use 40 ticks to give the work done at the end
     * of each tick time to take effect.
     */
    void takte(int n) {
        for (int i = 0; i < n; i++) {
            server.tickOnce();
        }
    }

    @Test
    @Order(1)
    void dieModStartetMitKonfigurationUndPruefbefehlen() {
        assertInstanceOf(B7Leistung.class,
                ModList.get().getModContainerById(B7Leistung.ID).orElseThrow().getMod());
        // the COMMON spec was registered and loaded: its values are readable with their defaults
        assertEquals(3, B7Leistung.WELTGEN_PRIORITAET.get());
        assertEquals(16, B7Leistung.VORBEREITUNG_RADIUS.get());
        assertEquals(90, B7Leistung.VORBEREITUNG_SEKUNDEN.get());
        CommandNode<CommandSourceStack> wurzel = server.game().getCommands().m_82094_().getRoot();
        CommandNode<CommandSourceStack> befehl = wurzel.getChild("b7leistung");
        assertNotNull(befehl, "/b7leistung not registered");
        // Each of these subcommands must be a child of /b7leistung, and a missing one names itself
        // in the failure message.
        for (String unter : List.of("fingerabdruck", "wasserkarte", "pruefe_formen", "pruefe_gelaende", "pruefe_saeulen")) {
            assertNotNull(befehl.getChild(unter), unter);
        }
        // the preview commands are the client's only
        assertNull(wurzel.getChild("b7vorbereitung"));
    }

    @Test
    @Order(2)
    void derFingerabdruckZaehltNurGeladeneChunksUndErzeugtKeine() throws Exception {
        // before anything else loads chunks around the spawn (a player, the water map)
        int geladen = geladeneChunks(3);
        // A radius of 3 is a 7 x 7 square of 49 chunks. The count must be neither 0 nor 49, so
        // that both loaded and missing chunks appear in the file.
        assertTrue(geladen > 0 && geladen < 49, "spawn chunks " + geladen);

        Host.console(server, "b7leistung fingerabdruck 3", out);
        List<String> erst = Files.readAllLines(dir.resolve("fingerabdruck.txt"));
        // The header gives the loaded count and 49 minus that count as missing. Then 49 chunk
        // lines follow, 50 lines in all, and exactly the missing ones end in " fehlt".
        assertTrue(erst.get(0).startsWith("# Chunks " + geladen + " (fehlend " + (49 - geladen) + ")"), erst.get(0));
        assertEquals(50, erst.size());
        assertEquals(49 - geladen, erst.stream().filter(z -> z.endsWith(" fehlt")).count());
        // Counting again afterwards shows that the command loaded no chunk.
        assertEquals(geladen, geladeneChunks(3), "the fingerprint loaded chunks");

        // the same chunks give the same sum; a changed block changes it
        Host.console(server, "b7leistung fingerabdruck 3", out);
        assertEquals(gesamt(erst.get(0)), gesamt(Files.readAllLines(dir.resolve("fingerabdruck.txt")).get(0)));
        BlockPos spawn = welt().m_220360_();
        // Placing one block in a loaded chunk near the spawn must change the total.
        welt().m_46597_(spawn.m_6630_(40), Blocks.f_50069_.m_49966_());
        Host.console(server, "b7leistung fingerabdruck 3", out);
        assertTrue(!gesamt(erst.get(0)).equals(gesamt(Files.readAllLines(dir.resolve("fingerabdruck.txt")).get(0))),
                "a placed block left the sum as it was");
    }

    /**
     * Cuts from "Gesamt " up to the last comma of the header, so the header must keep that label
     * and a comma after the sum.
     */
    private static String gesamt(String kopf) {
        return kopf.substring(kopf.indexOf("Gesamt "), kopf.lastIndexOf(','));
    }

    /**
     * Counts the chunks in the square around the spawn chunk for which the chunk lookup returns
     * non-null; >> 4 turns block coordinates into chunk coordinates.
     */
    private int geladeneChunks(int radius) {
        BlockPos spawn = welt().m_220360_();
        int n = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (welt().m_7726_().m_7131_((spawn.getX() >> 4) + dx, (spawn.getZ() >> 4) + dz) != null) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    void dieWasserkarteSchreibtJeSaeuleBodenUndFluessigkeiten() throws Exception {
        // Block (5, -20) lies in chunk (0, -2), since 5 >> 4 is 0 and -20 >> 4 is -2. Radius 1
        // covers chunks -1..1 by -3..-1, so the corner block is (-16, -48) and the side is 3 x 16
        // = 48.
        Host.console(server, "b7leistung wasserkarte 5 -20 1 probe", out);
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                Files.newInputStream(dir.resolve("probe.wasser.gz"))))) {
            // The header holds, in order: a format int, the corner x and z, the side length and
            // the sea level.
            assertEquals(0xB7AC0001, in.readInt());
            // corner of the 3 x 3 chunks around chunk (0, -2), side 48 blocks, sea level
            assertEquals(-16, in.readInt());
            assertEquals(-48, in.readInt());
            assertEquals(48, in.readInt());
            assertEquals(welt().m_5736_(), in.readInt());
            // the first column is the corner's
            assertEquals(-16, in.readInt());
            assertEquals(-48, in.readInt());
            // Each column then begins with its x and z and a short ground height, which must lie
            // within the world's height range.
            int boden = in.readShort();
            assertTrue(boden >= welt().m_141937_() && boden < welt().m_151558_(), "ground " + boden);
        }
    }

    @Test
    void derTaktSetztDiePrioritaetDerPlanungsThreads() throws Exception {
        CountDownLatch ende = new CountDownLatch(1);
        // Only their names tie these threads to the regulator, and each thread starts at a
        // different priority.
        Thread planer = faden("dtc-probe", ende);
        Thread tief = faden("dtc-probe-tief", ende);
        Thread weltgen = faden("b7-weltgen-probe", ende);
        try {
            planer.setPriority(Thread.NORM_PRIORITY);
            tief.setPriority(Thread.MIN_PRIORITY);
            weltgen.setPriority(Thread.MAX_PRIORITY);
            // 40 ticks give the handling at the end of each tick time to act.
            takte(40);
            // nobody plays: the planner threads go down to the configured 3, none is raised, the
            // generator pool's threads get 4 on a server
            assertEquals(3, planer.getPriority());
            // A thread already below the target is left as it is.
            assertEquals(Thread.MIN_PRIORITY, tief.getPriority());
            assertEquals(4, weltgen.getPriority());

            // a player online: the game runs, the planners go down to 2
            server.join("Probe");
            takte(40);
            assertTrue(Lastregler.spielLaeuft, "a player online is a running game on a server");
            assertEquals(2, planer.getPriority());
            // the player leaves: the game stops, but lowered threads are raised only at full power
            server.leave("Probe");
            takte(40);
            assertTrue(!Lastregler.spielLaeuft);
            // The priority is still 2 after the player leaves, because a lowered planner is not
            // raised again here.
            assertEquals(2, planer.getPriority());
        } finally {
            // Releases the parked threads whether the checks pass or fail.
            ende.countDown();
        }
    }

    /**
     * Creates a daemon thread that only waits on the latch. It stays alive while the test sets its
     * priority and never blocks the JVM from exiting.
     */
    private static Thread faden(String name, CountDownLatch ende) {
        Thread t = new Thread(() -> {
            try {
                ende.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    // ---- mixin jobs: they run once the host loads the game through its class loader ----

    @Test
    void derLastreglerStartetMitDerMod() throws Exception {
        assumeTrue(HostMixins.applies(B7Leistung.class), "mixins are not applied in this run");
        // Reads the private static GESTARTET flag by reflection, so the field name must match.
        Field gestartet = Lastregler.class.getDeclaredField("GESTARTET");
        gestartet.setAccessible(true);
        assertTrue(((AtomicBoolean) gestartet.get(null)).get(), "LastStartMixin did not start the regulator");
    }

    @Test
    void dasAusgangssignalLaedtKeineNachbarchunks() {
        assumeTrue(HostMixins.applies(Level.class), "mixins are not applied in this run");
        ServerLevel welt = welt();
        // a loaded chunk whose eastern neighbour is not loaded
        int cx = 0;
        // Walks east from chunk 0 in row 0 until the next chunk is not loaded.
        while (welt.m_7726_().m_7131_(cx + 1, 0) != null) {
            cx++;
        }
        // quelle is two blocks from the chunk's east edge, and the conductor sits one block east
        // of it in the chunk's last column. Its east side therefore borders the unloaded chunk.
        BlockPos quelle = new BlockPos(cx * 16 + 14, 70, 8);
        BlockPos leiter = quelle.m_122029_();
        // placed with a known shape (flags 2 | 16): its own shape update would read, and so load, the neighbour
        welt.m_7731_(leiter, Blocks.f_50069_.m_49966_(), 18);
        assertTrue(welt.m_8055_(leiter).isRedstoneConductor(welt, leiter));

        // The neighbour update of quelle reaches the conductor, and the check below fails if that
        // update loads chunk cx + 1.
        welt.m_46717_(quelle, Blocks.f_50069_);
        assertNull(welt.m_7726_().m_7131_(cx + 1, 0), "the signal update loaded the neighbour chunk");
    }

    @Test
    void neueChunksEntstehenAufDemPoolDerNebenlaeufigenErzeugung() {
        assumeTrue(HostMixins.applies(net.minecraft.world.level.chunk.ChunkStatus.class), "mixins are not applied in this run");
        // NEBEN's sum is compared before and after, so generation steps that ran earlier do not
        // matter.
        long vorher = Nebenlauf.NEBEN.sum();
        // a chunk far from the spawn is generated step by step; the surface and carver steps go through the pool
        assertNull(welt().m_7726_().m_7131_(40, -40));
        // The chunk was not loaded before, so this request generates it through all its steps.
        assertNotNull(welt().m_6325_(40, -40));
        assertTrue(Nebenlauf.NEBEN.sum() > vorher, "no generation step ran on the b7-weltgen pool");
    }

    @Test
    void derAbtastPoolDerStadtplanungFolgtKernenUndSpiel() throws Exception {
        assumeTrue(HostMixins.applies(MinecraftNaturalBiomeProbe.class), "mixins are not applied in this run");
        // Example: weltgenKerne 8 gives min(12, 6) = 6 threads. With 3 or fewer cores, frei is at
        // most 1 and the test is skipped.
        int frei = Math.min(12, B7Leistung.weltgenKerne() - 2);
        assumeTrue(frei > 1, "too few cores for a prefetch pool of its own size");
        Method abtasten = MinecraftNaturalBiomeProbe.class.getDeclaredMethod("prefetchExecutor");
        abtasten.setAccessible(true);
        // A new probe is created for the running server. prefetchExecutor is private, so this call
        // fixes its name and its return type.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) abtasten.invoke(new MinecraftNaturalBiomeProbe(server.game()));
        // sized by the planner's cores (config weltgen_kerne), not by all the machine's processors
        assertEquals(frei, pool.getMaximumPoolSize());
        // while a game runs it gets one thread, afterwards its size again
        server.join("Abtaster");
        takte(40);
        // With a player online the pool is cut to one thread; after the player leaves it returns
        // to frei.
        assertEquals(1, pool.getMaximumPoolSize());
        server.leave("Abtaster");
        takte(40);
        assertEquals(frei, pool.getMaximumPoolSize());
    }

    @Test
    @SuppressWarnings("unchecked")
    void einBrueckenpfeilerMeldetDieBaumteileDieErUeberschreibt() throws Exception {
        assumeTrue(HostMixins.applies(CorridorRoadFeature.class), "mixins are not applied in this run");
        BlockPos spawn = welt().m_220360_();
        int x = spawn.getX() + 3, z = spawn.getZ() + 3;
        // a log on stone under open air: the pier goes down through the log (no ground) and stops on the stone
        welt().m_7731_(new BlockPos(x, 149, z), Blocks.f_50069_.m_49966_(), 18);
        welt().m_7731_(new BlockPos(x, 150, z), Blocks.f_49999_.m_49966_(), 18);
        Field feld = CorridorRoadFeature.class.getDeclaredField("CUT");
        feld.setAccessible(true);
        // CUT is thread-local, so only this test thread's entries are seen. The list is cleared
        // before and after the call so that no entries leak into other calls on this thread.
        LongArrayList cut = ((ThreadLocal<LongArrayList>) feld.get(null)).get();
        cut.clear();
        Method pfeiler = CorridorRoadFeature.class.getDeclaredMethod("buildPier", net.minecraft.world.level.WorldGenLevel.class,
                BlockPos.MutableBlockPos.class, int.class, int.class, int.class, int.class);
        pfeiler.setAccessible(true);
        pfeiler.invoke(null, welt(), new BlockPos.MutableBlockPos(), x, z, 152, 100);
        assertEquals(Blocks.f_50222_, welt().m_8055_(new BlockPos(x, 150, z)).m_60734_(), "the pier stopped at the log");
        // Exactly one entry must be reported: the packed long of the log's position.
        assertEquals(List.of(BlockPos.m_121882_(x, 150, z)), cut, "the overwritten log was not reported");
        cut.clear();
    }

    @Test
    void pruefeFormenPrueftDieGeformtenBloeckeDerMods() {
        assumeTrue(HostMixins.applies(RuinwerkBlock.class), "mixins are not applied in this run");
        // one block of each of the six shaped classes (and b7_decor's vending machine), every state's cached shape the
        // same as the original one
        String bericht = FormPruefung.pruefe();
        // The opening of the report is compared as text: 7 blocks, 43 states and no deviation or
        // error.
        assertTrue(bericht.startsWith("7 Blöcke, 43 Zustände: 0 Form-Abweichungen, 0 Kollisions-Abweichungen (von 20), "
                + "0 Fehler"), bericht);
    }

    @Test
    void dieKopflampeLeuchtetWohinDerSpielerSchaut() throws Exception {
        assumeTrue(HostMixins.applies(ServerPlayerGameMode.class), "mixins are not applied in this run");
        BlockPos spawn = welt().m_220360_();
        int x = spawn.getX(), z = spawn.getZ();
        // in the air, looking south at a wall 10 blocks away: eyes at y 201.53
        ServerPlayer spieler = server.join("Lampe");
        // Teleports the player to the centre of the spawn column and places the wall 10 blocks
        // south at eye height. It then puts on a helmet, holds the flashlight and uses it while
        // sneaking.
        for (String zeile : List.of("tp Lampe " + (x + 0.5) + " 200 " + (z + 0.5),
                "setblock " + x + " 201 " + (z + 10) + " minecraft:stone", "as Lampe hold minecraft:leather_helmet head",
                "as Lampe hold b7_behelf:taschenlampe", "as Lampe sneak on", "as Lampe useitem")) {
            Host.console(server, zeile, out);
        }
        assertEquals(2, LastBruecke.lampe(spieler.m_6844_(EquipmentSlot.HEAD)), "the lamp is not on the helmet");
        assertTrue(spieler.m_21205_().m_41619_(), "the flashlight was not taken");
        takte(20);
        // the tip 1.3 blocks before the wall, the middle light half way
        BlockPos spitze = new BlockPos(x, 201, z + 8), mitte = new BlockPos(x, 201, z + 4);
        assertEquals(15, welt().m_8055_(spitze).m_61143_(LightBlock.f_153657_));
        assertEquals(13, welt().m_8055_(mitte).m_61143_(LightBlock.f_153657_));
        Path liste = dir.resolve("world/b7_kopflampe_lichter.txt");
        String erwartet = "ResourceKey[minecraft:dimension / minecraft:overworld]\t" + x + " 201 " + (z + 8) + "\n"
                + "ResourceKey[minecraft:dimension / minecraft:overworld]\t" + x + " 201 " + (z + 4) + "\n";
        // The light list is written outside the tick, so it is polled up to 50 times every 100 ms,
        // 5 s in all, until the file holds exactly both lines.
        for (int i = 0; i < 50 && !(Files.exists(liste) && Files.readString(liste).equals(erwartet)); i++) {
            Thread.sleep(100);
        }
        assertEquals(erwartet, Files.readString(liste));
        // leaving takes the lights away
        server.leave("Lampe");
        // Both light positions must be empty again right after the player leaves.
        assertTrue(welt().m_8055_(spitze).m_60795_() && welt().m_8055_(mitte).m_60795_(), "the lights stayed");
    }

    @Test
    void derEinstiegWartetBisDerPrologFertigIst() {
        ServerPlayer spieler = server.join("Prolog");
        PrologueData prolog = PrologueData.get(server.game());
        prolog.choose(spieler.m_20148_(), true);
        for (int i = 0; i < 6; i++) {
            Einstieg.takt(server.game(), List.of(spieler));
        }
        assertEquals("", ChallengeService.data(spieler).trackedId(), "started while the prologue runs");
        prolog.complete(spieler.m_20148_());
        for (int i = 0; i < 6; i++) {
            Einstieg.takt(server.game(), List.of(spieler));
        }
        assertEquals("gather_stone", ChallengeService.data(spieler).trackedId());
        server.leave("Prolog");
    }
}
