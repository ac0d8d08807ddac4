// Stand-in for net.minecraft.gametest.framework.GameTestInfo (outside code that cannot be had here): one game test in
// the world, from its structure to its result.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * A test placed at its position: {@link #spawnStructure} clears the space and places the test's structure, the test
 * function runs once its setup ticks have passed, and each {@link #tick} advances it until it passes, fails or times
 * out. Its listeners hear the result once.
 */
public class GameTestInfo {
    private final TestFunction testFunction;
    private final ServerLevel level;
    private final List<Consumer<GameTestInfo>> listeners = new ArrayList<>();
    private BlockPos structurePos;
    private Vec3i structureSize = new Vec3i(1, 1, 1);
    private GameTestHelper helper;
    private Throwable error;
    private long ticks;
    private long startNanos;
    private long runMillis;
    private boolean done;

    public GameTestInfo(TestFunction testFunction, ServerLevel level) {
        this.testFunction = testFunction;
        this.level = level;
    }

    /**
     * Clears the structure's space (two blocks around it, from its floor to two above its top) and places the
     * structure there. A structure the world's templates don't hold fails the test.
     */
    public void spawnStructure(BlockPos pos) {
        structurePos = pos;
        Optional<StructureTemplate> template = level.getServer().m_236738_()
                .m_230407_(new ResourceLocation(testFunction.m_128077_()));
        if (template.isEmpty()) {
            fail(new IllegalStateException("Could not find structure " + testFunction.m_128077_()));
            return;
        }
        structureSize = template.get().m_163801_();
        for (BlockPos clear : BlockPos.betweenClosed(pos.offset(-2, 0, -2), pos.offset(structureSize.getX() + 1,
                structureSize.getY() + 1, structureSize.getZ() + 1))) {
            level.setBlock(clear, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // The structure is placed unrotated and no structure block is added, where Minecraft turns
        // it by the test's rotation and puts a structure block at its corner.
        template.get().m_230328_(level, pos, pos, new StructurePlaceSettings(), level.m_213780_(),
                Block.UPDATE_CLIENTS);
    }

    /** One tick: the test starts once its setup ticks have passed, then its helper ticks. */
    public void tick() {
        if (done) {
            return;
        }
        if (helper == null) {
            if (ticks++ < testFunction.m_128081_()) {
                return;
            }
            startNanos = System.nanoTime();
            helper = new GameTestHelper(level, structurePos, testFunction.m_128078_());
            helper.run(testFunction);
        } else {
            helper.tick();
        }
        if (helper.isDone()) {
            runMillis = (System.nanoTime() - startNanos) / 1_000_000L;
            if (helper.getError() != null) {
                fail(helper.getError());
            } else {
                finish();
            }
        }
    }

    private void fail(Throwable failure) {
        error = failure;
        finish();
    }

    private void finish() {
        done = true;
        listeners.forEach(listener -> listener.accept(this));
    }

    /** Hears the result once the test ends. */
    public void addListener(Consumer<GameTestInfo> listener) {
        // Listeners here are plain consumers called once when the test ends; Minecraft's take a
        // GameTestListener with separate callbacks for a passed and a failed test.
        listeners.add(listener);
    }

    public String getTestName() {
        return testFunction.m_128075_();
    }

    public boolean isRequired() {
        return testFunction.m_128079_();
    }

    public boolean isDone() {
        return done;
    }

    public boolean hasFailed() {
        return error != null;
    }

    public Throwable getError() {
        return error;
    }

    public long getRunTime() {
        return runMillis;
    }

    public Vec3i getStructureSize() {
        return structureSize;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
