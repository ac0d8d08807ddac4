// Stand-in for de.ixvenia.dtczombie.animation.server.ZombieAnimationService (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.animation.server;

public class ZombieAnimationService {
}
