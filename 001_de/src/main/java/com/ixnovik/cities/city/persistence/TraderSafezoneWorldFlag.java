/*
 * Keeps a single per-world boolean for the trader safezone as saved data and converts it to and
 * from an NBT compound with exactly two keys, schema and enabled. TYPE's factory throws, so the
 * flag exists only when it is set explicitly or decoded from a stored compound.
 */
package com.ixnovik.cities.city.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.util.Set;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/** Cờ theo thế giới lưu quyết định bật hay tắt safezone của Trader. */
public final class TraderSafezoneWorldFlag extends Port211.CodecSavedData {
    /**
     * Written on encode and required exactly on decode; any other schema string is rejected.
     */
    public static final String SCHEMA = "dtc-cities-trader-safezone-world-flag-v1";
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "b7_cities", "trader_safezone_world_flag");

    private static final Set<String> FIELDS = Set.of("schema", "enabled");
    public static final Codec<TraderSafezoneWorldFlag> CODEC = CompoundTag.f_128325_
            .flatXmap(TraderSafezoneWorldFlag::decode, TraderSafezoneWorldFlag::encode);
    public static final Port211.SavedType<TraderSafezoneWorldFlag> TYPE =
            new Port211.SavedType<>(ID, () -> {
                throw new IllegalStateException(
                        "The trader safezone world flag needs an explicit decision");
            }, CODEC);

    private final boolean enabled;

    private TraderSafezoneWorldFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public static TraderSafezoneWorldFlag of(boolean enabled) {
        return new TraderSafezoneWorldFlag(enabled);
    }

    public boolean enabled() {
        return enabled;
    }

    private static DataResult<TraderSafezoneWorldFlag> decode(CompoundTag tag) {
        // Rejects a tag whose keys are not exactly schema and enabled, whose schema is not a
        // string tag, or whose enabled is not a byte tag; one error message covers all three
        // cases.
        if (!tag.m_128431_().equals(FIELDS)
                || !(tag.m_128423_("schema") instanceof StringTag)
                || !(tag.m_128423_("enabled") instanceof ByteTag)) {
            return DataResult.error(() ->
                    "Trader safezone world flag fields differ: " + tag.m_128431_());
        }
        // A value that cannot be read falls back to an empty string, which never equals SCHEMA.
        String schemaValue = Port211.getString(tag, "schema").orElse("");
        if (!SCHEMA.equals(schemaValue)) {
            return DataResult.error(() ->
                    "Unsupported trader safezone world flag schema " + schemaValue);
        }
        // The false fallback is used only if the boolean lookup finds nothing, after the byte-tag
        // check above has already passed.
        return DataResult.success(new TraderSafezoneWorldFlag(
                Port211.getBooleanOr(tag, "enabled", false)));
    }

    /**
     * Writes both required keys with the checked tag types, so an encoded flag passes decode.
     */
    private static DataResult<CompoundTag> encode(TraderSafezoneWorldFlag flag) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("schema", SCHEMA);
        tag.m_128379_("enabled", flag.enabled);
        return DataResult.success(tag);
    }
}
