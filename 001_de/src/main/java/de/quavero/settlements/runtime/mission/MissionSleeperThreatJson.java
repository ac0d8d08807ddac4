/*
 * Turns a JSON array into unmodifiable MissionSleeperThreatPlan records. It fails with an
 * exception at the first deviation rather than skipping bad entries. UUIDs must be in canonical
 * lowercase text, and integers must be unsigned decimal literals without leading zeros.
 * Consistency between plan, activity and selections is checked by the record constructors as each
 * plan is built. This reader adds only the rule that no mission id appears twice in the array.
 */
package de.quavero.settlements.runtime.mission;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.MissionSleeperProfile;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Strict JSON reader for mission sleeper threat plans; unknown or missing fields are rejected. */
public final class MissionSleeperThreatJson {
    private MissionSleeperThreatJson() {}

    /**
     * One bad plan aborts the whole parse, so callers get either every plan or an exception.
     */
    public static List<MissionSleeperThreatPlan> readPlans(JsonElement source) {
        if (source == null || !source.isJsonArray()) {
            throw new IllegalArgumentException("Expected threat-plan array");
        }
        List<MissionSleeperThreatPlan> result = new ArrayList<>();
        Set<UUID> missionIds = new HashSet<>();
        for (JsonElement rawPlan : source.getAsJsonArray()) {
            JsonObject plan = object(rawPlan, Set.of(
                    "schema_version", "policy_version", "mission_id", "poi_id",
                    "owner_id", "dimension", "mission_revision", "source",
                    "activity", "selections"));
            // valueOf throws on an unknown source name. The source decides whether the activity
            // key must hold an object or JSON null.
            MissionSleeperThreatPlan.Source trust = MissionSleeperThreatPlan.Source.valueOf(
                    string(plan, "source"));
            CharacterProgressionApi.ActivitySnapshot activity = null;
            // object() has already required the activity key. For untrusted plans its value must
            // be JSON null.
            if (trust == MissionSleeperThreatPlan.Source.TRUSTED_ACTIVITY) {
                JsonObject object = object(plan.get("activity"), Set.of(
                        "epoch", "owner_revision", "activity_revision", "life_sequence",
                        "observed_ticks", "adjusted_ticks", "character_level",
                        "survived_days", "threat_stage"));
                // The argument order must follow the ActivitySnapshot constructor: revisions,
                // sequence and ticks are longs, while level, days and stage are ints.
                activity = new CharacterProgressionApi.ActivitySnapshot(
                        uuid(object, "epoch"), number(object, "owner_revision"),
                        number(object, "activity_revision"), number(object, "life_sequence"),
                        number(object, "observed_ticks"), number(object, "adjusted_ticks"),
                        integer(object, "character_level"), integer(object, "survived_days"),
                        integer(object, "threat_stage"));
            } else if (!plan.get("activity").isJsonNull()) {
                throw new IllegalArgumentException("Unexpected untrusted activity values");
            }

            // Each selection needs its own exact key set, and its profile name must be a known
            // enum constant.
            JsonElement rawSelections = plan.get("selections");
            if (!rawSelections.isJsonArray()) {
                throw new IllegalArgumentException("Expected selections array");
            }
            List<MissionSleeperProfile> selections = new ArrayList<>();
            for (JsonElement rawSelection : rawSelections.getAsJsonArray()) {
                JsonObject object = object(rawSelection, Set.of(
                        "schema_version", "policy_version", "mission_id", "poi_id",
                        "owner_id", "dimension", "anchor_id", "group_id",
                        "entity_type", "entity_id", "profile"));
                selections.add(new MissionSleeperProfile(
                        integer(object, "schema_version"), integer(object, "policy_version"),
                        uuid(object, "mission_id"), uuid(object, "poi_id"),
                        uuid(object, "owner_id"), string(object, "dimension"),
                        string(object, "anchor_id"), string(object, "group_id"),
                        string(object, "entity_type"), uuid(object, "entity_id"),
                        MissionSleeperProfile.Profile.valueOf(string(object, "profile"))));
            }

            // The constructor rechecks versions, dimension format, each selection's ids and the
            // recomputed profile, and it throws on any mismatch.
            MissionSleeperThreatPlan parsed = new MissionSleeperThreatPlan(
                    integer(plan, "schema_version"), integer(plan, "policy_version"),
                    uuid(plan, "mission_id"), uuid(plan, "poi_id"), uuid(plan, "owner_id"),
                    string(plan, "dimension"), number(plan, "mission_revision"),
                    trust, activity, selections);
            // A duplicate is rejected anywhere in the array, not only next to its twin.
            if (!missionIds.add(parsed.missionId())) {
                throw new IllegalArgumentException("Duplicate mission threat plan");
            }
            result.add(parsed);
        }
        return List.copyOf(result);
    }

    private static JsonObject object(JsonElement source, Set<String> fields) {
        // Comparing whole key sets means an extra, missing or renamed key all fail the same way.
        if (source == null || !source.isJsonObject() || !source.getAsJsonObject().keySet().equals(fields)) {
            throw new IllegalArgumentException("Unknown, missing or invalid threat-plan fields");
        }
        return source.getAsJsonObject();
    }

    private static String string(JsonObject source, String field) {
        JsonElement value = source.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Expected threat-plan string");
        }
        return value.getAsString();
    }

    private static UUID uuid(JsonObject source, String field) {
        String text = string(source, field);
        UUID parsed = UUID.fromString(text);
        // UUID.fromString also accepts uppercase or shortened groups; comparing with toString lets
        // only lowercase 36-character text through.
        if (!parsed.toString().equals(text)) throw new IllegalArgumentException("Noncanonical threat-plan UUID");
        return parsed;
    }

    private static long number(JsonObject source, String field) {
        JsonElement value = source.get(field);
        // The raw text must be 0 or digits without a leading zero, so -1, 1.0, 1e3 and 007 are
        // refused even though Gson reads them as numbers.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || !value.getAsString().matches("0|[1-9][0-9]*")) {
            throw new IllegalArgumentException("Expected unsigned integral threat-plan value");
        }
        // longValueExact throws ArithmeticException for values above Long.MAX_VALUE.
        return new BigInteger(value.getAsString()).longValueExact();
    }

    private static int integer(JsonObject source, String field) {
        // toIntExact throws ArithmeticException above Integer.MAX_VALUE; for example, 2147483648
        // fails.
        return Math.toIntExact(number(source, field));
    }
}
