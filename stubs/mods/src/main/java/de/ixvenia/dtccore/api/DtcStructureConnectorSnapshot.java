// Stand-in for de.ixvenia.dtccore.api.DtcStructureConnectorSnapshot (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

public class DtcStructureConnectorSnapshot {
    public static class Bounds {
    }
    public static class Entrance {
    }
    public static class HorizontalDirection {
    }
    public static class Mirror {
    }
    public static class Point {
    }
    public static class Rotation {
    }
    public static class Target {
    }
}
