// Stand-in for net.minecraft.gametest.framework.GameTestHelper (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What a running game test works with: its level, the origin its positions are relative to, and
 * its outcome. {@link #tick()} advances the test by one game tick.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final int maxTicks;
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private long tick;
    private boolean done;
    private Throwable error;

    public GameTestHelper(ServerLevel level, BlockPos origin, int maxTicks) {
        this.level = level;
        this.origin = origin;
        this.maxTicks = maxTicks;
    }

    /** getLevel */
    public ServerLevel m_177100_() {
        return level;
    }

    /** absolutePos */
    public BlockPos m_177449_(BlockPos relative) {
        return origin.m_121955_(relative);
    }


    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** fail */
    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    /** succeed */
    public void m_177412_() {
        done = true;
    }

    /** succeedWhen: the condition is retried every tick until it stops throwing */
    public void m_177279_(Runnable condition) {
        successConditions.add(condition);
    }

    /** runAfterDelay */
    public void m_177306_(long ticks, Runnable task) {
        delayed.add(new Delayed(tick + ticks, task));
    }

    /** useBlock: a mock player right-clicks the block with an empty hand */
    public void m_177408_(BlockPos relative) {
        BlockPos pos = m_177449_(relative);
        BlockState state = level.m_8055_(pos);
        Player player = m_177368_();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, true);
        state.m_60664_(level, player, InteractionHand.MAIN_HAND, hit);
    }

    /** makeMockPlayer: a creative player that is not a spectator, at the test origin */
    public Player m_177368_() {
        // The mock player stands at the test origin in this stub, where Minecraft's mock player is
        // made at BlockPos.ZERO.
        return new Player(level, origin, 0.0F, new GameProfile(java.util.UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean m_5833_() {
                return false;
            }

            @Override
            public boolean m_7500_() {
                return true;
            }
        };
    }

    /**
     * Advances one tick: runs what is due, then tries the success conditions. A thrown error ends
     * the test as failed; running past the tick limit fails it too.
     */
    public void tick() {
        if (done) {
            return;
        }
        tick++;
        try {
            Iterator<Delayed> due = delayed.iterator();
            List<Delayed> now = new ArrayList<>();
            while (due.hasNext()) {
                Delayed task = due.next();
                if (task.at <= tick) {
                    now.add(task);
                    due.remove();
                }
            }
            for (Delayed task : now) {
                task.task.run();
            }
            for (Runnable condition : List.copyOf(successConditions)) {
                try {
                    condition.run();
                    done = true;
                    return;
                } catch (GameTestAssertException notYet) {
                    if (tick >= maxTicks) {
                        throw notYet;
                    }
                }
            }
            if (!done && tick >= maxTicks && delayed.isEmpty()) {
                // Minecraft reports a timeout with GameTestTimeoutException; this stub throws
                // GameTestAssertException instead.
                throw new GameTestAssertException("Game test timed out after " + maxTicks + " ticks");
            }
        } catch (Throwable failure) {
            error = failure;
            done = true;
        }
    }

    /** Runs the test function on this helper; an error it throws fails the test. */
    public void run(TestFunction function) {
        try {
            function.m_128076_(this);
        } catch (Throwable failure) {
            error = failure;
            done = true;
        }
    }

    /** Whether the test has ended, passed or failed. */
    public boolean isDone() {
        return done;
    }

    /** The failure, or null while running or after success. */
    public Throwable getError() {
        return error;
    }

    private record Delayed(long at, Runnable task) {
    }
}
