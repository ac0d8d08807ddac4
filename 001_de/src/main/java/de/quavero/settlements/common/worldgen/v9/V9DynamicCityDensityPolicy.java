/*
 * Holds one fixed production parameter set and derives a policy root by hashing a labelled text.
 * The text is a header line, then the version line, then the canonical parameter lines, joined by
 * newlines. Changing any parameter, the version or the text layout changes the root.
 */
package de.quavero.settlements.common.worldgen.v9;

import de.quavero.settlements.common.crypto.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * The installed city-density policy of the v9 planner: how many cities to aim for per million
 * usable blocks, how far a seed may be jittered and how many rings a search may expand. The
 * policy root is the SHA-256 of its canonical text, which planning contracts pin.
 */
public final class V9DynamicCityDensityPolicy {
    public static final int POLICY_VERSION = 1;
    private static final Parameters PRODUCTION = new Parameters(6, 24, 8);

    private V9DynamicCityDensityPolicy() {}

    public record Parameters(int targetCitiesPerAreaUnit, int seedJitterRadius, int maximumExpansionRings) {
        public Parameters {
            // A jitter radius of 0 is allowed, but the policy needs at least one target city and
            // at least one expansion ring.
            if (targetCitiesPerAreaUnit < 1 || seedJitterRadius < 0 || maximumExpansionRings < 1) {
                throw new IllegalArgumentException("invalid dynamic city-density parameters");
            }
        }

        /**
         * Produces three key=value lines with no trailing newline; with the production values the
         * text begins "target_cities_per_million_usable_blocks=6".
         */
        String canonical() {
            return "target_cities_per_million_usable_blocks=" + targetCitiesPerAreaUnit
                    + "\nseed_jitter_radius=" + seedJitterRadius
                    + "\nmaximum_expansion_rings=" + maximumExpansionRings;
        }
    }

    public static Parameters productionParameters() {
        return PRODUCTION;
    }

    public static String productionPolicyRoot() {
        return Hashing.sha256(("dtc-v9-dynamic-city-density\nversion=" + POLICY_VERSION + "\n"
                + PRODUCTION.canonical()).getBytes(StandardCharsets.UTF_8));
    }
}
