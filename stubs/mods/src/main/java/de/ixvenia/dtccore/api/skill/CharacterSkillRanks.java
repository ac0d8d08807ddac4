// Stand-in for de.ixvenia.dtccore.api.skill.CharacterSkillRanks (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api.skill;

public class CharacterSkillRanks {
    public static class Role {
    }
    public static class Snapshot {
    }
}
