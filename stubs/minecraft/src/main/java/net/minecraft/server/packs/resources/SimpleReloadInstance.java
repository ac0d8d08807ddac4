// Stand-in for net.minecraft.server.packs.resources.SimpleReloadInstance (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.InactiveProfiler;

/**
 * Runs reload listeners together: every listener prepares, all wait at one barrier, then each
 * applies in the order of the list (a listener applies once the one before it has finished). The returned future
 * completes when all have applied, or fails with the first listener that fails.
 */
public final class SimpleReloadInstance {
    private SimpleReloadInstance() {
    }

    /** of */
    public static CompletableFuture<Void> m_143930_(ResourceManager manager, List<PreparableReloadListener> listeners,
            Executor backgroundExecutor, Executor gameExecutor) {
        // A plain future comes back here, where the game's SimpleReloadInstance.of returns a
        // ReloadInstance that also reports progress.
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        int[] waiting = {listeners.size()};
        if (listeners.isEmpty()) {
            allPrepared.complete(null);
        }
        List<CompletableFuture<Void>> done = new ArrayList<>();
        CompletableFuture<Void> previous = CompletableFuture.completedFuture(null);
        for (PreparableReloadListener listener : listeners) {
            CompletableFuture<Void> before = previous;
            PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> m_6769_(T prepared) {
                    synchronized (waiting) {
                        if (--waiting[0] == 0) {
                            allPrepared.complete(null);
                        }
                    }
                    return allPrepared.thenCombine(before, (ignored, alsoIgnored) -> prepared);
                }
            };
            CompletableFuture<Void> reload = listener.m_5540_(barrier, manager, InactiveProfiler.f_18554_,
                    InactiveProfiler.f_18554_, backgroundExecutor, gameExecutor);
            // a listener that fails before the barrier fails the whole reload instead of leaving the others waiting
            CompletableFuture<Void> finished = reload.whenComplete((ignored, failure) -> {
                if (failure != null) {
                    allPrepared.completeExceptionally(failure);
                }
            });
            done.add(finished);
            previous = finished;
        }
        return CompletableFuture.allOf(done.toArray(CompletableFuture[]::new));
    }
}
