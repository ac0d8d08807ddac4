// Stand-in for de.ixvenia.pathweaver.progression.kill.CharacterKillXpService (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.pathweaver.progression.kill;

public class CharacterKillXpService {
}
