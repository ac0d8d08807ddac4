// Stand-in for net.minecraftforge.client.settings.KeyConflictContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.settings;

public class KeyConflictContext {
}
