// Stand-in for com.mojang.serialization.MapCodec (outside code that cannot be had here); members as the pack calls them.
package com.mojang.serialization;

public class MapCodec<T0> {
}
