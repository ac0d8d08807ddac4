// Stand-in for com.ixnovik.survival.xp.WorldXpAwards (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.xp;

public class WorldXpAwards {
}
