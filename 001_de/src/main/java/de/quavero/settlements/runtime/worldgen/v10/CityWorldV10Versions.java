/*
 * Fixes the identity of the V10 city-world generator and compares a stored identity against it
 * field by field.
 */
package de.quavero.settlements.runtime.worldgen.v10;

import de.quavero.settlements.common.crypto.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * Version constants and the identity check of the V10 city-world generator. The semantic root is
 * the SHA-256 of the canonical V10 contract, so changing any constant of the contract changes it.
 */
public final class CityWorldV10Versions {
    public static final int GENERATOR_VERSION = 10;
    public static final String GENERATOR_ID = "b7_settlements:city_world_v10_noise_v1";
    public static final String PRESET_ID = "dtc:dtc_city_normal";
    /**
     * These constants, with the policy's radius and margins, make up the contract text; its
     * concatenation runs left to right from a String, so GENERATOR_VERSION and each '\n' append as
     * text.
     */
    public static final int PILOT_POLICY_VERSION = 1;

    /** Canonical contract text; every line is part of the semantic root. */
    public static final String SEMANTIC_CONTRACT = "DTC-V10-CITY-WORLD-SEMANTICS-V1\n"
            + GENERATOR_ID + '\n'
            + GENERATOR_VERSION + '\n'
            + PRESET_ID + '\n'
            + "pilot_policy_version=" + PILOT_POLICY_VERSION + '\n'
            + "pilot_radius_blocks=" + V10PilotRegionPolicy.PILOT_RADIUS_BLOCKS + '\n'
            + "feature_margin_chunks=" + V10PilotRegionPolicy.FEATURE_MARGIN_CHUNKS + '\n'
            + "effect_margin_chunks=" + V10PilotRegionPolicy.EFFECT_MARGIN_CHUNKS + '\n';
    /**
     * The V10PilotRegionPolicy values are compile-time constants copied into the contract, so this
     * initialisation does not wait on that class; changing any of them changes this root and makes
     * isCurrentGeneratorIdentity reject previously recorded roots.
     */
    public static final String SEMANTIC_ROOT =
            Hashing.sha256(SEMANTIC_CONTRACT.getBytes(StandardCharsets.UTF_8));

    private CityWorldV10Versions() {
    }

    /**
     * All four fields must match exactly. A null id, preset or root gives false, because equals is
     * called on the constant.
     */
    public static boolean isCurrentGeneratorIdentity(
            int generatorVersion,
            String generatorId,
            String presetId,
            String semanticRoot) {
        return generatorVersion == GENERATOR_VERSION
                && GENERATOR_ID.equals(generatorId)
                && PRESET_ID.equals(presetId)
                && SEMANTIC_ROOT.equals(semanticRoot);
    }
}
