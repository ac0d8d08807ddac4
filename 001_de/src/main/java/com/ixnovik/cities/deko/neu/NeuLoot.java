package com.ixnovik.cities.deko.neu;

import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Neudeko container loot.
 *
 * <ul>
 *   <li>Every container is filled from its <em>own</em> loot table per grade.</li>
 *   <li>If b7_loot is loaded, a furniture table for the container's profile and tier is rolled on top.</li>
 *   <li>If the DTC Settlements progression API is present, it rolls the tier and adjusts the quality of the
 *       rolled items; otherwise a fixed tier per grade is used.</li>
 * </ul>
 */
public final class NeuLoot {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String IMMERSIVE = "b7_loot";
    private static final String PROGRESSION_API =
            "de.quavero.settlements.runtime.api.LootProgressionApi";

    /**
     * Set once even when the lookup fails, so the progression API is searched for only once per
     * run. After that, the two methods below either hold what was found or stay null.
     */
    private static volatile boolean resolved;
    /**
     * Cleared after a failed call, so one failure switches tier rolls to the fixed grade tiers for
     * the rest of the run.
     */
    @Nullable
    private static volatile Method rollTier;
    /**
     * Cleared after a failed call, so quality is skipped from then on.
     */
    @Nullable
    private static volatile Method applyTiers;

    /**
     * Filled lazily by sound and guarded by synchronizing on the map itself.
     */
    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();

    private NeuLoot() {
    }

    /** Loot grade (0 normal, 1 military, 2 high security) of the block state. */
    static int grade(BlockState state) {
        // Found by name, so a block without a "loot" property is grade 0, as is any value other
        // than the two below.
        var property = state.m_60734_().m_49965_().m_61081_("loot");
        if (property == null) {
            return 0;
        }
        return switch (NeuShapes.value(state, property)) {
            case "military" -> 1;
            case "high_security" -> 2;
            default -> 0;
        };
    }

    static String gradeName(int grade) {
        return switch (grade) {
            case 1 -> "military";
            case 2 -> "high_security";
            default -> "normal";
        };
    }

    /** The own loot table of a container: neudeko/<deko>[_<variant>]_<grade>. The variant is only added for
     * definitions that declare a loot variant property. */
    public static ResourceKey<LootTable> ownTable(NeuDef def, BlockState state) {
        // Example: name "crate", variant "olive", grade 1 gives
        // b7_cities:neudeko/crate_olive_military.
        var path = new StringBuilder("neudeko/").append(def.name);
        var variant = variant(def, state);
        if (variant != null) {
            path.append('_').append(variant);
        }
        path.append('_').append(gradeName(grade(state)));
        return ResourceKey.m_135785_(Port211.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath("b7_cities", path.toString()));
    }

    @Nullable
    private static String variant(NeuDef def, BlockState state) {
        // Also null when the block lacks the named property, so the path then has no variant part.
        if (def.lootVariant == null) {
            return null;
        }
        var property = state.m_60734_().m_49965_().m_61081_(def.lootVariant);
        return property == null ? null : NeuShapes.value(state, property);
    }

    /** b7_loot furniture profile of the block: the variant's profile if one is defined, otherwise the
     * definition's default profile. */
    static String profile(NeuDef def, BlockState state) {
        var variant = variant(def, state);
        // A variant that is missing from the profiles map also falls back to the default profile.
        return variant != null && def.profiles.containsKey(variant) ? def.profiles.get(variant) : def.profile;
    }

    /**
     * Natural contents on first open. The player, if any, sets the luck and the this-entity parameter of the
     * loot context; the seed depends on the world seed, the position and the deko name.
     */
    static void fillNatural(NeuContainerBlockEntity entity, ServerLevel level, @Nullable Player player) {
        var def = entity.def();
        if (def == null) {
            return;
        }
        var state = entity.m_58900_();
        var pos = entity.m_58899_();
        // Multiplication binds before XOR, so only the position term is scaled. The same container
        // with the same name in the same world always gets the same seed.
        long seed = level.m_7328_() ^ pos.m_121878_() * -7046029254386353131L ^ def.name.hashCode();
        var params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos));
        if (player != null) {
            params.m_287239_(player.m_36336_()).m_287286_(LootContextParams.f_81455_, player);
        }
        var context = params.m_287235_(LootContextParamSets.f_81411_);

        // The own table is always rolled. The furniture table below is rolled into the same entity
        // afterwards.
        Port211.lootTable(level.m_7654_(), ownTable(def, state)).m_287188_(entity, context, seed);

        int grade = grade(state);
        // Example: deko "crate" with profile "tools" at grade 1 gives
        // b7_cities/neudeko/crate/tools/military, the context path sent to the progression API.
        String lootPath = "b7_cities/neudeko/" + def.name + "/" + profile(def, state) + "/" + gradeName(grade);
        if (ModList.get().isLoaded(IMMERSIVE)) {
            int tier = tier(player, pos, profile(def, state), grade, lootPath);
            // b7_loot furniture tables are keyed by profile name and tier.
            var furniture =
                    ResourceKey.m_135785_(Port211.LOOT_TABLE, ResourceLocation
                            .fromNamespaceAndPath(IMMERSIVE, "furniture/" + profile(def, state) + "_tier_" + tier));
            // The changed seed keeps this roll apart from the own-table roll and differs per tier.
            // Overflow in long arithmetic just wraps.
            Port211.lootTable(level.m_7654_(), furniture).m_287188_(entity, context, seed * 31 + tier);
        }

        // Runs after both tables so the API sees every rolled stack. Without b7_loot, this is the
        // only step that uses the API.
        if (player instanceof ServerPlayer serverPlayer) {
            applyQuality(serverPlayer, pos, entity, profile(def, state), grade, lootPath);
        }
    }

    /** Maximum difficulty tier per furniture profile. */
    static int maximumTier(String furnitureProfile) {
        return switch (furnitureProfile) {
            case "trash", "toilet", "recycling" -> 2;
            case "tools", "supplies" -> 5;
            case "weapons", "military", "law_enforcement", "ammunition", "pistol_accessories",
                    "rifle_accessories", "secure_safe", "travel" -> 6;
            default -> 4;
        };
    }

    /** Local difficulty passed to the progression roll for a container grade. */
    static int localDifficulty(int grade) {
        // Grade 2 gives 5, grade 1 gives 3, anything else 1.
        return grade == 2 ? 5 : grade == 1 ? 3 : 1;
    }

    /**
     * Difficulty tier of the container furniture: rolled by the progression API for a server player, clamped to
     * 1..maximum; otherwise the grade default, capped at the profile maximum.
     */
    private static int tier(@Nullable Player player, BlockPos pos, String profile, int grade,
                            String contextPath) {
        int maximum = maximumTier(profile);
        // Fixed tiers are 5, 4 and 2 by grade, capped at the profile maximum: "trash" at grade 2
        // gives min(2, 5) = 2.
        int base = Math.min(maximum, grade == 2 ? 5 : grade == 1 ? 4 : 2);
        resolve();
        var roll = rollTier;
        // A null player, or one that is not a ServerPlayer, gets the base tier without calling the
        // API.
        if (roll == null || !(player instanceof ServerPlayer serverPlayer)) {
            return base;
        }
        try {
            // A result of 9 with maximum 6 becomes 6, and 0 becomes 1. A non-integer result throws
            // and is caught below.
            return Math.max(1, Math.min(maximum,
                    (int) roll.invoke(null, serverPlayer, pos, maximum, localDifficulty(grade), contextPath)));
        } catch (RuntimeException | ReflectiveOperationException e) {
            LOGGER.error("Neudeko: DTC Settlements loot tier roll failed at {}", pos, e);
            rollTier = null;
            return base;
        }
    }

    /** Hands all non-empty stacks of the container to the DTC Settlements progression API for quality tiers. */
    private static void applyQuality(ServerPlayer player, BlockPos pos, NeuContainerBlockEntity entity,
                                     String profile, int grade, String contextPath) {
        resolve();
        var apply = applyTiers;
        if (apply == null) {
            return;
        }
        var stacks = new ArrayList<ItemStack>();
        for (int i = 0; i < entity.m_6643_(); i++) {
            var stack = entity.m_8020_(i);
            if (!stack.m_41619_()) {
                stacks.add(stack);
            }
        }
        // An empty container makes no API call.
        if (stacks.isEmpty()) {
            return;
        }
        try {
            apply.invoke(null, player, pos, maximumTier(profile), contextPath + "/quality", stacks);
        } catch (RuntimeException | ReflectiveOperationException e) {
            LOGGER.error("Neudeko: DTC Settlements loot quality failed at {}", pos, e);
            applyTiers = null;
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        synchronized (NeuLoot.class) {
            if (resolved) {
                return;
            }
            try {
                var api = Class.forName(PROGRESSION_API);
                // If rollTier is found but applyFurnitureTiers is not, tier rolls stay enabled
                // while quality is skipped.
                rollTier = api.getMethod("rollTier", ServerPlayer.class, BlockPos.class,
                        int.class, int.class, String.class);
                applyTiers = api.getMethod("applyFurnitureTiers", ServerPlayer.class, BlockPos.class,
                        int.class, String.class, List.class);
            } catch (ClassNotFoundException absentApi) {
                LOGGER.info("Neudeko: DTC Settlements absent, containers use fixed loot tiers per grade");
            } catch (LinkageError | ReflectiveOperationException incompatibleApi) {
                LOGGER.error("Neudeko: incompatible DTC Settlements loot progression API", incompatibleApi);
            } finally {
                resolved = true;
            }
        }
    }

    /** open/close sound of the mechanic type: the b7_loot sound if b7_loot is loaded, otherwise a vanilla
     * sound. */
    static SoundEvent sound(String type, boolean open) {
        // Example: type "metal_lid" with open true gives the key metal_lid_open.
        String key = type + (open ? "_open" : "_close");
        synchronized (SOUNDS) {
            // The mod check and registry lookup happen only on the first request per key.
            return SOUNDS.computeIfAbsent(key, ignored -> {
                if (ModList.get().isLoaded(IMMERSIVE)) {
                    var id = ResourceLocation.fromNamespaceAndPath(IMMERSIVE, key);
                    // An id not in the sound registry still yields a new event for that id instead
                    // of failing.
                    return BuiltInRegistries.f_256894_.m_6612_(id)
                            .orElseGet(() -> SoundEvent.m_262824_(id));
                }
                // Unknown types fall back to the default pair.
                return switch (type) {
                    case "metal_lid", "suitcase" -> open ? SoundEvents.f_12012_ : SoundEvents.f_12011_;
                    case "metal_door", "fridge" -> open ? SoundEvents.f_12056_ : SoundEvents.f_12055_;
                    case "wood_door" -> open ? SoundEvents.f_12627_ : SoundEvents.f_12626_;
                    case "cardboard", "fabric", "rummage" -> open ? SoundEvents.f_11725_ : SoundEvents.f_11724_;
                    default -> open ? SoundEvents.f_11749_ : SoundEvents.f_11747_;
                };
            });
        }
    }
}
