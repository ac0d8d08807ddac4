// Stand-in for net.minecraft.world.level.biome.MobSpawnSettings (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** What a biome spawns naturally: per mob category, weighted kinds of mob with their group sizes. */
public class MobSpawnSettings {
    /** EMPTY */
    public static final MobSpawnSettings f_48326_ = new MobSpawnSettings(Map.of());
    /** The biome file's "spawners": per category name, a list of spawner entries. */
    public static final Codec<MobSpawnSettings> SPAWNERS_CODEC = Codec.unboundedMap(
            Codec.STRING.xmap(name -> MobCategory.valueOf(name.toUpperCase(Locale.ROOT)), MobCategory::m_21607_),
            SpawnerData.CODEC.listOf()).xmap(MobSpawnSettings::new, settings -> settings.spawners);

    private final Map<MobCategory, List<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
        // Only the spawners are kept in this stub. The game's settings also hold per-type spawn
        // costs and a creature spawn probability.
        this.spawners = spawners.isEmpty() ? Map.of() : new EnumMap<>(spawners);
    }

    /** getMobs: the weighted kinds of mob of the category (the game's weighted list, here a plain list) */
    public List<SpawnerData> m_151798_(MobCategory category) {
        return spawners.getOrDefault(category, List.of());
    }

    /** One kind of mob a biome spawns: its type, weight and group size. */
    public static class SpawnerData {
        /**
         * This stub never checks that minCount is at most maxCount, which the game's codec
         * rejects.
         */
        public static final Codec<SpawnerData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BuiltInRegistries.ENTITY_TYPE.byNameCodec().fieldOf("type").forGetter(data -> data.f_48404_),
                Codec.INT.fieldOf("weight").forGetter(data -> data.weight),
                Codec.INT.fieldOf("minCount").forGetter(data -> data.f_48405_),
                Codec.INT.fieldOf("maxCount").forGetter(data -> data.f_48406_))
                .apply(instance, SpawnerData::new));

        /** type */
        public final EntityType<?> f_48404_;
        private final int weight;
        /** minCount */
        public final int f_48405_;
        /** maxCount */
        public final int f_48406_;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this.f_48404_ = type;
            this.weight = weight;
            this.f_48405_ = minCount;
            this.f_48406_ = maxCount;
        }

        /** getWeight */
        public int weight() {
            return weight;
        }
    }
}
