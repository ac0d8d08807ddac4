// Stand-in for net.minecraft.gametest.framework.GameTestRunner (outside code that cannot be had here): runs game tests
// batch by batch, their structures laid out in rows.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestRunner {
    private static final int SPACING = 6;

    private GameTestRunner() {
    }

    /**
     * Makes one test per function and runs them in batches (the tests of one batch name, batches in the order their
     * first test was registered): a batch's structures are placed in rows of {@code testsPerRow} from {@code pos}
     * (the next batch goes on where the last one ended) and its tests are ticked together; the next batch starts
     * when each test of the one before has ended. The listener hears each result.
     */
    public static Collection<GameTestInfo> runTests(Collection<TestFunction> functions, BlockPos pos,
            ServerLevel level, GameTestTicker ticker, int testsPerRow, Consumer<GameTestInfo> listener) {
        Map<String, List<GameTestInfo>> batches = new LinkedHashMap<>();
        List<GameTestInfo> infos = new ArrayList<>();
        for (TestFunction function : functions) {
            GameTestInfo info = new GameTestInfo(function, level);
            info.addListener(listener);
            batches.computeIfAbsent(function.m_128080_(), name -> new ArrayList<>()).add(info);
            infos.add(info);
        }
        // Only the tests themselves are run here: unlike the game's runner, no before-batch or
        // after-batch functions registered for a batch name are called.
        new Layout(pos, ticker, testsPerRow, new ArrayList<>(batches.values())).runBatch(0);
        return infos;
    }

    /** Where the next structure goes, and which batch runs. */
    private static final class Layout {
        private final BlockPos first;
        private final GameTestTicker ticker;
        private final int testsPerRow;
        private final List<List<GameTestInfo>> batches;
        private BlockPos.MutableBlockPos next;
        private int inRow;
        private int rowDepth;

        Layout(BlockPos first, GameTestTicker ticker, int testsPerRow, List<List<GameTestInfo>> batches) {
            this.first = first;
            this.ticker = ticker;
            this.testsPerRow = testsPerRow;
            this.batches = batches;
            this.next = first.mutable();
        }

        void runBatch(int index) {
            if (index >= batches.size()) {
                return;
            }
            List<GameTestInfo> batch = batches.get(index);
            for (GameTestInfo info : batch) {
                info.spawnStructure(next.immutable());
                rowDepth = Math.max(rowDepth, info.getStructureSize().getZ());
                if (++inRow == testsPerRow) {
                    next.set(first.getX(), first.getY(), next.getZ() + rowDepth + SPACING);
                    inRow = 0;
                    rowDepth = 0;
                } else {
                    next.move(info.getStructureSize().getX() + SPACING, 0, 0);
                }
            }
            // a test whose structure could not be placed has failed already; the last test to end starts the next
            for (GameTestInfo info : batch) {
                if (!info.isDone()) {
                    info.addListener(ended -> {
                        if (batch.stream().allMatch(GameTestInfo::isDone)) {
                            runBatch(index + 1);
                        }
                    });
                    ticker.add(info);
                }
            }
            if (batch.stream().allMatch(GameTestInfo::isDone)) {
                runBatch(index + 1);
            }
        }
    }
}
