// Stand-in for net.minecraft.server.packs.resources.PreparableReloadListener (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

/** Reloads from a resource manager in two halves: prepare in the background, then apply. */
public interface PreparableReloadListener {
    /** reload */
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager,
            ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler, Executor backgroundExecutor,
            Executor gameExecutor);

    /** getName */
    default String m_7812_() {
        return getClass().getSimpleName();
    }

    /** Where the prepare half waits for every other listener before the apply half runs. */
    interface PreparationBarrier {
        /** wait */
        <T> CompletableFuture<T> m_6769_(T prepared);
    }
}
