// Stand-in for com.mojang.datafixers.util.Either (outside code that cannot be had here); members as the pack calls them.
package com.mojang.datafixers.util;

public class Either<T0, T1> {
}
