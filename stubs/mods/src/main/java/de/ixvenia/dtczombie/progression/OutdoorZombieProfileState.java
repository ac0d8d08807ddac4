// Stand-in for de.ixvenia.dtczombie.progression.OutdoorZombieProfileState (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.progression;

public class OutdoorZombieProfileState {
}
