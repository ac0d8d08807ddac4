// Stand-in for com.mojang.brigadier.context.CommandContext (outside code that cannot be had here); members as the pack calls them.
package com.mojang.brigadier.context;

public class CommandContext<T0> {
}
