// Stand-in for com.ixnovik.survival.xp.B7Regeln (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.xp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The world rules offered when a world is created, with their defaults and choices, and the
 * pages of the settings screen (lists of rule keys).
 */
public final class B7Regeln {
    /** How a rule's value reads: days, a count, minutes, or a named step. */
    public enum Art { TAGE, ANZAHL, MINUTEN, BENANNT }

    /**
     * A rule: key, default for a normal and for a hard world, the values to choose from, how the
     * value reads, and whether the rule is shown in the settings screen.
     */
    public record Regel(String key, int standard, int schwer, List<Integer> werte, Art art, boolean sichtbar) {
        public Regel {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(art, "art");
            werte = List.copyOf(werte);
        }
    }

    public static final List<Regel> ALLE;
    public static final List<List<String>> SEITEN;
    private static final Map<String, Regel> NACH_KEY = new LinkedHashMap<>();

    static {
        List<Regel> alle = List.of(
                new Regel("dayMinutes", 60, 60, List.of(20, 30, 45, 60, 90, 120), Art.MINUTEN, true),
                new Regel("bloodmoonDays", 7, 5, List.of(3, 5, 7, 10, 14), Art.TAGE, true),
                new Regel("zombieMultiplier", 1, 2, List.of(1, 2, 3, 4), Art.ANZAHL, true),
                new Regel("difficultyStep", 1, 2, List.of(0, 1, 2, 3), Art.BENANNT, true),
                new Regel("lootResetDays", 7, 10, List.of(3, 5, 7, 10, 14, 0), Art.TAGE, true),
                new Regel("xpPercent", 100, 75, List.of(50, 75, 100, 150, 200), Art.ANZAHL, true));
        for (Regel regel : alle) NACH_KEY.put(regel.key(), regel);
        ALLE = alle;
        SEITEN = List.of(
                List.of("dayMinutes", "bloodmoonDays"),
                List.of("zombieMultiplier", "difficultyStep"),
                List.of("lootResetDays", "xpPercent"));
    }

    private B7Regeln() {}

    /** The rule with this key, or null. */
    public static Regel regel(String key) {
        return NACH_KEY.get(key);
    }
}
