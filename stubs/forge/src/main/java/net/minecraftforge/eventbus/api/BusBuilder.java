// Stand-in for net.minecraftforge.eventbus.api.BusBuilder (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.EventBus;

/** Builds a new {@link IEventBus}. */
public final class BusBuilder {
    private boolean startShutdown;

    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    /** The bus refuses posts until {@link IEventBus#start()} is called. */
    public BusBuilder startShutdown() {
        startShutdown = true;
        return this;
    }

    public IEventBus build() {
        EventBus bus = new EventBus();
        if (startShutdown) {
            bus.shutdown();
        }
        return bus;
    }
}
