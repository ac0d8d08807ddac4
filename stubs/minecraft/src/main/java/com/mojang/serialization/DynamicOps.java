// Stand-in for com.mojang.serialization.DynamicOps (outside code that cannot be had here); members as the pack calls them.
package com.mojang.serialization;

public class DynamicOps<T0> {
}
