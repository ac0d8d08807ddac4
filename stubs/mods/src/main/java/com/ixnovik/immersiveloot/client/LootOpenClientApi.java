// Stand-in for com.ixnovik.immersiveloot.client.LootOpenClientApi (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot.client;

public class LootOpenClientApi {
}
