// Stand-in for com.ixnovik.immersiveloot.api.LootPresentationApi (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Presentation of opened loot: a menu opened on a loot container is attached to the hit and the
 * container positions it shows, so the client can animate the search.
 */
public final class LootPresentationApi {
    /** What a player's open loot menu presents. */
    public record Presentation(AbstractContainerMenu menu, BlockHitResult hit, long[] positions) {}

    private static final Map<UUID, Presentation> OPEN = new ConcurrentHashMap<>();

    private LootPresentationApi() {}

    /** Attaches the presentation to the player's menu; false without a menu or positions. */
    public static boolean attach(ServerPlayer player, AbstractContainerMenu menu, BlockHitResult hit, long[] positions) {
        if (player == null || menu == null || positions == null || positions.length == 0) return false;
        OPEN.put(player.m_20148_(), new Presentation(menu, hit, positions.clone()));
        return true;
    }

    /** The presentation of the player's menu, or null when another menu is open now. */
    public static Presentation presentation(ServerPlayer player, AbstractContainerMenu openMenu) {
        Presentation presentation = OPEN.get(player.m_20148_());
        return presentation != null && presentation.menu() == openMenu ? presentation : null;
    }
}
