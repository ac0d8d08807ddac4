// Stand-in for net.minecraft.world.entity.EntityType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A kind of entity: its factory, category, size and id. */
public class EntityType<T extends Entity> {
    /** ITEM */
    public static final EntityType<ItemEntity> f_20461_ = register("item",
            Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC)
            .m_20699_(0.25F, 0.25F));
    /** PLAYER: players are made by the server, not by the type */
    public static final EntityType<Player> f_20532_ = register("player",
            Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC)
            .m_20698_().m_20699_(0.6F, 1.8F));
    /** VILLAGER */
    public static final EntityType<Villager> f_20492_ = register("villager",
            Builder.<Villager>m_20704_(Villager::new, MobCategory.MISC)
            .m_20699_(0.6F, 1.95F));
    /** ZOMBIE */
    public static final EntityType<Zombie> f_20501_ = register("zombie",
            Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER)
            .m_20699_(0.6F, 1.95F));
    /** ZOMBIE_VILLAGER, HUSK, DROWNED: the zombie kinds, made here as plain zombies of their own type */
    public static final EntityType<Zombie> f_20530_ = register("zombie_villager",
            Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER)
            .m_20699_(0.6F, 1.95F));
    public static final EntityType<Zombie> f_20458_ = register("husk",
            Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER)
            .m_20699_(0.6F, 1.95F));
    public static final EntityType<Zombie> f_20562_ = register("drowned",
            Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER)
            .m_20699_(0.6F, 1.95F));

    /** Builds the vanilla type under minecraft:path and registers it in the entity type registry. */
    private static <T extends Entity> EntityType<T> register(String path, Builder<T> builder) {
        return net.minecraft.core.Registry.m_122965_(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
                "minecraft:" + path, builder.m_20712_("minecraft:" + path));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean serialize;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean serialize,
            boolean fireImmune, int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
    }

    /** create: a new entity of this type in the level, not yet added to it */
    public T m_20615_(Level level) {
        // Gives whatever the factory returns, without checking the level's enabled features;
        // Minecraft returns null when the type's feature flags are off. Here only the player
        // factory gives null.
        return factory.m_20721_(this, level);
    }

    /**
     * create: the entity saved in the tag (its type from the "id" entry), loaded from the tag but not yet added
     * to the level; empty for a missing or unknown id.
     */
    public static java.util.Optional<Entity> m_20642_(net.minecraft.nbt.CompoundTag tag, Level level) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("id"));
        if (id == null || !net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return java.util.Optional.empty();
        }
        Entity entity = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(id).m_20615_(level);
        if (entity == null) {
            return java.util.Optional.empty();
        }
        entity.m_20258_(tag);
        return java.util.Optional.of(entity);
    }


    /** getCategory */
    public MobCategory m_20674_() {
        return category;
    }

    /** getDefaultLootTable: entities/<path> in the type's namespace */
    public net.minecraft.resources.ResourceLocation m_20677_() {
        net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.m_135820_(id);
        return new net.minecraft.resources.ResourceLocation(key.m_135827_(), "entities/" + key.m_135815_());
    }

    /** getWidth */
    public float m_20678_() {
        return width;
    }

    /** getHeight */
    public float m_20680_() {
        return height;
    }





    /** builtInRegistryHolder: this type's entry in the entity type registry */
    public net.minecraft.core.Holder<EntityType<?>> m_204041_() {
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this);
    }

    /** getDescriptionId: "entity.<namespace>.<path>" */
    public String m_20675_() {
        return "entity." + id.replace(':', '.');
    }

    /** getDescription */
    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    @Override
    public String toString() {
        return id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        /** Builds the vanilla type under minecraft:path and registers it in the entity type registry. */
    private static <T extends Entity> EntityType<T> register(String path, Builder<T> builder) {
        return net.minecraft.core.Registry.m_122965_(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
                "minecraft:" + path, builder.m_20712_("minecraft:" + path));
    }

    private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean serialize = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** noSave */
        public Builder<T> m_20698_() {
            this.serialize = false;
            return this;
        }

        /** fireImmune */
        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        /** clientTrackingRange */
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** updateInterval */
        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /** build: the id is the full registry name */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, width, height, serialize, fireImmune, clientTrackingRange,
                    updateInterval, id);
        }
    }
}
