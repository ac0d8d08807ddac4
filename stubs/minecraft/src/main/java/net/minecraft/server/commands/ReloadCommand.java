// Stand-in for net.minecraft.server.commands.ReloadCommand (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.commands;

public class ReloadCommand {
}
