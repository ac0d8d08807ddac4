/*
 * Detects drift between a definition's source JSON and the model it decoded to. validate parses
 * the source bytes as UTF-8, re-encodes the decoded definition through DtcJson, parses that, and
 * walks both trees together with compare. compare records issues with JSON paths rather than
 * stopping at the first difference.
 */
package de.quavero.settlements.common.validation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.AssetDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Compares the raw JSON of a definition with the canonical encoding of what it decoded to. A field
 * the model does not know, or a value that decoding changed, is drift; a field the source leaves
 * out is drift unless its canonical value is null or an empty list.
 */
public final class SerializedDefinitionChecks {
    private SerializedDefinitionChecks() {}

    public static List<ValidationIssue> validate(byte[] sourceJson, AssetDefinition decoded) {
        Objects.requireNonNull(sourceJson, "sourceJson");
        Objects.requireNonNull(decoded, "decoded");
        List<ValidationIssue> issues = new ArrayList<>();
        JsonElement source;
        try {
            // A parse failure becomes one malformed_json issue and ends the check; String.valueOf
            // turns a null exception message into the text "null".
            source = JsonParser.parseString(new String(sourceJson, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            issues.add(ValidationIssue.error("malformed_json", "$", String.valueOf(exception.getMessage())));
            return issues;
        }
        // There is no catch here, so an exception from encoding or reparsing the canonical side
        // goes to the caller.
        JsonElement canonical = JsonParser.parseString(DtcJson.encodeAssetDefinition(decoded));
        compare(source, canonical, "$", issues);
        return issues;
    }

    private static void compare(JsonElement source, JsonElement canonical, String path, List<ValidationIssue> issues) {
        if (source.isJsonObject() && canonical.isJsonObject()) {
            JsonObject sourceObject = source.getAsJsonObject();
            JsonObject canonicalObject = canonical.getAsJsonObject();
            // Source keys the model lacks are errors; shared keys recurse with the extended path.
            for (String name : sourceObject.keySet()) {
                if (!canonicalObject.has(name)) {
                    issues.add(ValidationIssue.error("unknown_field", path + "." + name, "field is not part of the model"));
                } else {
                    compare(sourceObject.get(name), canonicalObject.get(name), path + "." + name, issues);
                }
            }
            for (String name : canonicalObject.keySet()) {
                JsonElement value = canonicalObject.get(name);
                // A key missing from the source is accepted only when its canonical value is JSON
                // null or an empty array. An omitted key that encodes as [] passes; one that
                // encodes as 1 fails.
                boolean defaulted = value.isJsonNull() || (value.isJsonArray() && value.getAsJsonArray().isEmpty());
                if (!sourceObject.has(name) && !defaulted) {
                    issues.add(ValidationIssue.error("missing_field", path + "." + name, "decoding filled a value the source omits"));
                }
            }
        } else if (source.isJsonArray() && canonical.isJsonArray()) {
            var sourceArray = source.getAsJsonArray();
            var canonicalArray = canonical.getAsJsonArray();
            // A length change is reported once at the array's path, and the elements are not
            // compared, because their indices would no longer line up.
            if (sourceArray.size() != canonicalArray.size()) {
                issues.add(ValidationIssue.error("array_length", path, "decoding changed the array length"));
                return;
            }
            for (int i = 0; i < sourceArray.size(); i++) {
                compare(sourceArray.get(i), canonicalArray.get(i), path + "[" + i + "]", issues);
            }
        } else if (source.isJsonPrimitive() && canonical.isJsonPrimitive()) {
            var a = source.getAsJsonPrimitive();
            var b = canonical.getAsJsonPrimitive();
            // Numbers compare by BigDecimal value, so 1, 1.0 and 1e0 in the source all match a
            // canonical 1. Other primitives use Gson equality, so the string "1" differs from the
            // number 1.
            boolean same = a.isNumber() && b.isNumber()
                    ? a.getAsBigDecimal().compareTo(b.getAsBigDecimal()) == 0
                    : a.equals(b);
            if (!same) {
                issues.add(ValidationIssue.error("value_drift", path, "decoded value " + b + " differs from source " + a));
            }
        } else if (!(source.isJsonNull() && canonical.isJsonNull())) {
            issues.add(ValidationIssue.error("type_drift", path, "decoded value has a different JSON type"));
        }
    }
}
