// Stand-in for de.ixvenia.dtccore.api.ConfirmedItemReceipt (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Receipts of items that provably reached a player (a confirmed insert into the inventory, or an
 * acquisition the player took). The core turns them into "received" notices; at most
 * {@link #LIMIT} wait per player.
 */
public final class ConfirmedItemReceipt {
    public static final int LIMIT = 32;

    public enum Kind { INVENTORY_INSERT, PLAYER_ACQUISITION }

    /** One receipt: a one-item prototype of what arrived and how many. */
    public record Receipt(UUID player, Kind kind, ItemStack prototype, int count) {}

    private static final Map<UUID, Deque<Receipt>> PENDING = new ConcurrentHashMap<>();

    private ConfirmedItemReceipt() {}

    public static void confirmedInventoryInsert(ServerPlayer player, ItemStack prototype, int count) {
        record(player, Kind.INVENTORY_INSERT, prototype, count);
    }

    public static void confirmedPlayerAcquisition(ServerPlayer player, ItemStack prototype, int count) {
        record(player, Kind.PLAYER_ACQUISITION, prototype, count);
    }

    private static void record(ServerPlayer player, Kind kind, ItemStack prototype, int count) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(prototype, "prototype");
        if (count <= 0 || prototype.m_41619_()) return;
        UUID id = player.m_20148_();
        Deque<Receipt> queue = PENDING.computeIfAbsent(id, key -> new ArrayDeque<>());
        synchronized (queue) {
            queue.addLast(new Receipt(id, kind, prototype.m_255036_(1), count));
            while (queue.size() > LIMIT) queue.removeFirst();
        }
    }

    /** Takes the waiting receipts of a player, oldest first. */
    public static List<Receipt> drain(UUID player) {
        Deque<Receipt> queue = PENDING.get(player);
        if (queue == null) return List.of();
        synchronized (queue) {
            List<Receipt> result = new ArrayList<>(queue);
            queue.clear();
            return result;
        }
    }
}
