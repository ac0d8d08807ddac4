/*
 * Names one material form that a palette key must provide, with the direction a stair form ascends
 * toward when there is one, and hashes key, form and direction into a root. MaterialForm checks
 * the form name, and its plain and stair factories decide whether a direction is present.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/**
 * One material form a viewpoint needs from a palette key: the form's name and, for stairs, the
 * horizontal direction the stair ascends toward. Every candidate of the key must support it.
 */
public record ViewpointBlockStateProbeRequirement(ViewpointBlockStatePalette.Key paletteKey, MaterialForm materialForm) {
    public ViewpointBlockStateProbeRequirement {
        Objects.requireNonNull(paletteKey, "paletteKey");
        Objects.requireNonNull(materialForm, "materialForm");
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:viewpoint-block-state-requirement:v1")
                .put(paletteKey.id())
                .put(materialForm.form())
                .put(materialForm.ascendingDirection().map(Enum::name).orElse("NONE"))
                .finish();
    }

    /** Horizontal directions a stair may ascend toward; names match the block "facing" values. */
    public enum HorizontalDirection {
        /**
         * rootSha256 hashes these constants by name, so renaming one changes every root that uses
         * it.
         */
        NORTH,
        EAST,
        SOUTH,
        WEST
    }

    /** A named material form, with the ascending direction for stair forms. */
    public record MaterialForm(String form, Optional<HorizontalDirection> ascendingDirection) {
        public MaterialForm {
            Objects.requireNonNull(form, "form");
            Objects.requireNonNull(ascendingDirection, "ascendingDirection");
            // Same character rule as palette keys; an empty form fails.
            if (!form.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_FORM:" + form);
            }
        }

        public static MaterialForm plain(String form) {
            return new MaterialForm(form, Optional.empty());
        }

        public static MaterialForm stair(String form, HorizontalDirection ascending) {
            // Rejects a null direction, so a form built with stair always carries one.
            return new MaterialForm(form, Optional.of(Objects.requireNonNull(ascending, "ascending")));
        }
    }
}
