// Stand-in for de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api.mission;

public class PlayerMissionRewardBook {
}
