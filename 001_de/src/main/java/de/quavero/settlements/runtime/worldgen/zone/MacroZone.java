/*
 * Lists the five macro zones from the start forest outward to the radioactive zone, each with a
 * serialized name, a progression index and a tier. Conversion to and from the progression
 * definition's zone ids goes by constant name. The codec writes the serialized name and reads it
 * back case-insensitively.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.quavero.settlements.common.progression.BiomeProgressionDefinition;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public enum MacroZone {
    START_FOREST("start_forest", 0, 1),
    BURNT_FOREST("burnt_forest", 1, 2),
    DESERT("desert", 2, 3),
    SNOW("snow", 3, 4),
    RADIOACTIVE("radioactive", 4, 5);

    /**
     * values() follows declaration order, so this list matches progressionIndex 0 to 4; List.of
     * makes it unmodifiable, so the shared instance cannot be changed by callers.
     */
    private static final List<MacroZone> PROGRESSION_ORDER = List.of(values());
    public static final Codec<MacroZone> CODEC = Codec.STRING.comapFlatMap(
            MacroZone::decode,
            MacroZone::serializedName);
    private final String serializedName;
    private final int progressionIndex;
    private final int tier;

    MacroZone(String serializedName, int progressionIndex, int tier) {
        this.serializedName = serializedName;
        this.progressionIndex = progressionIndex;
        this.tier = tier;
    }

    public String serializedName() {
        return serializedName;
    }

    public int progressionIndex() {
        return progressionIndex;
    }

    public int tier() {
        return tier;
    }

    /**
     * Needs a ZoneId constant with exactly this constant's name; valueOf throws
     * IllegalArgumentException otherwise.
     */
    public BiomeProgressionDefinition.ZoneId progressionZoneId() {
        return BiomeProgressionDefinition.ZoneId.valueOf(name());
    }

    public static MacroZone fromProgressionZone(BiomeProgressionDefinition.ZoneId zone) {
        return MacroZone.valueOf(Objects.requireNonNull(zone, "progression zone id").name());
    }

    public static List<MacroZone> progressionOrder() {
        return PROGRESSION_ORDER;
    }

    private static DataResult<MacroZone> decode(String value) {
        // Input is trimmed and lowercased, so " Desert " decodes to DESERT; null does not throw
        // but ends in the error result, whose message shows the raw input.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(zone -> zone.serializedName.equals(normalized))
                .findFirst()
                .map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "unknown macro zone " + value));
    }
}
