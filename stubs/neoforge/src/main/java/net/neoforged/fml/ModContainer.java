// Stand-in for net.neoforged.fml.ModContainer (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.fml;

public class ModContainer {
}
