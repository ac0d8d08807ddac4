/*
 * Pairs the registry access of a `TagsUpdatedEvent` whose cause is `SERVER_DATA_LOAD` with the
 * `ReloadableServerResources` of that load. The resources come from a thread-local set by `enter`,
 * or else from the last value captured by the `AddReloadListenerEvent` listener that `install`
 * adds. `install` has to run before reloads for that fallback to be non-null. `enter` and `exit`
 * should bracket the tag event on the same thread.
 */
package de.calsator.world.port211;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.ReloadableServerResources;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Simple utility class to link the SERVER_DATA_LOAD TagsUpdatedEvent to its corresponding reloadable resources.
 */
public final class ServerDataLoad {
    /**
     * Volatile because the listener writes it and any thread may read it; holds only the most
     * recent reload and stays null until one happens.
     */
    private static volatile ReloadableServerResources pending;
    /**
     * Per-thread value that takes precedence over `pending` in `of`.
     */
    private static final ThreadLocal<ReloadableServerResources> CURRENT = new ThreadLocal<>();
    private static volatile boolean installed;

    private final RegistryAccess registries;
    private final ReloadableServerResources serverResources;


    private ServerDataLoad(RegistryAccess registries, ReloadableServerResources serverResources) {
        this.registries = registries;
        this.serverResources = serverResources;
    }

    /**
     * Synchronized together with the flag so repeated calls add the listener only once.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        // Highest priority lets the resources be captured before lower-priority listeners handle
        // the same event.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (final AddReloadListenerEvent event) -> pending = event.getServerResources());
    }

    public static void enter(final ReloadableServerResources resources) {
        CURRENT.set(resources);
    }

    public static void exit() {
        // Removing the value keeps a reused thread from seeing an earlier load's resources.
        CURRENT.remove();
    }

    public static ServerDataLoad of(final TagsUpdatedEvent tagsUpdatedEvent) {
        if (tagsUpdatedEvent.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
            // Prefer the resources set on this thread, else the last ones seen by the reload listener
            final ReloadableServerResources serverResources = CURRENT.get();
            return new ServerDataLoad(
                    tagsUpdatedEvent.getRegistryAccess(),
                    serverResources != null ? serverResources : pending
            );
        }
        // Any other update cause yields null, so callers must check for null.
        return null;
    }

    /**
     * The registry access linked to this server data load event.
     */
    public RegistryAccess getRegistries() {
        return this.registries;
    }

    public ReloadableServerResources getServerResources() {
        return serverResources;
    }
}
