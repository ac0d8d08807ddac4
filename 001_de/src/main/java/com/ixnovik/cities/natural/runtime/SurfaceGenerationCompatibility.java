/*
 * Describes whether city chunks keep the world's own surface or write their own, and projects
 * surface blocks onto named classes that can be rendered as deterministic text.
 */
package com.ixnovik.cities.natural.runtime;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

/**
 * How city chunks treat the generated surface: either the native surface is retained and city
 * blocks go on top of it, or the city replaces it with its own authored surface.
 */
public final class SurfaceGenerationCompatibility {
    private SurfaceGenerationCompatibility() {
    }

    public enum SurfaceMode {
        /** The world's own surface stays; city blocks are written above it. */
        RETAINED_NATIVE_SURFACE,
        /** The city writes its own authored surface in place of the native one. */
        AUTHORED_CITY_SURFACE
    }

    /**
     * Surface blocks grouped into classes (for example "soil", "sand", "snow"), so a surface may
     * change its exact blocks without changing the materialization root as long as its classes
     * stay.
     */
    public record ClassProjection(SurfaceMode mode, Map<ResourceLocation, String> classByBlock) {
        public ClassProjection {
            Objects.requireNonNull(mode, "mode");
            // Copied into a TreeMap so iteration and canonicalText follow block order whatever the
            // caller's map order; a null map or a null block key throws here.
            classByBlock = Collections.unmodifiableMap(new TreeMap<>(classByBlock));
        }

        public Optional<String> classOf(ResourceLocation block) {
            // A block without a class gives an empty Optional.
            return Optional.ofNullable(classByBlock.get(block));
        }

        /** A canonical text of the projection, one "block=class" line each, in block order. */
        public String canonicalText() {
            StringBuilder text = new StringBuilder("mode=").append(mode.name()).append('\n');
            // E.g. mode RETAINED_NATIVE_SURFACE with minecraft:sand mapped to sand gives the line
            // mode=RETAINED_NATIVE_SURFACE, then minecraft:sand=sand, each ending in a newline.
            classByBlock.forEach((block, surfaceClass) -> text.append(block).append('=').append(surfaceClass).append('\n'));
            return text.toString();
        }
    }
}
