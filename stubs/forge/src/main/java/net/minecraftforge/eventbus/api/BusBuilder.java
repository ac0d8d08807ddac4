// Stand-in for net.minecraftforge.eventbus.api.BusBuilder (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.EventBus;

/** Builds a new {@link IEventBus}. */
public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new EventBus();
    }
}
