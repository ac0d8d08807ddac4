// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParam (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

/** A named, typed value a loot roll can be given (origin, this entity, tool ...). */
public class LootContextParam<T> {
    private final ResourceLocation name;

    public LootContextParam(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() { return name; }
    public ResourceLocation m_81284_() { return name; }

    @Override
    public String toString() { return "<parameter " + name + ">"; }
}
