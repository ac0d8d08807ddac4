// Stand-in for com.ixnovik.survival.compat.mines.MinePickupService (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.compat.mines;

public class MinePickupService {
}
