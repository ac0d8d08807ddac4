// Stand-in for com.ixnovik.immersiveloot.LootReset (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

public class LootReset {
}
