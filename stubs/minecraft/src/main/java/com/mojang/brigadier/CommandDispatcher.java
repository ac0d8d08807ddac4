// Stand-in for com.mojang.brigadier.CommandDispatcher (outside code that cannot be had here); members as the pack calls them.
package com.mojang.brigadier;

public class CommandDispatcher<T0> {
}
