// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldOpenFlows (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.serialization.Lifecycle;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.WorldStem;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

/**
 * Creating and opening worlds. A saved world is opened through the loader of its data (its world stem) and the
 * opener the client was given; one whose world settings are experimental asks before it opens, unless that was
 * confirmed before.
 */
public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final Function<String, WorldStem> stems;
    private final BiConsumer<String, WorldData> open;

    public WorldOpenFlows(Minecraft minecraft, Function<String, WorldStem> stems, BiConsumer<String, WorldData> open) {
        this.minecraft = minecraft;
        this.stems = stems;
        this.open = open;
    }

    /**
     * Creation goes ahead at once for stable settings or once confirmed; otherwise the question is
     * left open and the callback does not run.
     */
    public static void m_269260_(Minecraft minecraft, CreateWorldScreen screen, Lifecycle lifecycle,
            Runnable callback, boolean confirmed) {
        // Settings that are unconfirmed and not stable show no warning screen, and the callback
        // never runs. The game asks the player before it goes on.
        if (confirmed || lifecycle.isStable()) {
            callback.run();
        }
    }

    /** loadLevel: opens the saved world, asking first when its settings are experimental. */
    public void loadLevel(Screen lastScreen, String levelId) {
        doLoadLevel(lastScreen, levelId, false, true, false);
    }

    /**
     * Reads the world's data, then checks its settings' lifecycle: experimental settings not confirmed before leave
     * the question open (the last screen stays); else the world opens.
     */
    private void doLoadLevel(Screen lastScreen, String levelId, boolean safeMode, boolean checkAskForBackup,
            boolean confirmExperimental) {
        WorldStem stem = stems.apply(levelId);
        WorldData opened = stem.f_206895_();
        WorldData checked = stem.f_206895_();
        if (!confirmExperimental && checked.m_5754_() != Lifecycle.stable()
                && !(checked instanceof PrimaryLevelData data && data.hasConfirmedExperimentalWarning())) {
            // An experimental world only returns to the last screen, unlike the game, which shows
            // a warning and lets the player choose whether to open it.
            minecraft.m_91152_(lastScreen);
            return;
        }
        open.accept(levelId, opened);
    }
}
