// Stand-in for com.ixnovik.immersiveloot.WorldReset (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

public class WorldReset {
}
