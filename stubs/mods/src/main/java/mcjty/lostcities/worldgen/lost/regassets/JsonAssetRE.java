// Part of the Lost Cities stand-in (outside code that cannot be had here): shared body of the raw asset definitions.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/**
 * A raw asset definition kept as its JSON object. The codec decodes any JSON object and encodes
 * it back unchanged; typed readers pick the fields the generator uses.
 */
public abstract class JsonAssetRE implements IAsset {
    private final JsonObject json;
    private ResourceLocation registryName;

    protected JsonAssetRE(JsonObject json) {
        this.json = Objects.requireNonNull(json, "json").deepCopy();
    }

    static <T extends JsonAssetRE> Codec<T> codec(Function<JsonObject, T> factory) {
        return Codec.PASSTHROUGH.xmap(dynamic -> {
            JsonElement element = dynamic.convert(JsonOps.INSTANCE).getValue();
            if (element == null || !element.isJsonObject()) {
                throw new IllegalArgumentException("Asset definition must be a JSON object");
            }
            return factory.apply(element.getAsJsonObject());
        }, asset -> new Dynamic<>(JsonOps.INSTANCE, asset.json()));
    }

    /** A copy of the definition. */
    public JsonObject json() {
        return json.deepCopy();
    }

    @Override
    public IAsset setRegistryName(ResourceLocation name) {
        this.registryName = name;
        return this;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return registryName;
    }

    protected String string(String key, String fallback) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    protected Integer integer(String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : null;
    }

    protected Float number(String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsFloat() : null;
    }

    protected Boolean bool(String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : null;
    }

    protected List<JsonElement> array(String key) {
        JsonElement value = json.get(key);
        List<JsonElement> result = new ArrayList<>();
        if (value != null && value.isJsonArray()) {
            for (JsonElement element : (JsonArray) value) result.add(element);
        }
        return result;
    }
}
