// Stand-in for de.ixvenia.pathweaver.progression.RouteFindingEffects (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.pathweaver.progression;

public class RouteFindingEffects {
}
