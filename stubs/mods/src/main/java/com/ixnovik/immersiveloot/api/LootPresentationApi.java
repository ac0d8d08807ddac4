// Stand-in for com.ixnovik.immersiveloot.api.LootPresentationApi (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot.api;

public class LootPresentationApi {
}
