/*
 * Keeps one registry lookup and, on every reload, passes all reload arguments unchanged to a
 * freshly built RuntimeAssetReloadListener, so compatibility is read when the reload runs rather
 * than when the listener is built.
 */
package de.quavero.settlements.runtime.asset;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Reload listener that captures runtime catalog compatibility from the given
 * registry lookup on each reload and delegates to a
 * {@link RuntimeAssetReloadListener} built with it.
 */
public final class ContextAwareRuntimeAssetReloadListener implements PreparableReloadListener {
    /**
     * Required non-null; reused for every reload.
     */
    private final HolderLookup.Provider registryLookup;

    public ContextAwareRuntimeAssetReloadListener(HolderLookup.Provider registryLookup) {
        this.registryLookup = Objects.requireNonNull(
            registryLookup,
            "reload registry lookup"
        );
    }

    @Override
    public CompletableFuture<Void> m_5540_(
        PreparableReloadListener.PreparationBarrier preparationBarrier,
        ResourceManager resourceManager,
        ProfilerFiller profilerFiller,
        ProfilerFiller executionProfilerFiller,
        Executor gameExecutor,
        Executor backgroundExecutor
    ) {
        // A new delegate is built on each call and its future is returned directly, so completion
        // and failures reach the caller unchanged.
        return new RuntimeAssetReloadListener(RuntimeCatalogCompatibility.capture(registryLookup)).m_5540_(
            preparationBarrier,
            resourceManager,
            profilerFiller,
            executionProfilerFiller,
            gameExecutor,
            backgroundExecutor
        );
    }
}
