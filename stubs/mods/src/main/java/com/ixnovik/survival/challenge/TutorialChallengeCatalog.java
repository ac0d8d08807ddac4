// Stand-in for com.ixnovik.survival.challenge.TutorialChallengeCatalog (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.challenge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The tutorial challenges, and the order they are shown in. */
public final class TutorialChallengeCatalog {
    private static List<TutorialChallenge> catalog;
    private static List<TutorialChallenge> ordered;

    private TutorialChallengeCatalog() {}

    /** The built-in challenges. */
    public static List<TutorialChallenge> createCatalog() {
        return List.of(
                TutorialChallenge.of("gather_stone", ChallengeTrigger.COLLECTED_ITEM, "minecraft:cobblestone",
                        "minecraft:cobblestone", 8, 25),
                TutorialChallenge.of("gather_logs", ChallengeTrigger.COLLECTED_ITEM, "minecraft:oak_log",
                        "minecraft:oak_log", 4, 25),
                TutorialChallenge.of("craft_stone_axe", ChallengeTrigger.CRAFTED_ITEM, "minecraft:stone_axe",
                        "minecraft:stone_axe", 1, 50),
                TutorialChallenge.of("craft_crafting_table", ChallengeTrigger.CRAFTED_ITEM, "minecraft:crafting_table",
                        "minecraft:crafting_table", 1, 25),
                TutorialChallenge.of("meet_trader", ChallengeTrigger.TRADER_CONTACT, "minecraft:emerald",
                        "b7_survival:starter_trader", 1, 100),
                TutorialChallenge.of("first_kill", ChallengeTrigger.KILLED_ENTITY, "minecraft:rotten_flesh",
                        "minecraft:zombie", 1, 50));
    }

    /** The order of the catalog as shown: by XP reward, then id. */
    public static List<TutorialChallenge> presentationOrder() {
        List<TutorialChallenge> order = new ArrayList<>(catalog());
        order.sort(Comparator.comparingInt(TutorialChallenge::xpReward).thenComparing(TutorialChallenge::id));
        return List.copyOf(order);
    }

    public static synchronized List<TutorialChallenge> catalog() {
        if (catalog == null) catalog = List.copyOf(createCatalog());
        return catalog;
    }

    /** The challenges in presentation order. */
    public static synchronized List<TutorialChallenge> displayOrdered() {
        if (ordered == null) ordered = presentationOrder();
        return ordered;
    }

    public static TutorialChallenge byId(String id) {
        for (TutorialChallenge challenge : catalog()) if (challenge.id().equals(id)) return challenge;
        return null;
    }
}
