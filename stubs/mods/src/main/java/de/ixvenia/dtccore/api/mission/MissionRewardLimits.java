// Stand-in for de.ixvenia.dtccore.api.mission.MissionRewardLimits (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api.mission;

public class MissionRewardLimits {
    public static class Bytes {
    }
}
