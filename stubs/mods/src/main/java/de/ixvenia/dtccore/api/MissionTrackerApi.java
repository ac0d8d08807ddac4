// Stand-in for de.ixvenia.dtccore.api.MissionTrackerApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

public class MissionTrackerApi {
    public static class ActiveMission {
    }
    public static class CompletedMission {
    }
    public static class Kind {
    }
    public static class Provider {
    }
    public static class Snapshot {
    }
}
