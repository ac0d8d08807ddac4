// Stand-in for de.ixvenia.dtccore.registry.ModDataComponents (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.registry;

public class ModDataComponents {
}
