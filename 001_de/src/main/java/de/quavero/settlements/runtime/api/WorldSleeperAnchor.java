/*
 * Placement for a sleeper mob: a block position with fractional offsets, orientation, spawn pool,
 * room and group membership, tier range, spawn conditions and activation settings. The optional
 * settings are boxed so that null means use the default; the compact constructor fills those
 * defaults, so after construction activationRadius, activationDelayTicks, spawnProbability and
 * sleeperType are never null and pose is never blank. The shorter constructor omits the sleeper
 * type and yields an indoor sleeper.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.SleeperType;

public record WorldSleeperAnchor(String anchorId, WorldPoint blockPosition,
        double offsetX, double offsetY, double offsetZ, double bodyYaw, double headYaw,
        double pitch, String entityType, String mobPool, String roomId, String groupId,
        boolean mandatory, double weight, int minimumTier, int maximumTier,
        boolean exteriorAllowed, boolean roofAllowed, String pose,
        Double activationRadius, Integer activationDelayTicks, Double spawnProbability,
        SleeperType sleeperType) {
    public WorldSleeperAnchor {
        // A blank pose such as " " is handled like null and becomes "standing".
        pose = (pose == null || pose.isBlank()) ? "standing" : pose;
        // Defaults: radius 8.0, no delay, spawn probability 1.0, so a sleeper with no overrides
        // always spawns once activated.
        activationRadius = activationRadius == null ? 8.0D : activationRadius;
        activationDelayTicks = activationDelayTicks == null ? 0 : activationDelayTicks;
        spawnProbability = spawnProbability == null ? 1.0D : spawnProbability;
        sleeperType = sleeperType == null ? SleeperType.INDOOR_SLEEPER : sleeperType;
    }

    /** Constructor without a sleeper type; defaults to an indoor sleeper. */
    public WorldSleeperAnchor(String anchorId, WorldPoint blockPosition, double offsetX,
            double offsetY, double offsetZ, double bodyYaw, double headYaw, double pitch,
            String entityType, String mobPool, String roomId, String groupId,
            boolean mandatory, double weight, int minimumTier, int maximumTier,
            boolean exteriorAllowed, boolean roofAllowed, String pose,
            Double activationRadius, Integer activationDelayTicks,
            Double spawnProbability) {
        // Passing INDOOR_SLEEPER explicitly gives the same result as passing null to the canonical
        // constructor.
        this(anchorId, blockPosition, offsetX, offsetY, offsetZ, bodyYaw, headYaw, pitch,
                entityType, mobPool, roomId, groupId, mandatory, weight, minimumTier,
                maximumTier, exteriorAllowed, roofAllowed, pose, activationRadius,
                activationDelayTicks, spawnProbability, SleeperType.INDOOR_SLEEPER);
    }
}
