// Stand-in for com.mojang.brigadier.Command (outside code that cannot be had here); members as the pack calls them.
package com.mojang.brigadier;

public class Command<T0> {
}
