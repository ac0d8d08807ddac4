// Stand-in for de.ixvenia.dtccore.api.mission.LegacyRewardCutover (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api.mission;

public class LegacyRewardCutover {
    public static class Channel {
    }
    public static class Descriptor {
    }
    public static class ItemClaim {
    }
    public static class Origin {
    }
    public static class State {
    }
    public static class View {
    }
}
