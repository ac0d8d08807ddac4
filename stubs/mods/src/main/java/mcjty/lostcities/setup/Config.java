// Stand-in for mcjty.lostcities.setup.Config (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.setup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The generator's common config (structure avoidance) and which profile each dimension uses.
 * A profile chosen on the client for a new world ({@code profileFromClient}) overrides the
 * overworld's.
 */
public final class Config {
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> AVOID_STRUCTURES;
    public static final ForgeConfigSpec.BooleanValue AVOID_VILLAGES;
    public static final ForgeConfigSpec.BooleanValue AVOID_STRUCTURES_ADJACENT;
    public static final ForgeConfigSpec.BooleanValue AVOID_VILLAGES_ADJACENT;
    public static final ForgeConfigSpec SPEC;

    /** Profile picked in the create-world screen, or null. */
    public static String profileFromClient;

    private static final Map<ResourceKey<Level>, String> DIMENSION_PROFILES = new HashMap<>();

    static {
        BUILDER.push("structures");
        AVOID_STRUCTURES = BUILDER.comment("Structures that cities keep clear of")
                .defineList("avoidStructures", List.of(), value -> value instanceof String);
        AVOID_VILLAGES = BUILDER.comment("Keep cities out of villages").define("avoidVillages", true);
        AVOID_STRUCTURES_ADJACENT = BUILDER.comment("Also keep chunks next to avoided structures clear")
                .define("avoidStructuresAdjacent", false);
        AVOID_VILLAGES_ADJACENT = BUILDER.comment("Also keep chunks next to villages clear")
                .define("avoidVillagesAdjacent", false);
        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    private Config() {}

    public static List<? extends String> avoidedStructures() {
        return AVOID_STRUCTURES.get();
    }

    /** The profile of the dimension, or null when cities are not generated there. */
    public static String getProfileForDimension(ServerLevel level, ResourceKey<Level> dimension) {
        synchronized (DIMENSION_PROFILES) {
            String profile = DIMENSION_PROFILES.get(dimension);
            if (profile == null && Level.f_46428_.equals(dimension) && profileFromClient != null
                    && !profileFromClient.isEmpty()) {
                return profileFromClient;
            }
            return profile;
        }
    }

    public static void setProfileForDimension(ResourceKey<Level> dimension, String profile) {
        synchronized (DIMENSION_PROFILES) {
            if (profile == null) DIMENSION_PROFILES.remove(dimension);
            else DIMENSION_PROFILES.put(dimension, profile);
        }
    }
}
