// Stand-in for com.mojang.brigadier.arguments.StringArgumentType (outside code that cannot be had here); members as the pack calls them.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
