/*
 * Describes where a local place connects outward: a point relative to the place's origin, lying on
 * a 16-block grid, and the compass direction the exit faces. Each direction carries a lowercase
 * name and a unit step in x and z, with north toward negative z. The codec reads direction names
 * in any case. appendCanonical writes the gateway as "x,z|name".
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Objects;

public record LocalPlaceGateway(
    RegionalSettlementPlan.Point relativePoint,
    Outward outward
) {
    /**
     * The steps give east as +x and south as +z, so a gateway's outward neighbour is its point
     * plus the step.
     */
    public enum Outward {
        NORTH("north", 0, -1),
        EAST("east", 1, 0),
        SOUTH("south", 0, 1),
        WEST("west", -1, 0);

        /**
         * Decoding accepts any case and surrounding whitespace, but encoding always writes the
         * lowercase serializedName.
         */
        public static final Codec<Outward> CODEC = Codec.STRING
            .comapFlatMap(Outward::decode, Outward::serializedName);
        private final String serializedName;
        private final int stepX;
        private final int stepZ;

        Outward(String serializedName, int stepX, int stepZ) {
            this.serializedName = serializedName;
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public String serializedName() {
            return serializedName;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }

        /**
         * Null becomes the empty string and matches no direction. The error message quotes the raw
         * input, not the normalized one.
         */
        private static DataResult<Outward> decode(String name) {
            String normalized = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
            for (Outward value : values()) {
                if (value.serializedName.equals(normalized)) {
                    return DataResult.success(value);
                }
            }
            return DataResult.error(() -> "unknown gateway outward direction " + name);
        }
    }

    public static final Codec<LocalPlaceGateway> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        RegionalSettlementPlan.Point.CODEC.fieldOf("relative_point").forGetter(LocalPlaceGateway::relativePoint),
        Outward.CODEC.fieldOf("outward").forGetter(LocalPlaceGateway::outward)
    ).apply(instance, LocalPlaceGateway::new));

    public LocalPlaceGateway {
        Objects.requireNonNull(relativePoint, "gateway relative point");
        Objects.requireNonNull(outward, "gateway outward direction");
        // floorMod keeps the remainder non-negative, so -32 passes while -8 gives 8 and is
        // rejected.
        if (Math.floorMod(relativePoint.x(), 16) != 0 || Math.floorMod(relativePoint.z(), 16) != 0) {
            throw new IllegalArgumentException("local gateway must use the relative 16-block grid");
        }
    }

    /**
     * For example, point (16,-32) facing EAST appends "16,-32|east".
     */
    void appendCanonical(StringBuilder builder) {
        builder.append(relativePoint.x()).append(',').append(relativePoint.z())
            .append('|').append(outward.serializedName);
    }
}
