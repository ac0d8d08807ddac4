// Stand-in for com.mojang.brigadier.builder.LiteralArgumentBuilder (outside code that cannot be had here); members as the pack calls them.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T0> {
}
