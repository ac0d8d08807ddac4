// Stand-in for com.mojang.math.Axis (outside code that cannot be had here); members as the pack calls them.
package com.mojang.math;

public class Axis {
}
