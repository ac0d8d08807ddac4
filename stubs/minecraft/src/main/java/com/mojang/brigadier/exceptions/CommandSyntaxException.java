// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (outside code that cannot be had here); members as the pack calls them.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
