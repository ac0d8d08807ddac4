/*
 * Runs a server-side scale check for 10,000 loot nodes and writes a JSON report of the results.
 * After a warm-up delay, startWorkload builds the nodes on a 100 by 100 grid and registers them
 * through one POI record in a fresh SettlementIndexSavedData. It then times 128,000 position
 * lookups, reads the persisted-state count of a new LootNodeSavedData, and asserts that the chunk
 * and entity counts did not change. After a further observation delay, finish takes one more
 * server sample and writes the report. The result then depends on whether the average MSPT stays
 * under a 200 ms ceiling, and the three fields carry the samples from the first stage to the
 * second.
 */
package de.quavero.settlements.runtime.gametest;

import com.google.gson.GsonBuilder;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Dedicated GameTest server observation for 10k logical lightweight-loot nodes.
 *
 * <p>The fixture measures SavedData index registration/lookup and the persisted-state count of
 * a fresh loot SavedData. It creates no chunks, chunk tickets, blocks, block entities, or
 * entities. Immediate deltas are measured around the metadata/index section itself. One
 * post-workload sample is checked against a generous safety ceiling.
 */
public final class LootNodeScaleGameTestInstance extends FunctionGameTestInstance {
    /**
     * Expected logical node count. The assertions, the lookup modulus and the grid size all depend
     * on it.
     */
    private static final int NODE_COUNT = 10_000;
    /**
     * Row length of the node grid, so 10,000 nodes fill x and z from 0 to 99. That matches the
     * 0..99 bounds of the POI box.
     */
    private static final int GRID_WIDTH = 100;
    private static final int WARMUP_TICKS = 60;
    private static final int OBSERVATION_TICKS = 120;
    /**
     * Milliseconds per tick. A negative sample counts as within the ceiling, since it marks an
     * unavailable metric.
     */
    private static final double AFTER_AVERAGE_MSPT_SAFETY_CEILING = 200.0;

    private static final String DIMENSION = "minecraft:overworld";
    private static final String ASSET_ID = "b7_settlements:loot_scale_server_fixture";
    /**
     * The same POI UUID is put on every node and on the POI record, which ties each node to that
     * record.
     */
    private static final UUID POI_UUID = UUID.fromString("0cb87e63-97af-5f91-84a8-a2f1d0df5a02");
    private static final UUID SETTLEMENT_UUID = UUID.fromString("7b977c51-739e-5df0-8df4-7468f0fd9842");

    /**
     * These three fields are written by startWorkload and read by finish. finish is only scheduled
     * after all three are set and every assertion has been reached.
     */
    private ServerSample before;
    private ServerSample immediateAfterWorkload;
    private WorkloadSample workload;

    public LootNodeScaleGameTestInstance(final TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    @Override
    public void run(final GameTestHelper helper) {
        // Passes WARMUP_TICKS and startWorkload to m_177306_ instead of measuring straight away.
        helper.m_177306_(WARMUP_TICKS, () -> startWorkload(helper));
    }

    private void startWorkload(final GameTestHelper helper) {
        try {
            final ServerLevel level = helper.m_177100_();
            before = serverSample(level);

            // Heap and timing baselines are taken before the index is built. Both the build time
            // and the heap delta therefore include node creation.
            final long heapBefore = usedHeap();
            final long indexStart = System.nanoTime();
            final SettlementIndexSavedData index = new SettlementIndexSavedData();
            final List<WorldLootNode> nodes = nodes();
            index.registerPoi(poi(nodes));
            final long indexBuildNanos = System.nanoTime() - indexStart;

            final long lookupStart = System.nanoTime();
            int lookupMisses = 0;
            // 7919 shares no factor with 10,000, so each run of 10,000 consecutive samples hits
            // every node exactly once. The 128,000 samples make 12.8 full passes. For example,
            // sample 1 gives node 7919 and sample 2 gives 15838 mod 10000, which is node 5838. The
            // largest product, 127999 × 7919, is about 1.01 billion and fits in an int.
            final int lookupCount = 128_000;
            for (int sample = 0; sample < lookupCount; sample++) {
                final WorldLootNode expected = nodes.get(Math.floorMod(sample * 7919, NODE_COUNT));
                if (index.lootNodeAt(DIMENSION, expected.anchor().blockPos()).isEmpty()) {
                    lookupMisses++;
                }
            }
            final long lookupNanos = System.nanoTime() - lookupStart;

            final LootNodeSavedData state = new LootNodeSavedData();
            // The heap delta is clamped at zero because free memory can grow during the section,
            // which would make the raw difference negative.
            workload = new WorkloadSample(index.lootNodeCount(), state.persistedStateCount(), lookupMisses,
                    indexBuildNanos, lookupCount, lookupNanos, Math.max(0L, usedHeap() - heapBefore));
            // This sample is taken before the assertions, so the deltas cover only the metadata
            // and index section.
            immediateAfterWorkload = serverSample(level);

            GtAssert.assertValueEqual(helper, workload.logicalNodes(), NODE_COUNT,
                    "server-side scale workload logical nodes");
            GtAssert.assertValueEqual(helper, workload.persistedStatesBeforeOpen(), 0,
                    "unopened server-side scale workload states");
            GtAssert.assertValueEqual(helper, workload.lookupMisses(), 0,
                    "exact server-side scale workload lookup misses");
            // Chunk and entity counts must match the baseline exactly, so any side effect of the
            // index work fails the test here.
            GtAssert.assertValueEqual(helper, immediateAfterWorkload.loadedChunks(), before.loadedChunks(),
                    "metadata/index workload must not load or ticket a chunk");
            GtAssert.assertValueEqual(helper, immediateAfterWorkload.entities(), before.entities(),
                    "metadata/index workload must not create a loot entity");

            // Schedules the second stage only after every assertion above has been evaluated.
            helper.m_177306_(OBSERVATION_TICKS, () -> finish(helper));
        } catch (final Throwable throwable) {
            // Any exception or assertion error ends up here with its text appended to the message.
            // In that case finish is never scheduled.
            helper.m_177284_("10k loot-node server workload failed: " + throwable);
        }
    }

    private void finish(final GameTestHelper helper) {
        try {
            final ServerSample after = serverSample(helper.m_177100_());
            // A negative average means the metric is unavailable, and that case passes, as the
            // report records under unknownMetricPasses.
            final boolean withinCeiling = after.averageMspt() < 0.0
                    || after.averageMspt() < AFTER_AVERAGE_MSPT_SAFETY_CEILING;
            final Map<String, Object> report = new LinkedHashMap<>();
            report.put("schemaVersion", 1);
            report.put("status", withinCeiling ? "PASS" : "FAIL");
            report.put("scope", "dedicated GameTest server observation");
            report.put("warmupTicks", WARMUP_TICKS);
            report.put("postWorkloadObservationTicks", OBSERVATION_TICKS);
            report.put("workload", workload.asMap());
            report.put("before", before.asMap());
            report.put("immediateAfterWorkload", immediateAfterWorkload.asMap());
            report.put("after", after.asMap());
            // Immediate deltas subtract the first sample from the one taken straight after the
            // workload. Post-observation deltas use the sample taken after OBSERVATION_TICKS
            // instead.
            report.put("immediateDelta", Map.of(
                    "loadedChunks", immediateAfterWorkload.loadedChunks() - before.loadedChunks(),
                    "entities", immediateAfterWorkload.entities() - before.entities(),
                    "averageMspt", immediateAfterWorkload.averageMspt() - before.averageMspt()));
            report.put("postObservationDelta", Map.of(
                    "loadedChunks", after.loadedChunks() - before.loadedChunks(),
                    "entities", after.entities() - before.entities(),
                    "averageMspt", after.averageMspt() - before.averageMspt()));
            report.put("safety", Map.of(
                    "afterAverageMsptCeiling", AFTER_AVERAGE_MSPT_SAFETY_CEILING,
                    "afterAverageMsptWithinCeiling", withinCeiling,
                    "unknownMetricPasses", true));
            report.put("interpretation", Map.of(
                    "fixtureCreatesBlocks", false,
                    "fixtureCreatesBlockEntities", false,
                    "fixtureCreatesEntities", false,
                    "fixtureRequestsChunksOrTickets", false,
                    "globalDeltasAreObservational", "Other concurrently scheduled GameTests may affect global "
                            + "server counts; the static JVM audit is the ownership proof."));
            // The report is written before the ceiling check, so a FAIL status is still saved to
            // disk.
            writeReport(report);
            helper.m_246336_(withinCeiling,
                    "post-workload average MSPT exceeded generous 200ms safety ceiling");
            helper.m_177412_();
        } catch (final Throwable throwable) {
            helper.m_177284_("10k loot-node server report failed: " + throwable);
        }
    }

    /**
     * Entities are counted by walking the iterable rather than by asking for a size.
     */
    private static ServerSample serverSample(final ServerLevel level) {
        int entities = 0;
        for (final Entity ignored : level.m_8583_()) {
            entities++;
        }
        // The value from m_8482_ is recorded as loadedChunks, and m_129903_ supplies the average
        // MSPT through averageMspt.
        return new ServerSample(level.m_7726_().m_8482_(), entities, averageMspt(level.m_7654_()));
    }

    private static double averageMspt(final MinecraftServer server) {
        return server.m_129903_();
    }

    /**
     * Builds nodes in index order, so nodes().get(i) lies at x = i % 100 and z = i / 100. For
     * example, index 1234 gives the block (34, 64, 12), the id server_scale_01234 and the
     * interaction box (544, 1024, 192) to (560, 1040, 208).
     */
    private static List<WorldLootNode> nodes() {
        final List<WorldLootNode> result = new ArrayList<>(NODE_COUNT);
        for (int index = 0; index < NODE_COUNT; index++) {
            final int x = index % GRID_WIDTH;
            final int z = index / GRID_WIDTH;
            final WorldPoint point = new WorldPoint(DIMENSION, x, 64, z);
            // Ids are zero-padded to five digits with Locale.ROOT, so they are unique and do not
            // depend on locale. Each node's anchor is also its only listed point.
            result.add(new WorldLootNode(POI_UUID, "server_scale_" + String.format(Locale.ROOT, "%05d", index),
                    LootClass.FRIDGE, ASSET_ID, point, List.of(point), 0, false,
                    new WorldInteractionBox(x * 16, 1024, z * 16, (x + 1) * 16, 1040, (z + 1) * 16),
                    LootGroupingRule.SINGLE_BLOCK, 1, LootNodeMode.FREE_LOOT));
        }
        // Returns an unmodifiable copy, so the list the lookups check against cannot change after
        // it is registered.
        return List.copyOf(result);
    }

    private static PoiRecord poi(final List<WorldLootNode> nodes) {
        // The same box is passed for all three bounds arguments, and it covers exactly the 100 by
        // 100 grid at y = 64.
        final BlockBox bounds = new BlockBox(0, 64, 0, 99, 64, 99);
        return new PoiRecord(POI_UUID, SETTLEMENT_UUID, ASSET_ID, DIMENSION,
                bounds, bounds, bounds, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(), nodes, null, null, 0, false, 24_301L, 1, 6);
    }

    /**
     * The output directory is taken from the system property, then the environment variable, then
     * the search default. A blank value counts as unset at each step. Existing report files of the
     * same name are overwritten.
     */
    private static void writeReport(final Map<String, Object> report) throws Exception {
        String configured = System.getProperty("dtc.loot.performanceReportDir");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("DTC_LOOT_PERFORMANCE_REPORT_DIR");
        }
        final Path directory = configured == null || configured.isBlank()
                ? defaultReportDirectory()
                : Path.of(configured);
        Files.createDirectories(directory);
        final String json = new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .create()
                .toJson(report) + System.lineSeparator();
        Files.writeString(directory.resolve("loot-node-10000-server-report.json"), json, StandardCharsets.UTF_8);
    }

    private static Path defaultReportDirectory() {
        Path search = Path.of("").toAbsolutePath().normalize();
        // Checks the working directory and up to five parents, stopping early if the filesystem
        // root is passed.
        for (int depth = 0; depth < 6 && search != null; depth++, search = search.getParent()) {
            final Path runtimeProject = search.resolve("dtc-settlements-runtime");
            if (Files.isDirectory(runtimeProject.resolve("src/main/java"))) {
                return runtimeProject.resolve("build/reports/loot-system/phase-11");
            }
            // This matches when the directory being searched is itself the runtime project, rather
            // than a parent that contains it.
            if (Files.isDirectory(search.resolve("src/main/java/de/quavero/settlements/runtime"))) {
                return search.resolve("build/reports/loot-system/phase-11");
            }
        }
        // If neither layout is found, the fallback is a path relative to the working directory.
        return Path.of("build", "reports", "loot-system", "phase-11");
    }

    private static long usedHeap() {
        final Runtime runtime = Runtime.getRuntime();
        // This gives only an approximate figure, since allocations and garbage collection from
        // other work on the JVM are included.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    private record ServerSample(int loadedChunks, int entities, double averageMspt) {
        private Map<String, Object> asMap() {
            return Map.of("loadedChunks", loadedChunks, "entities", entities,
                    "averageMspt", averageMspt, "averageMsptAvailable", averageMspt >= 0.0);
        }
    }

    private record WorkloadSample(int logicalNodes, int persistedStatesBeforeOpen, int lookupMisses,
                                  long indexBuildNanos, int lookupOperations, long lookupNanos,
                                  long approximateHeapDeltaBytes) {
        private Map<String, Object> asMap() {
            return Map.of("logicalNodes", logicalNodes,
                    "persistedStatesBeforeOpen", persistedStatesBeforeOpen,
                    "lookupMisses", lookupMisses,
                    "indexBuildNanos", indexBuildNanos,
                    "lookupOperations", lookupOperations,
                    "lookupNanos", lookupNanos,
                    "meanLookupNanos", (double) lookupNanos / lookupOperations,
                    "approximateHeapDeltaBytes", approximateHeapDeltaBytes);
        }
    }
}
