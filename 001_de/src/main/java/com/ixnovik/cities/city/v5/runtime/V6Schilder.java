/*
 * Hangs wall signs in front of shop houses and records them per town. shop draws a trade with
 * choose from the town's trades that fit the board and are still under PER_TRADE, then calls hang.
 * kiosk may add a lottery or kiosk sign unless one of that kind hangs within NEAR blocks. hang
 * skips taken or filled spots and, once a sign is placed, adds it to the Town, so counts and near
 * checks see it for later houses.
 */
package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Shop signs of a V5 town: each shop house gets a board over its door naming a trade drawn from
 * the town's trades (no trade more often than allowed), and kiosks a lottery or kiosk sign unless
 * one hangs nearby already.
 */
public final class V6Schilder {
    /** Trades a shop board may name. */
    static final String[] TRADES = {"baecker", "metzger", "apotheke", "kiosk", "werkzeug", "kleidung", "elektro",
            "buecher", "friseur", "cafe", "imbiss", "bank", "lebensmittel", "schuhe", "optiker", "tabak"};
    /** How many boards of one trade a town may have. */
    static final int PER_TRADE = 3;
    /** Signs of the same kind keep this many blocks apart. */
    static final int NEAR = 48;

    /** The signs of one town so far. */
    public static final class Town {
        private final String[] trades;
        /**
         * Combined from the given seed and the city id's hash; choose mixes it with each board's
         * salt.
         */
        private final long seed;
        private final Map<String, Integer> counts = new HashMap<>();
        private final List<Sign> signs = new ArrayList<>();

        public Town(String cityId, String[] trades, long seed) {
            // Copies the array, so later changes by the caller do not reach the town; null falls
            // back to TRADES. A null cityId throws NullPointerException.
            this.trades = trades == null ? TRADES.clone() : trades.clone();
            // Towns with the same seed still draw their own trades.
            this.seed = seed ^ Objects.requireNonNull(cityId, "cityId").hashCode();
        }

        /** True when a sign of this kind hangs within NEAR blocks of world (x, z). */
        public boolean near(String what, int x, int z) {
            for (Sign s : signs) {
                // Compares world x and z separately, so the area checked is a square 97 blocks
                // wide around the point, not a circle.
                if (s.kind().equals(what) && Math.abs(s.x() - x) <= NEAR && Math.abs(s.z() - z) <= NEAR) return true;
            }
            return false;
        }

        int count(String trade) {
            return counts.getOrDefault(trade, 0);
        }

        void add(Sign sign) {
            signs.add(sign);
            // Counts by kind, so kiosk and lotto signs also count toward any trade of the same
            // name in choose.
            counts.merge(sign.kind(), 1, Integer::sum);
        }

        /** Every sign placed in the town, in placing order. */
        public List<Sign> signs() {
            // Returns an unmodifiable copy; later signs do not appear in a list already returned.
            return List.copyOf(signs);
        }
    }

    /** A sign: what it names and where it hangs (world x, level above the ground, world z). */
    public record Sign(String kind, int x, int y, int z) {
    }

    private V6Schilder() {
    }

    /**
     * Draws a trade for a board of boardW by boardH blocks among those of the town's trades that
     * fit on it (at most 4 letters per block of width) and are used fewer than count times; null
     * when none is left.
     */
    static String choose(Town town, String[] trades, int count, long salt, int boardW, int boardH) {
        List<String> open = new ArrayList<>();
        for (String t : trades) {
            // The letter limit is width times 4 times the height (at least 1): a 1 by 1 board
            // allows 4 letters, which leaves only "bank" and "cafe" of TRADES.
            if (t == null || t.length() > boardW * 4 * Math.max(1, boardH)) continue;
            if (town.count(t) >= count) continue;
            open.add(t);
        }
        if (open.isEmpty()) return null;
        // The unsigned remainder keeps the index in range even when the mixed value is negative;
        // the same town seed and salt always give the same trade.
        return open.get((int) Long.remainderUnsigned(V6Bauten.mix(town.seed ^ salt), open.size()));
    }

    /** Hangs a board naming a trade over the shop's door, on the walk in front of the house. */
    static void shop(V6Haus.House house, V6Bauten g, Town town) {
        // The board spans the inner width: a house on columns 2..10 gets a 7 wide board, room for
        // 28 letters.
        int boardW = Math.max(1, house.a1 - house.a0 - 1);
        long salt = g.h(g.worldX(house.doorA, house.d0), g.worldZ(house.doorA, house.d0), 31L);
        String trade = choose(town, town.trades, PER_TRADE, salt, boardW, 1);
        if (trade == null) return;
        // Level 3 is just above the two door halves.
        hang(house, g, town, trade, 3);
    }

    /** A kiosk shop also gets a lottery sign, and a kiosk sign unless one hangs nearby. */
    static void kiosk(V6Haus.House house, V6Bauten g, Town town) {
        int wx = g.worldX(house.doorA, house.d0);
        int wz = g.worldZ(house.doorA, house.d0);
        // The lottery sign is tried first. A kiosk sign is tried only when a lottery sign hangs
        // nearby or the draw fails.
        if (!town.near("lotto", wx, wz) && g.rnd(2, 41L) == 0) {
            hang(house, g, town, "lotto", 2);
        } else if (!town.near("kiosk", wx, wz) && g.rnd(3, 42L) == 0) {
            hang(house, g, town, "kiosk", 3);
        }
    }

    private static void hang(V6Haus.House house, V6Bauten g, Town town, String kind, int y) {
        // Lottery signs hang one column right of the door, but never past the last inner column.
        int a = kind.equals("lotto") ? Math.min(house.a1 - 1, house.doorA + 1) : house.doorA;
        int d = house.d0 - 1;
        // The sign goes on the row in front of the front wall; an outside spot already claimed or
        // filled leaves the house without this sign.
        if (g.outsideTaken(a, d, y) || g.get(a, y, d) != null) return;
        BlockState sign = V6Bauten.b("minecraft:oak_wall_sign", "facing", g.dir(0));
        g.outside(List.of(new V6Bauten.Out(a, d, y, sign)));
        town.add(new Sign(kind, g.worldX(a, d), y, g.worldZ(a, d)));
    }
}
