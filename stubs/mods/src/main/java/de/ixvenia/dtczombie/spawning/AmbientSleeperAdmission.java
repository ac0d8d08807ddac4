// Stand-in for de.ixvenia.dtczombie.spawning.AmbientSleeperAdmission (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.spawning;

public class AmbientSleeperAdmission {
}
