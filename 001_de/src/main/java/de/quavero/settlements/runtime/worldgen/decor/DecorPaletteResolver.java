/*
 * Picks the concrete block id a decor entry should place, given an Availability that reports
 * loaded mods and existing blocks. resolveBlock checks the entry's optional mod first, then the
 * primary block, and otherwise falls back through fallbackOrDisabled. The result is a Resolution
 * whose status and block id must agree.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import java.util.Objects;
import java.util.Optional;

/** Resolves the block a decor entry places, using the fallback or disabling the entry when its mod or block is missing. */
public final class DecorPaletteResolver {
    private DecorPaletteResolver() {
    }

    /**
     * Order matters: a missing optional mod short-circuits before the primary block is checked, so
     * the status is DISABLED_MISSING_OPTIONAL_MOD even if the block exists. For example, a missing
     * mod with USE_FALLBACK and an available fallback gives FALLBACK; a loaded mod whose primary
     * block is absent also gives FALLBACK; no optional mod and no block gives
     * DISABLED_MISSING_BLOCK.
     */
    public static Resolution resolveBlock(DecorPalette.Entry entry, Availability availability) {
        Objects.requireNonNull(entry, "decor entry");
        Objects.requireNonNull(availability, "decor availability");
        if (entry.optionalMod().isPresent()) {
            DecorPalette.OptionalMod optionalMod = entry.optionalMod().orElseThrow();
            if (!availability.isModLoaded(optionalMod.modId())) {
                return fallbackOrDisabled(optionalMod, availability, Status.DISABLED_MISSING_OPTIONAL_MOD);
            }
        }
        if (availability.isBlockAvailable(entry.blockId())) {
            return new Resolution(Status.PRIMARY, Optional.of(entry.blockId()));
        }
        if (entry.optionalMod().isPresent()) {
            return fallbackOrDisabled(entry.optionalMod().orElseThrow(), availability,
                    Status.DISABLED_MISSING_BLOCK);
        }
        return new Resolution(Status.DISABLED_MISSING_BLOCK, Optional.empty());
    }

    /**
     * The caller passes in the disabled status so it decides which reason gets reported.
     * orElseThrow is covered by OptionalMod's rule that USE_FALLBACK always carries a fallback id.
     */
    private static Resolution fallbackOrDisabled(
            DecorPalette.OptionalMod optionalMod, Availability availability, Status fallbackUnavailable) {
        if (optionalMod.missingBehavior() == DecorPalette.MissingOptionalModBehavior.USE_FALLBACK) {
            String fallback = optionalMod.fallbackBlockId().orElseThrow();
            if (availability.isBlockAvailable(fallback)) {
                return new Resolution(Status.FALLBACK, Optional.of(fallback));
            }
        }
        return new Resolution(fallbackUnavailable, Optional.empty());
    }

    /** Reports which mods are loaded and which blocks exist. */
    public interface Availability {
        boolean isModLoaded(String normalizedModId);

        boolean isBlockAvailable(String normalizedBlockId);
    }

    public enum Status {
        PRIMARY,
        FALLBACK,
        DISABLED_MISSING_OPTIONAL_MOD,
        DISABLED_MISSING_BLOCK
    }

    /**
     * The constructor requires that PRIMARY and FALLBACK carry a block id and that the disabled
     * statuses do not, so resolved() is true exactly when the status is PRIMARY or FALLBACK.
     */
    public record Resolution(Status status, Optional<String> blockId) {
        public Resolution {
            Objects.requireNonNull(status, "decor resolution status");
            blockId = blockId == null ? Optional.empty() : blockId;
            boolean selected = status == Status.PRIMARY || status == Status.FALLBACK;
            if (selected != blockId.isPresent()) {
                throw new IllegalArgumentException("resolved decor status and block id disagree");
            }
        }

        public boolean resolved() {
            return blockId.isPresent();
        }
    }
}
