// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldOpenFlows (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.serialization.Lifecycle;

import net.minecraft.client.Minecraft;

/** Creating and opening worlds. */
public class WorldOpenFlows {
    private WorldOpenFlows() {
    }

    /**
     * Creation goes ahead at once for stable settings or once confirmed; otherwise the question is
     * left open and the callback does not run.
     */
    public static void m_269260_(Minecraft minecraft, CreateWorldScreen screen, Lifecycle lifecycle,
            Runnable callback, boolean confirmed) {
        if (confirmed || lifecycle.isStable()) {
            callback.run();
        }
    }
}
