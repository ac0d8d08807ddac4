// Stand-in for net.neoforged.api.distmarker.Dist (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.api.distmarker;

/** The side a game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
