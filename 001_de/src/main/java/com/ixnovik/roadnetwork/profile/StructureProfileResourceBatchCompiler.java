/*
 * Turns a list of captured JSON resources into either an accepted snapshot or a single rejection.
 * Each resource is parsed and checked for an enabled flag, then read field by field through
 * ProfileJson into a StructureConnectionProfile, whose constructor does the structural checks. The
 * first fault of any kind returns at once with its resource id in the detail, so an accepted
 * result means every enabled file was valid and every structure id was unique. The receipt counts
 * the resources seen, the profiles kept and the files skipped.
 */
package com.ixnovik.roadnetwork.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ixnovik.roadnetwork.profile.runtime.BoundedJsonResourceCapture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Compiles captured profile files into a snapshot. A file is one profile object:
 * <pre>
 * { "structure": "ns:id", "role": "SETTLEMENT",
 *   "footprint": {"width": 48, "height": 20, "depth": 48},
 *   "entries": [{"x": 24, "y": 0, "z": 0, "orientation": "NORTH", "width": 5}],
 *   "vehicle": {"access": "DRIVABLE", "clearance_width": 5, "clearance_height": 5},
 *   "cluster_members": 1,
 *   "terrain": {"safe_local_corridor": true, "connection_distance": 512, "slope_per_mille": 120},
 *   "road_class": "MAIN" }
 * </pre>
 * {@code cluster_members} defaults to 1 and {@code road_class} is optional; a file with
 * {@code "enabled": false} is skipped. Any other fault rejects the whole batch.
 */
public final class StructureProfileResourceBatchCompiler {
    public StructureProfileResourceBatchResult compile(List<BoundedJsonResourceCapture.Resource> resources,
                                                       StructureProfileResourceBatchLimits limits) {
        Objects.requireNonNull(resources, "resources");
        Objects.requireNonNull(limits, "limits");
        // The count limit is checked before any parsing, so an oversized batch is rejected without
        // parsing any file.
        if (resources.size() > limits.maxResources()) {
            return StructureProfileResourceBatchResult.rejected(
                    StructureProfileResourceBatchResult.Failure.TOO_MANY_RESOURCES,
                    resources.size() + " > " + limits.maxResources());
        }
        List<StructureConnectionProfile> profiles = new ArrayList<>();
        Set<ResourceId> structures = new HashSet<>();
        int skipped = 0;
        for (BoundedJsonResourceCapture.Resource resource : resources) {
            JsonObject json;
            try {
                JsonElement parsed = JsonParser.parseString(resource.text());
                // Valid JSON that is not an object, such as an array or a bare number, is also
                // reported as malformed.
                if (!parsed.isJsonObject()) {
                    return StructureProfileResourceBatchResult.rejected(
                            StructureProfileResourceBatchResult.Failure.MALFORMED_JSON, resource.id() + ": not an object");
                }
                json = parsed.getAsJsonObject();
            } catch (JsonParseException | IllegalStateException malformed) {
                return StructureProfileResourceBatchResult.rejected(
                        StructureProfileResourceBatchResult.Failure.MALFORMED_JSON, resource.id() + ": " + malformed.getMessage());
            }
            StructureConnectionProfile profile;
            try {
                // The enabled flag is read first, so a disabled file is skipped even when its
                // other fields are missing or wrong; an enabled value that is not a boolean
                // rejects the batch.
                if (!ProfileJson.bool(json, "enabled", true)) {
                    skipped++;
                    continue;
                }
                profile = profile(json, limits);
            } catch (RuntimeException invalid) {
                return StructureProfileResourceBatchResult.rejected(
                        StructureProfileResourceBatchResult.Failure.INVALID_PROFILE, resource.id() + ": " + invalid.getMessage());
            }
            // Ids are compared only against profiles already kept; a skipped file never adds its
            // id, so a disabled copy does not clash with an enabled one.
            if (!structures.add(profile.structureId())) {
                return StructureProfileResourceBatchResult.rejected(
                        StructureProfileResourceBatchResult.Failure.DUPLICATE_STRUCTURE,
                        resource.id() + ": " + profile.structureId());
            }
            profiles.add(profile);
        }
        // With three files of which one is disabled, the receipt reads 3 resources, 2 profiles and
        // 1 skipped.
        VerifiedStructureProfileSnapshot.Receipt receipt = new VerifiedStructureProfileSnapshot.Receipt(
                resources.size(), profiles.size(), skipped);
        return StructureProfileResourceBatchResult.accepted(new VerifiedStructureProfileSnapshot(profiles, receipt));
    }

    static StructureConnectionProfile profile(JsonObject json, StructureProfileResourceBatchLimits limits) {
        // The terrain object is fetched before the constructor arguments are read, so a missing
        // terrain object is reported ahead of any other missing field.
        JsonObject terrain = ProfileJson.object(json, "terrain");
        return new StructureConnectionProfile(
                ResourceId.of(ProfileJson.string(json, "structure")),
                ProfileJson.enumValue(json, "role", StructureRole.class),
                ProfileJson.footprint(json),
                ProfileJson.entries(json, limits.maxEntriesPerResource()),
                ProfileJson.vehicle(json),
                ProfileJson.integer(json, "cluster_members", 1),
                new StructureConnectionProfile.Terrain(
                        ProfileJson.bool(terrain, "safe_local_corridor", false),
                        ProfileJson.integer(terrain, "connection_distance"),
                        ProfileJson.integer(terrain, "slope_per_mille")),
                ProfileJson.roadClass(json));
    }
}
