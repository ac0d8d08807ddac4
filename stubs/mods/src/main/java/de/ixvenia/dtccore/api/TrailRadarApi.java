// Stand-in for de.ixvenia.dtccore.api.TrailRadarApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

public class TrailRadarApi {
    public static class Marker {
    }
    public static class Phase {
    }
    public static class View {
    }
}
