/*
 * Stateless helpers that decide whether a trader-labelled entity is climbing and map its limb
 * phase to arm and leg pitch for the climb pose.
 */
package de.quavero.settlements.runtime.client.egress;

/** Pure predicates and pose values for a climbing trader. */
public final class TraderClimbPose {
    public static final String TRADER_NAME_KEY = "entity.b7_settlements.trader";
    private static final double MIN_UPWARD_STEP = 0.0001D;
    private static final double MAX_UPWARD_STEP = 0.5D;
    private TraderClimbPose() {}

    public static boolean isTrader(boolean traderLabel, String translationKey) {
        return traderLabel && TRADER_NAME_KEY.equals(translationKey);
    }

    public static boolean isClimbing(boolean trader, String translationKey,
                                     boolean horizontalCollision, double verticalStep) {
        // Climbing also needs a horizontal collision and a finite upward step above 0.0001 and at
        // most 0.5; a zero, falling, NaN or larger step gives false.
        return isTrader(trader, translationKey) && horizontalCollision
                && Double.isFinite(verticalStep)
                && verticalStep > MIN_UPWARD_STEP && verticalStep <= MAX_UPWARD_STEP;
    }

    public static float swing(float limbPhase) {
        // A non-finite phase gives 0, which leaves the pitches at their base values -1.05 and
        // 0.10.
        return Float.isFinite(limbPhase) ? (float) Math.sin(limbPhase * 0.65D) : 0.0F;
    }

    public static float armPitch(float swing) { return -1.05F + 0.10F * swing; }
    public static float legPitch(float swing) { return 0.10F + 0.32F * swing; }
}
