// Stand-in for net.minecraft.commands.arguments.EntityArgument (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
