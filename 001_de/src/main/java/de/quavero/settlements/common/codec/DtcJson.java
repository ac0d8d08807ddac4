/*
 * Turns settlement model objects into canonical JSON and back, and decodes asset definitions by
 * kind. Encoding always goes object, then Gson tree, then sorted copy, then compact string. Every
 * encoder here (toJson, the byte variants, encodeAssetDefinition) therefore gives identical text
 * for equal values, which ContentHash relies on. Decoding does no canonicalising: fromJson maps
 * straight onto the target type, while decodeAssetDefinition first reads asset_type and then picks
 * the record class.
 */
package de.quavero.settlements.common.codec;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Canonical JSON of the settlement model: snake_case field names, nulls written, object keys
 * sorted at every level and no insignificant whitespace, so equal values give equal bytes (and
 * hashes).
 */
public final class DtcJson {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    private DtcJson() {}

    public static String toJson(Object value) {
        // A tree passed in is canonicalised directly instead of being serialised again; anything
        // else goes through Gson's own field mapping first.
        JsonElement tree = value instanceof JsonElement element ? element : GSON.toJsonTree(value);
        return GSON.toJson(canonical(tree));
    }

    public static byte[] toJsonBytes(Object value) {
        return toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(Objects.requireNonNull(json, "json"), type);
    }

    /** Decodes a building or road definition by its asset_type field. */
    public static AssetDefinition decodeAssetDefinition(String json) {
        JsonElement tree = JsonParser.parseString(Objects.requireNonNull(json, "json"));
        if (!tree.isJsonObject()) {
            throw new JsonParseException("asset definition must be a JSON object");
        }
        JsonObject object = tree.getAsJsonObject();
        JsonElement typeName = object.get("asset_type");
        if (typeName == null || !typeName.isJsonPrimitive()) {
            throw new JsonParseException("asset definition has no asset_type");
        }
        AssetType type;
        try {
            // valueOf is case-sensitive, so "building" is reported as an unknown asset_type.
            type = AssetType.valueOf(typeName.getAsString());
        } catch (IllegalArgumentException exception) {
            throw new JsonParseException("unknown asset_type " + typeName.getAsString(), exception);
        }
        AssetDefinition definition = switch (type) {
            case BUILDING -> GSON.fromJson(object, BuildingDefinition.class);
            case ROAD -> GSON.fromJson(object, RoadDefinition.class);
        };
        // Rejects a decode that yields nothing, or a record whose asset_type does not read back as
        // the type that chose its class.
        if (definition == null || definition.assetType() != type) {
            throw new JsonParseException("asset definition does not decode as " + type);
        }
        return definition;
    }

    public static AssetDefinition decodeAssetDefinition(byte[] json) {
        return decodeAssetDefinition(new String(Objects.requireNonNull(json, "json"), StandardCharsets.UTF_8));
    }

    public static String encodeAssetDefinition(AssetDefinition definition) {
        return toJson(Objects.requireNonNull(definition, "definition"));
    }

    public static byte[] encodeAssetDefinitionBytes(AssetDefinition definition) {
        return encodeAssetDefinition(definition).getBytes(StandardCharsets.UTF_8);
    }

    /** Copy of the tree with object keys sorted by code point at every level. */
    public static JsonElement canonical(JsonElement element) {
        // A Java null becomes JsonNull; null and primitive elements are returned as the same
        // instance, since they hold no keys to sort.
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return element == null ? com.google.gson.JsonNull.INSTANCE : element;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement entry : element.getAsJsonArray()) {
                copy.add(canonical(entry));
            }
            return copy;
        }
        JsonObject object = element.getAsJsonObject();
        // Example: {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}; array entries keep
        // their order and are only canonicalised inside.
        List<String> keys = new ArrayList<>(object.keySet());
        keys.sort(String::compareTo);
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            copy.add(key, canonical(object.get(key)));
        }
        return copy;
    }
}
