// Stand-in for de.ixvenia.pathweaver.progression.kill.CharacterKillXpAttempt (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.pathweaver.progression.kill;

public class CharacterKillXpAttempt {
    public static class Owner {
    }
}
