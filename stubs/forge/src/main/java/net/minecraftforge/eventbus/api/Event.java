// Stand-in for net.minecraftforge.eventbus.api.Event (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.eventbus.api;

public class Event {
    public static class Result {
    }
}
