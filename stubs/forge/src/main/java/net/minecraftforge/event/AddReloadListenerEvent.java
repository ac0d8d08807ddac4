// Stand-in for net.minecraftforge.event.AddReloadListenerEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.eventbus.api.Event;

/** Posted when the server (re)loads its data packs; listeners add reload listeners that run after the vanilla ones. */
public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final ReloadableServerResources serverResources;
    private final RegistryAccess registryAccess;
    private final ICondition.IContext conditionContext;

    public AddReloadListenerEvent(ReloadableServerResources serverResources, RegistryAccess registryAccess,
            ICondition.IContext conditionContext) {
        this.serverResources = serverResources;
        this.registryAccess = registryAccess;
        this.conditionContext = conditionContext;
    }

    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** The listeners added, in order. */
    public List<PreparableReloadListener> getListeners() {
        // Returns the listeners exactly as they were added, whereas Forge stores each one inside a
        // wrapper, so the objects it returns are not the ones passed to addListener.
        return List.copyOf(listeners);
    }

    public ReloadableServerResources getServerResources() {
        return serverResources;
    }

    public ICondition.IContext getConditionContext() {
        return conditionContext;
    }

    public RegistryAccess getRegistryAccess() {
        return registryAccess;
    }
}
