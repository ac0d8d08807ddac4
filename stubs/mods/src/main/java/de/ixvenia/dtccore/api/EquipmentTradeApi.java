// Stand-in for de.ixvenia.dtccore.api.EquipmentTradeApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Trade bonus from a character's worn equipment, in basis points (1/100 of a percent). The
 * core's equipment rules set each player's bonus; a quote stays current until the bonus changes.
 */
public final class EquipmentTradeApi {
    /** The bonus read at one moment, and a check that it is still the same. */
    public record Quote(int basisPoints, BooleanSupplier current) {
        public Quote {
            Objects.requireNonNull(current, "current");
        }
    }

    private record Bonus(int basisPoints, long revision) {}

    private static final Map<UUID, Bonus> BONUS = new ConcurrentHashMap<>();

    private EquipmentTradeApi() {}

    public static Quote read(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        UUID id = player.m_20148_();
        Bonus bonus = BONUS.getOrDefault(id, new Bonus(0, 0L));
        return new Quote(bonus.basisPoints(),
                () -> BONUS.getOrDefault(id, new Bonus(0, 0L)).revision() == bonus.revision());
    }

    /** Sets the player's equipment bonus (0 to 10000 basis points). */
    public static void setBonus(UUID player, int basisPoints) {
        int clamped = Math.max(0, Math.min(10_000, basisPoints));
        BONUS.compute(player, (id, old) -> new Bonus(clamped, old == null ? 1L : old.revision() + 1L));
    }
}
