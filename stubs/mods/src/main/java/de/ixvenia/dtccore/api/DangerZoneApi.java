// Stand-in for de.ixvenia.dtccore.api.DangerZoneApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

public interface DangerZoneApi {
    public static class Provider {
    }
}
