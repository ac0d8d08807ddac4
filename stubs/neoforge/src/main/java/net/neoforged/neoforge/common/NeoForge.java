// Stand-in for net.neoforged.neoforge.common.NeoForge (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.common;

public class NeoForge {
}
