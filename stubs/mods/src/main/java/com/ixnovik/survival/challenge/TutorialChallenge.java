// Stand-in for com.ixnovik.survival.challenge.TutorialChallenge (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.challenge;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** A tutorial challenge: reach {@code target} of the trigger on {@code triggerItemId} for XP. */
public record TutorialChallenge(String id, ChallengeTrigger trigger, Identifier iconItemId, Identifier triggerItemId,
                                int target, int xpReward, String titleTranslationKey,
                                String descriptionTranslationKey, String hintTranslationKey,
                                String objectiveTranslationKey) {
    public TutorialChallenge {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(trigger, "trigger");
        Objects.requireNonNull(triggerItemId, "triggerItemId");
        if (target < 1 || xpReward < 0) throw new IllegalArgumentException("Invalid challenge " + id);
    }

    static TutorialChallenge of(String id, ChallengeTrigger trigger, String icon, String item, int target, int xp) {
        String base = "b7_survival.challenge." + id;
        return new TutorialChallenge(id, trigger, parse(icon), parse(item), target, xp, base + ".title",
                base + ".description", base + ".hint", base + ".objective");
    }

    private static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return Identifier.fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
    }
}
