// Stand-in for com.mojang.datafixers.util.Pair (outside code that cannot be had here); members as the pack calls them.
package com.mojang.datafixers.util;

public class Pair<T0, T1> {
}
