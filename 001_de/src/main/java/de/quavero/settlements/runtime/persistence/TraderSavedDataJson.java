/*
 * Decodes trader JSON strictly: the raw text is first parsed into a tree with a strict reader that
 * rejects duplicate keys, trailing content and nesting beyond 64 levels. Then it is decoded into
 * the target type with DtcJson, re-encoded, and the two trees are compared node by node. Any field
 * the DTO would drop, add or alter therefore fails the decode. The only tolerated differences are
 * specific nulls and a fixed set of legacy omissions, which are allowed only when the matching
 * flag is set. Every rejection is an IllegalArgumentException, and no path returns a default.
 */
package de.quavero.settlements.runtime.persistence;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import de.quavero.settlements.common.codec.DtcJson;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

/**
 * Verifies the complete canonical shape of the trader facts; no catch path exists that could create a default
 * or empty replacement.
 */
public final class TraderSavedDataJson {
    private TraderSavedDataJson() { }

    /**
     * The activeFact flag enables the legacy-omission allowances and null generator_run values
     * under $.active.
     */
    public static <T> T decode(final String raw, final Class<T> type, final boolean activeFact) {
        return decode(raw, type, activeFact, false);
    }

    /**
     * The progression flag only permits null active_route values under $.players.
     */
    public static <T> T decodeProgression(final String raw, final Class<T> type) {
        return decode(raw, type, false, true);
    }

    private static <T> T decode(final String raw, final Class<T> type, final boolean activeFact, final boolean progression) {
        final JsonElement tree = parse(raw);
        if (!tree.isJsonObject()) throw new IllegalArgumentException("Trader JSON must be an object");
        // The raw text is parsed before DTO decoding, so malformed text or duplicate keys are
        // rejected first, and the tree is kept for the comparison.
        final T decoded = Objects.requireNonNull(DtcJson.fromJson(raw, type), "null trader DTO");
        // Round trip: whatever the DTO cannot reproduce shows up as a difference against the kept
        // tree.
        sameShape(tree, parse(DtcJson.toJson(decoded)), "$", activeFact, progression);
        return decoded;
    }

    private static JsonElement parse(final String raw) {
        try (final JsonReader reader = new JsonReader(new StringReader(Objects.requireNonNull(raw, "trader JSON")))) {
            reader.setLenient(false);
            final JsonElement tree = read(reader, 0);
            // Text after the first value, as in "{}{}", is rejected instead of being silently
            // ignored.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("Trailing trader JSON");
            return tree;
        } catch (final IOException source) {
            throw new IllegalArgumentException("Malformed trader JSON", source);
        }
    }

    private static JsonElement read(final JsonReader reader, final int depth) throws IOException {
        // Root values have depth 0, so a value nested 65 containers deep is the first one refused.
        if (depth > 64) throw new IllegalArgumentException("Trader JSON nesting exceeds schema");
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                final JsonObject object = new JsonObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    final String name = reader.nextName();
                    // JsonObject.add would overwrite a repeated key, so duplicates must be
                    // detected here, before adding.
                    if (object.has(name)) throw new IllegalArgumentException("Duplicate trader JSON field: " + name);
                    object.add(name, read(reader, depth + 1));
                }
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                final JsonArray array = new JsonArray();
                reader.beginArray();
                while (reader.hasNext()) array.add(read(reader, depth + 1));
                reader.endArray();
                yield array;
            }
            case STRING -> new JsonPrimitive(reader.nextString());
            // Numbers are built from their text as BigDecimal, so no rounding happens before the
            // comparison.
            case NUMBER -> new JsonPrimitive(new BigDecimal(reader.nextString()));
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            case NULL -> { reader.nextNull(); yield JsonNull.INSTANCE; }
            // Reached for tokens that cannot begin a value, such as END_DOCUMENT.
            default -> throw new IllegalArgumentException("Null or invalid trader JSON value");
        };
    }

    private static void sameShape(final JsonElement kept, final JsonElement canonical, final String path,
                                  final boolean activeFact, final boolean progression) {
        // Null is tolerated only at these two paths; elsewhere a null on both sides falls through
        // all branches and reaches the throw, so $.players[0].active_route null passes but $.x
        // null fails.
        if (progression && path.matches("\\$\\.players\\[[0-9]+\\]\\.active_route")
                && kept.isJsonNull() && canonical.isJsonNull()) return;
        if (activeFact && path.matches("\\$\\.active\\[[0-9]+\\]\\.generator_run")
                && kept.isJsonNull() && canonical.isJsonNull()) return;
        if (kept.isJsonObject() && canonical.isJsonObject()) {
            final JsonObject keptObject = kept.getAsJsonObject();
            final JsonObject canonicalObject = canonical.getAsJsonObject();
            // Kept keys missing from the canonical tree are unknown, and the reverse loop catches
            // canonical keys missing from the kept tree.
            for (final String name : keptObject.keySet()) {
                if (!canonicalObject.has(name)) throw new IllegalArgumentException("Unknown trader field: " + path + "." + name);
                sameShape(keptObject.get(name), canonicalObject.get(name), path + "." + name, activeFact, progression);
            }
            for (final String name : canonicalObject.keySet()) {
                if (!keptObject.has(name) && !(activeFact && knownLegacyOmission(keptObject, canonicalObject, path, name))) {
                    throw new IllegalArgumentException("Missing trader field: " + path + "." + name);
                }
            }
            return;
        } else if (kept.isJsonArray() && canonical.isJsonArray()) {
            final JsonArray keptArray = kept.getAsJsonArray();
            final JsonArray canonicalArray = canonical.getAsJsonArray();
            // Arrays must have equal length and are compared position by position.
            if (keptArray.size() != canonicalArray.size()) throw new IllegalArgumentException("Changed trader array: " + path);
            for (int index = 0; index < keptArray.size(); index++) {
                sameShape(keptArray.get(index), canonicalArray.get(index), path + "[" + index + "]", activeFact, progression);
            }
            return;
        } else if (kept.isJsonPrimitive() && canonical.isJsonPrimitive()) {
            final JsonPrimitive originalValue = kept.getAsJsonPrimitive();
            final JsonPrimitive canonicalValue = canonical.getAsJsonPrimitive();
            // Numbers compare by value, so 1.50 matches 1.5, but types must agree: the string "5"
            // never matches the number 5.
            if ((originalValue.isNumber() && canonicalValue.isNumber()
                    && originalValue.getAsBigDecimal().compareTo(canonicalValue.getAsBigDecimal()) == 0)
                    || (originalValue.isString() && canonicalValue.isString()
                    && originalValue.getAsString().equals(canonicalValue.getAsString()))
                    || (originalValue.isBoolean() && canonicalValue.isBoolean()
                    && originalValue.getAsBoolean() == canonicalValue.getAsBoolean())) return;
        }
        throw new IllegalArgumentException("Lossy or incompatible trader value: " + path);
    }

    private static boolean knownLegacyOmission(final JsonObject kept, final JsonObject canonical,
                                               final String path, final String name) {
        // Allowances for entries of the active list.
        if (path.matches("\\$\\.active\\[[0-9]+\\]")) {
            // A missing contract_version is allowed only when it decodes to 0 and the entry has no
            // generator_run.
            if (name.equals("contract_version")
                    && canonical.get(name).getAsInt() == 0
                    && !kept.has("generator_run")) return true;
            if (name.equals("generator_run") && canonical.get(name).isJsonNull()
                    && legacyActive(kept)) return true;
        }
        // Completed missions holding exactly player_uuid and mission_uuid may omit type, tier and
        // poi_name, but only when these decode to UNKNOWN, 0 and an empty string.
        if (path.matches("\\$\\.completed_missions\\[[0-9]+\\]")
                && kept.keySet().equals(Set.of("player_uuid", "mission_uuid"))) {
            return switch (name) {
                case "type" -> canonical.get(name).getAsString().equals("UNKNOWN");
                case "tier" -> canonical.get(name).getAsInt() == 0;
                case "poi_name" -> canonical.get(name).getAsString().isEmpty();
                default -> false;
            };
        }
        // At the root, pending_night_generator_light_cleanup may be missing only when it decodes
        // to null and the whole document has the legacy four-list shape.
        return path.equals("$") && name.equals("pending_night_generator_light_cleanup")
                && canonical.get(name).isJsonNull() && legacyFourLists(kept);
    }

    private static boolean legacyActive(final JsonObject contract) {
        if (contract.has("generator_run")) return false;
        // A contract without a version counts as legacy.
        if (!contract.has("contract_version")) return true;
        final JsonElement version = contract.get("contract_version");
        if (!version.isJsonPrimitive() || !version.getAsJsonPrimitive().isNumber()) return false;
        final BigDecimal value = version.getAsBigDecimal();
        // Versions 0 through 2 inclusive count as legacy; 3 or a non-numeric value does not.
        return value.compareTo(BigDecimal.ZERO) >= 0
                && value.compareTo(BigDecimal.valueOf(2L)) <= 0;
    }

    private static boolean legacyFourLists(final JsonObject root) {
        // The root must have exactly these four keys, each holding an array, and every entry in
        // active and completed_missions must itself be in legacy form.
        if (!root.keySet().equals(Set.of("active", "pending_items", "unlocked_routes", "completed_missions"))) return false;
        for (final String key : root.keySet()) if (!root.get(key).isJsonArray()) return false;
        for (final JsonElement contract : root.getAsJsonArray("active")) {
            if (!contract.isJsonObject() || !legacyActive(contract.getAsJsonObject())) return false;
        }
        for (final JsonElement completed : root.getAsJsonArray("completed_missions")) {
            if (!completed.isJsonObject() || !completed.getAsJsonObject().keySet()
                    .equals(Set.of("player_uuid", "mission_uuid"))) return false;
        }
        return true;
    }
}
