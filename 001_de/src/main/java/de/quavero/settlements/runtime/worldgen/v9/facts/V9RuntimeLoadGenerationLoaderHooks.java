package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.brigadier.context.CommandContext;

import de.quavero.settlements.runtime.worldgen.authority.DtcRuntimeContextActivation;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.v10.V10LiveReloadRejectedException;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Exact loader-hook boundary into the runtime load-generation tail. Each hook verifies its direct
 * caller on the stack before delegating.
 */
public final class V9RuntimeLoadGenerationLoaderHooks {
    /**
     * Class references must be retained; without this option getDeclaringClass() throws
     * UnsupportedOperationException and every caller check fails.
     */
    private static final StackWalker STACK_WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private V9RuntimeLoadGenerationLoaderHooks() {}

    /**
     * Runs only when called directly from ReloadableServerResources; otherwise throws before the
     * lifecycle is touched.
     */
    public static void afterComponentsAndStaticRegistryTags(ReloadableServerResources resources) {
        requireExactCaller(ReloadableServerResources.class);
        V9RuntimeLoadGenerationLifecycle.onReloadApplyTail(resources);
    }

    /**
     * Runs only when called directly from ServerLifecycleHooks.
     */
    public static void afterServerAboutToStart(MinecraftServer server) {
        requireExactCaller(ServerLifecycleHooks.class);
        V9RuntimeLoadGenerationLifecycle.onInitialModifierTail(server);
    }

    /** Requires the V10 region authority to be ready before the server prepares its levels. */
    public static void beforePrepareLevels(MinecraftServer server) {
        requireExactCaller(MinecraftServer.class);
        V10PilotRegionAuthority.requireReadyAtPrepareLevels(server);
    }

    /**
     * Publishes the V10 region authority for a server's own registered level and pins its worldgen
     * context, but only when the Load event is being constructed from the server's initial level
     * creation on the server thread. A V10 chunk generator whose publication is not ready aborts.
     */
    public static void beforeLevelLoadEvent(LevelAccessor accessor) {
        // Client or other non-server levels, and loads not raised during initial level creation,
        // are ignored without error.
        if (!(accessor instanceof ServerLevel serverLevel)
                || !hasExactInitialLevelProvenance()) {
            return;
        }
        MinecraftServer server = serverLevel.m_7654_();
        // Also ignored when there is no server, when m_18695_() is false, or when the server's
        // level for this m_46472_() is a different instance.
        if (server == null
                || !server.m_18695_()
                || server.m_129880_(serverLevel.m_46472_()) != serverLevel) {
            return;
        }
        // Publication runs for every qualifying level, but only a level with a V10 chunk generator
        // is stopped by a non-READY status.
        V10PilotRegionAuthority.CaptureSummary publication =
                V10PilotRegionAuthority.publishRegisteredLevel(serverLevel);
        if (serverLevel.m_7726_().m_8481_() instanceof DtcCityWorldV10ChunkGenerator
                && publication.status() != V10PilotRegionAuthority.Status.READY) {
            throw new IllegalStateException(
                    "V10 level-bound publication failed before LevelEvent.Load: "
                            + publication.status() + "/" + publication.reason()
                            + " " + publication.detail());
        }
        // Pinning comes after the publication check, so a V10 level that failed publication is
        // never pinned.
        if (DtcRuntimeContextActivation.requiresPinnedContext(serverLevel)) {
            PinnedWorldgenContexts.get().pinCurrent(serverLevel);
        }
    }

    /** Returns a failed future when a live reload is rejected, or null when none applies. */
    public static CompletableFuture<Void> beforeServerReloadResources(MinecraftServer server) {
        requireExactCaller(MinecraftServer.class);
        // Null, not a completed future, means no rejection applies; a rejection becomes a future
        // already failed with that exception.
        return V10PilotRegionAuthority.rejectLiveReloadIfFrozen(server)
                .<CompletableFuture<Void>>map(CompletableFuture::failedFuture)
                .orElse(null);
    }

    /** Reports a rejected {@code /reload} to the command source and returns whether it was rejected. */
    public static boolean beforeServerReloadCommand(CommandContext<CommandSourceStack> context) {
        requireExactCaller(ReloadCommand.class);
        // Checked before the lookup because the server is read from the source.
        if (context == null || context.getSource() == null) {
            throw new IllegalStateException("server reload command context is required");
        }
        Optional<V10LiveReloadRejectedException> rejection =
                V10PilotRegionAuthority.rejectLiveReloadIfFrozen(context.getSource().m_81377_());
        if (rejection.isEmpty()) {
            return false;
        }
        // The message goes to the command source; true means the reload was rejected.
        context.getSource().m_81352_(Component.m_237113_(rejection.orElseThrow().getMessage()));
        return true;
    }

    /**
     * Scans the whole stack: after a {@code LevelEvent.Load} constructor frame, a later
     * {@code MinecraftServer.createLevels} frame must appear.
     */
    private static boolean hasExactInitialLevelProvenance() {
        // Frames arrive innermost first. The constructor frame must come before an enclosing
        // creation frame, and a creation frame seen before the constructor does not count.
        return STACK_WALKER.walk(frames -> {
            boolean inExactEventConstructor = false;
            for (StackWalker.StackFrame frame : frames.toList()) {
                if (!inExactEventConstructor
                        && frame.getDeclaringClass() == LevelEvent.Load.class
                        && frame.getMethodName().equals("<init>")) {
                    inExactEventConstructor = true;
                    continue;
                }
                if (inExactEventConstructor
                        && frame.getDeclaringClass() == MinecraftServer.class
                        && (frame.getMethodName().equals("createLevels")
                                || frame.getMethodName().equals("m_129815_"))) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void requireExactCaller(Class<?> expectedCaller) {
        // Skips this class's own frames, the helper and the public hook, so the first remaining
        // frame is the hook's direct caller. Any extra frame in between, or an empty result giving
        // null, fails the check.
        Class<?> caller = STACK_WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .dropWhile(owner -> owner == V9RuntimeLoadGenerationLoaderHooks.class)
                .findFirst()
                .orElse(null));
        if (caller != expectedCaller) {
            throw new IllegalStateException(
                    "V10 runtime load-generation tail may only run from its exact loader hook");
        }
    }
}
