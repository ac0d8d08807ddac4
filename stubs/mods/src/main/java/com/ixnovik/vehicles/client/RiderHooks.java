// Stand-in for com.ixnovik.vehicles.client.RiderHooks (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.vehicles.client;

import net.minecraft.world.entity.Entity;

/** Client hooks of the vehicle the local player rides. */
public final class RiderHooks {
    private static Entity current;

    private RiderHooks() {}

    /** Binds the state to this vehicle; a different one drops the state of the previous. */
    public static synchronized void bind(Entity value) {
        current = value;
    }

    public static synchronized Entity current() {
        return current;
    }

    public static synchronized boolean boundTo(Entity value) {
        return value != null && current == value;
    }
}
