/*
 * Holds the pinned version numbers, identifiers and settings hash for the v9 city world generator,
 * and answers yes/no compatibility questions against them. Every predicate tests exact equality
 * with these constants. isCurrentWorldFinal is the shared base of the world-final identity check
 * and the blueprint check. Blueprint support also accepts whatever the v3 rules accept.
 */
package de.quavero.settlements.runtime.worldgen.v9;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;

public final class CityWorldV9Versions {
    public static final int GENERATOR_VERSION = 9;
    public static final int PLANNING_SNAPSHOT_VERSION = 2;
    public static final int RULE_REVISION = 3;
    public static final int WORLD_FINAL_SCHEMA_VERSION = 2;
    public static final int TERRAIN_INDEX_VERSION = 1;
    public static final int SITE_CERTIFICATE_VERSION = 1;
    public static final int ENVELOPE_CERTIFICATE_VERSION = 1;
    public static final int TEMPLATE_VERSION = 1;
    public static final int GATEWAY_VERSION = 1;
    public static final int ROAD_VERSION = 1;
    public static final int VALIDATOR_VERSION = 1;
    public static final String GENERATOR_ID = "b7_settlements:city_world_v9_noise_v1";
    public static final String PLANNER_ID = "b7_settlements:city_world_v9_hierarchical_v1";
    public static final String PLANNING_SNAPSHOT_ID = "b7_settlements:city_world_v9_planning_snapshot_v2";
    public static final String WORLD_FINAL_ID = "b7_settlements:city_world_v9_world_final_v1";
    /**
     * Built once during class initialisation from the production settings. The int and String
     * constants that canonicalContract reads from this class are compile-time constants, so they
     * are inlined and do not depend on this class having finished initialising.
     */
    public static final String SETTINGS_CONTRACT =
            V9PlanningSettings.production().canonicalContract();
    /**
     * Fixed hex digest used by the planning-identity and world-final checks. Nothing here
     * recomputes it, so editing the contract text changes settingsHash() output but not this
     * literal.
     */
    public static final String SETTINGS_HASH =
            "a8f0e971c02a7ee34093196e47e28e1bc5565e625080df03ecc2b77607b60a51";

    public static boolean isCurrentPlanningVersion(int version) {
        return version == GENERATOR_VERSION;
    }

    /**
     * All five values must match. Strings are compared by calling equals on the constant, so a
     * null argument yields false rather than throwing.
     */
    public static boolean isCurrentPlanningIdentity(
            int generatorVersion,
            String generatorId,
            String plannerId,
            int ruleRevision,
            String settingsHash) {
        return generatorVersion == GENERATOR_VERSION
                && GENERATOR_ID.equals(generatorId)
                && PLANNER_ID.equals(plannerId)
                && ruleRevision == RULE_REVISION
                && SETTINGS_HASH.equals(settingsHash);
    }

    /**
     * The three schema versions are checked as one unit; for example, generator 9 with planning
     * snapshot 1 is rejected.
     */
    public static boolean isSupportedVersionVector(
            int generatorVersion,
            int planningSnapshotVersion,
            int worldFinalSchemaVersion) {
        return generatorVersion == GENERATOR_VERSION
                && planningSnapshotVersion == PLANNING_SNAPSHOT_VERSION
                && worldFinalSchemaVersion == WORLD_FINAL_SCHEMA_VERSION;
    }

    /**
     * Versions 3 through 8 are decodable but not current. Together with isCurrentPlanningVersion,
     * isKnownDecodeVersion accepts 3 to 9 and rejects values such as 2 or 10.
     */
    public static boolean isFrozenDecodeOnlyVersion(int version) {
        return version == 3
                || version == 4
                || version == 5
                || version == 6
                || version == 7
                || version == 8;
    }

    public static boolean isKnownDecodeVersion(int version) {
        return isCurrentPlanningVersion(version) || isFrozenDecodeOnlyVersion(version);
    }

    public static boolean isCurrentWorldFinal(String worldFinalId, String settingsHash) {
        return WORLD_FINAL_ID.equals(worldFinalId) && SETTINGS_HASH.equals(settingsHash);
    }

    public static boolean isCurrentWorldFinalIdentity(
            String worldFinalId,
            int worldFinalSchemaVersion,
            int ruleRevision,
            String settingsHash) {
        return isCurrentWorldFinal(worldFinalId, settingsHash)
                && worldFinalSchemaVersion == WORLD_FINAL_SCHEMA_VERSION
                && ruleRevision == RULE_REVISION;
    }

    /**
     * A v9 world-final id with the current hash passes directly. Anything else falls back to the
     * v3 rules.
     */
    public static boolean isSupportedBlueprint(String id, String settingsHash) {
        return isCurrentWorldFinal(id, settingsHash)
                || CityWorldV3Versions.isSupportedBlueprint(id, settingsHash);
    }

    private CityWorldV9Versions() {
    }
}
