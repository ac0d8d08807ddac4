/*
 * Holds the types of a terraced capital's spawn. The private constructor means the class only
 * groups LandingPlane and Spawn. Spawn's compact constructor rejects an incomplete spawn when it
 * is created.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/** The S8 spawn of a terraced capital: where a fresh world's players land and how far they spread. */
public final class DtcTerracedS8SpawnPlan {
    private DtcTerracedS8SpawnPlan() {
    }

    /** Plane a landing position lies on: the street level of a terrace, or a roof/bridge deck above it. */
    public enum LandingPlane {
        TERRACE_STREET,
        PUBLIC_PLAZA,
        ELEVATED_DECK
    }

    /**
     * One exact spawn: block position, yaw, the landing plane, the public exit it belongs to and the
     * geometry roots that certified it, and the respawn radius handed to the game rule.
     */
    public record Spawn(
            BlockPos position,
            float yaw,
            LandingPlane landingPlane,
            String publicExitId,
            String cityId,
            String publicExitGeometryRootSha256,
            String landingGeometryRootSha256,
            int respawnRadiusBlocks) {
        /**
         * Every reference must be non-null and both ids non-blank. Yaw must be finite, so NaN and
         * infinities fail. The radius may be zero but not negative. The two geometry roots are
         * only null-checked.
         */
        public Spawn {
            Objects.requireNonNull(position, "terraced spawn position");
            Objects.requireNonNull(landingPlane, "terraced landing plane");
            Objects.requireNonNull(publicExitId, "terraced public exit");
            Objects.requireNonNull(cityId, "terraced city");
            Objects.requireNonNull(publicExitGeometryRootSha256, "public exit geometry root");
            Objects.requireNonNull(landingGeometryRootSha256, "landing geometry root");
            if (publicExitId.isBlank() || cityId.isBlank()) {
                throw new IllegalArgumentException("Terraced spawn needs its public exit and city ids");
            }
            if (!Float.isFinite(yaw)) {
                throw new IllegalArgumentException("Terraced spawn yaw is not finite");
            }
            if (respawnRadiusBlocks < 0) {
                throw new IllegalArgumentException("Terraced respawn radius is negative");
            }
        }
    }
}
