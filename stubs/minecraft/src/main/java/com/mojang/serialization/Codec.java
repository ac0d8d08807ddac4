// Stand-in for com.mojang.serialization.Codec (outside code that cannot be had here); members as the pack calls them.
package com.mojang.serialization;

public class Codec<T0> {
}
