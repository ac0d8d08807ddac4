// Stand-in for de.ixvenia.dtccore.api.mission.MissionPhysicalProgress (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api.mission;

public class MissionPhysicalProgress {
    public static class Attempt {
    }
    public static class Channel {
    }
    public static class Completion {
    }
}
