/*
 * Runs on a host server and checks how a committed plan's chunk slice stamps a pending marker onto
 * a freshly generated chunk, then reads it back. The server is started once for the class and
 * shared. Each test stamps its own chunk, so one test's marker never meets another's.
 * Plan.forChunk builds the whole chain in order: archive bytes, manifest, decoded slice, preflight
 * and marker. That chain lets stampPendingAtFirstGeneration and readPendingExact accept an exact
 * match and refuse each mismatch.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ixnovik.cities.OnHost;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.ArchiveSlices;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.VerifiedChunkArchivePreflight;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pending marker a committed plan's slice leaves in a freshly generated chunk (the chunk attachment
 * b7_roads:deferred_current_chunk_pending), on chunks of a host level.
 */
class ChunkPendingMarkerTest {
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * Shared by every test in the class; it is set on the host by startServer and cleared by
     * stopServer.
     */
    private static HostServer server;
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    /**
     * Autoflush sends host output straight into CONSOLE, so a failed start can print everything
     * written so far.
     */
    private static final PrintStream OUT = new PrintStream(CONSOLE, true, StandardCharsets.UTF_8);

    @BeforeAll
    static void start() {
        // OnHost.run looks up the static method by its name, so startServer and stopServer must
        // keep these names and stay static.
        OnHost.run(ChunkPendingMarkerTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        OnHost.run(ChunkPendingMarkerTest.class, "stopServer");
    }

    static void startServer() throws Exception {
        Path dir = Files.createTempDirectory("b7-roads");
        // The game directory property is set before Host.start, so the host uses the fresh temp
        // folder for its files.
        System.setProperty("fml.gameDir", dir.toString());
        server = Host.start(dir, dir.resolve("world"), OUT);
        // The message is a supplier, so the captured console is printed only when the start fails.
        assertNotNull(server, () -> CONSOLE.toString(StandardCharsets.UTF_8));
    }

    static void stopServer() {
        // A failed start leaves server null, and stop then does nothing instead of sending a
        // command to no server.
        if (server != null) {
            Host.console(server, "stop", OUT);
            server = null;
        }
    }

    /** A committed plan with one slice for the chunk, its preflight, the decoded slice and the chunk's marker. */
    private record Plan(VerifiedChunkArchivePreflight preflight, PreparedChunkSlice slice,
                        DeferredCurrentChunkMarkerCodec.Marker marker) {
        /**
         * For chunk (1, 1) the origin is x 16, z 16: the single write goes to (16, y, 16) and the
         * protected cell to (17, y, 17). The y parameter makes two plans of one chunk differ in
         * bytes, and so in their plan and slice roots.
         */
        static Plan forChunk(ChunkKey chunk, int y) throws Exception {
            int x = chunk.x() * 16;
            int z = chunk.z() * 16;
            byte[] bytes = ArchiveSlices.bytes(OVERWORLD, chunk, new int[]{x + 1, y, z + 1}, new int[]{x, y, z});
            VerifiedRoadPlanBundle.ChunkArchive archive = new VerifiedRoadPlanBundle.ChunkArchive(Map.of(chunk, bytes));
            VerifiedRoadPlanBundle.MaterialPalette palette = new VerifiedRoadPlanBundle.MaterialPalette(List.of());
            // Fixed single-byte hashes give the world and the manifest's last root distinct,
            // well-formed values.
            String world = CanonicalSha256.of(new byte[]{7});
            VerifiedRoadPlanBundle.Manifest manifest = new VerifiedRoadPlanBundle.Manifest(1L, OVERWORLD, world,
                    archive.planRootSha256(), palette.rootSha256(), CanonicalSha256.of(new byte[]{8}));
            // The slice is decoded from the archive exactly as writers read it, bound to the
            // archive's own plan root.
            PreparedChunkSlice slice = PreparedChunkWorkCodec.decode(archive.readExact(chunk), archive.planRootSha256(),
                    OVERWORLD, chunk).slice();
            // The preflight maps the chunk to this slice's root. A slice whose root is not in this
            // map counts as unseen by the preflight.
            VerifiedChunkArchivePreflight preflight = new VerifiedChunkArchivePreflight(manifest, archive, palette,
                    Map.of(chunk, slice.rootSha256()));
            // The marker ties dimension, chunk coordinates, world root, plan root and slice root
            // together; the byte-9 hash fills the remaining root.
            return new Plan(preflight, slice, new DeferredCurrentChunkMarkerCodec.Marker(OVERWORLD, chunk.x(), chunk.z(),
                    world, CanonicalSha256.of(new byte[]{9}), archive.planRootSha256(), slice.rootSha256()));
        }
    }

    private static LevelChunk chunk(int x, int z) {
        ServerLevel level = server.game().m_129783_();
        return level.m_6325_(x, z);
    }

    @Test
    void aFreshChunkOfThePlanIsStampedPendingOnce() {
        OnHost.run(getClass(), "stampedOnce");
    }

    static void stampedOnce() throws Exception {
        LevelChunk chunk = chunk(1, 1);
        Plan plan = Plan.forChunk(new ChunkKey(1, 1), 64);
        // The final true marks the load as a first generation, which stamping requires.
        ChunkEvent.Load generated = new ChunkEvent.Load(chunk, chunk.m_62953_(), true);

        assertEquals(DeferredCurrentChunkPendingAttachment.Outcome.STAMPED_PENDING,
                DeferredCurrentChunkPendingAttachment.stampPendingAtFirstGeneration(generated, plan.preflight(),
                        plan.slice(), plan.marker()));
        assertEquals(Optional.of(plan.marker()), DeferredCurrentChunkPendingAttachment.readPendingExact(chunk,
                server.game().m_129783_(), plan.preflight(), plan.slice(), plan.marker()));
        // Stamping again with the same inputs changes nothing and reports the marker already in
        // place rather than a new stamp.
        assertEquals(DeferredCurrentChunkPendingAttachment.Outcome.ALREADY_PENDING_EXACT,
                DeferredCurrentChunkPendingAttachment.stampPendingAtFirstGeneration(generated, plan.preflight(),
                        plan.slice(), plan.marker()));
    }

    @Test
    void anotherPlansMarkerALaterLoadOrAnotherChunkIsRefused() {
        OnHost.run(getClass(), "foreignRefused");
    }

    static void foreignRefused() throws Exception {
        // Chunk (-1, 0) differs from stampedOnce's (1, 1). The shared server keeps stamped
        // markers, so reusing a chunk would couple the tests.
        LevelChunk chunk = chunk(-1, 0);
        ChunkKey key = new ChunkKey(-1, 0);
        Plan plan = Plan.forChunk(key, 64);
        // y 65 instead of 64 gives a second, fully consistent plan for the same chunk.
        Plan other = Plan.forChunk(key, 65);
        ChunkEvent.Load generated = new ChunkEvent.Load(chunk, chunk.m_62953_(), true);

        // A chunk loaded again (not generated now) gets no marker.
        assertEquals(DeferredCurrentChunkPendingAttachment.Outcome.REJECTED_NO_FIRST_GENERATION_PROOF,
                DeferredCurrentChunkPendingAttachment.stampPendingAtFirstGeneration(
                        new ChunkEvent.Load(chunk, chunk.m_62953_(), false), plan.preflight(), plan.slice(), plan.marker()));
        // The slice of another chunk does not fit this one.
        Plan elsewhere = Plan.forChunk(new ChunkKey(0, 0), 64);
        // The slice and marker for chunk (0, 0) are offered for chunk (-1, 0), and the slice check
        // fails.
        assertEquals(DeferredCurrentChunkPendingAttachment.Outcome.REJECTED_ROAD_SLICE,
                DeferredCurrentChunkPendingAttachment.stampPendingAtFirstGeneration(generated, elsewhere.preflight(),
                        elsewhere.slice(), elsewhere.marker()));
        // A slice the preflight has not seen is refused.
        assertEquals(DeferredCurrentChunkPendingAttachment.Outcome.REJECTED_ROAD_SLICE,
                DeferredCurrentChunkPendingAttachment.stampPendingAtFirstGeneration(generated, plan.preflight(),
                        other.slice(), other.marker()));

        assertEquals(DeferredCurrentChunkPendingAttachment.Outcome.STAMPED_PENDING,
                DeferredCurrentChunkPendingAttachment.stampPendingAtFirstGeneration(generated, plan.preflight(),
                        plan.slice(), plan.marker()));
        // A second plan never overwrites the first plan's marker.
        assertEquals(DeferredCurrentChunkPendingAttachment.Outcome.REJECTED_FOREIGN_MARKER,
                DeferredCurrentChunkPendingAttachment.stampPendingAtFirstGeneration(generated, other.preflight(),
                        other.slice(), other.marker()));
        // A marker from another plan reads back as empty, not as an error.
        assertEquals(Optional.empty(), DeferredCurrentChunkPendingAttachment.readPendingExact(chunk,
                server.game().m_129783_(), other.preflight(), other.slice(), other.marker()));
        assertEquals(Optional.of(plan.marker()), DeferredCurrentChunkPendingAttachment.readPendingExact(chunk,
                server.game().m_129783_(), plan.preflight(), plan.slice(), plan.marker()));
    }
}
