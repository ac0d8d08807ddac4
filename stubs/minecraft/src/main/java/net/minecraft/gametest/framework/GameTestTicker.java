// Stand-in for net.minecraft.gametest.framework.GameTestTicker (outside code that cannot be had here): the running game
// tests, ticked once per server tick.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestTicker {
    public static final GameTestTicker SINGLETON = new GameTestTicker();

    private final List<GameTestInfo> testInfos = new ArrayList<>();

    public void add(GameTestInfo info) {
        testInfos.add(info);
    }

    /** Drops every running test (the game's clearall). */
    public void clear() {
        testInfos.clear();
    }

    /** Ticks each running test; a test that ended is dropped. */
    public void tick() {
        for (GameTestInfo info : List.copyOf(testInfos)) {
            info.tick();
            if (info.isDone()) {
                testInfos.remove(info);
            }
        }
    }
}
