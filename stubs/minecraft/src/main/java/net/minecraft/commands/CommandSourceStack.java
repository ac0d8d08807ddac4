// Stand-in for net.minecraft.commands.CommandSourceStack (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.commands;

public class CommandSourceStack {
}
