/*
 * Holds the transform names and the native tile action that both execution plans share. Nothing is
 * instantiated here. NativeTileAction validates its fields and can write itself into a
 * TerraceRoots builder, so a chunk's root covers every tile it places.
 */
package com.ixnovik.cities.city.terrace.execution;

import java.util.Objects;

/** Shared vocabulary of the terraced execution plans: Minecraft's own transforms and native tile actions. */
public final class TerracedCityExecutionPlan {
    private TerracedCityExecutionPlan() {
    }

    /** Minecraft's structure mirrors, by the same names. */
    public enum MinecraftMirror {
        NONE,
        LEFT_RIGHT,
        FRONT_BACK
    }

    /** Minecraft's structure rotations, by the same names. */
    public enum MinecraftRotation {
        NONE,
        CLOCKWISE_90,
        CLOCKWISE_180,
        COUNTERCLOCKWISE_90
    }

    /**
     * Places one source tile of a native multibuilding on a pad. Floor k of the tile starts at
     * nativeBaseY + 6k in Lost Cities' grid and is written nativePartOffsetDeltaY blocks from there.
     */
    public record NativeTileAction(
            String padId,
            String nativeBuildingId,
            String multibuildingId,
            int sourceTileX,
            int sourceTileZ,
            TerracedNativeTilePlan.Rotation transform,
            int nativeBaseY,
            int nativePartOffsetDeltaY) {
        public NativeTileAction {
            Objects.requireNonNull(padId, "native pad");
            Objects.requireNonNull(nativeBuildingId, "native building");
            Objects.requireNonNull(multibuildingId, "native multibuilding");
            Objects.requireNonNull(transform, "native tile transform");
            // Only the source tile coordinates are range-checked; nativeBaseY and the offset delta
            // may be negative.
            if (sourceTileX < 0 || sourceTileZ < 0) {
                throw new IllegalArgumentException("Native source tile is negative");
            }
        }

        /**
         * Fields are hashed in declaration order, and the transform is hashed by its enum name.
         * Reordering these calls or renaming a Rotation constant changes every chunk root built
         * from them.
         */
        void hash(TerraceRoots roots) {
            roots.text(padId).text(nativeBuildingId).text(multibuildingId).number(sourceTileX).number(sourceTileZ)
                    .text(transform.name()).number(nativeBaseY).number(nativePartOffsetDeltaY);
        }
    }
}
