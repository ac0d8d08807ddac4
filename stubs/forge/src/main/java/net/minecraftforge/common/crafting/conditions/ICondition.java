// Stand-in for net.minecraftforge.common.crafting.conditions.ICondition (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.crafting.conditions;

import java.util.Collection;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A condition on loading a data-pack entry. */
public interface ICondition {
    ResourceLocation getID();

    boolean test(IContext context);

    /** What a condition may consult while data packs load: the tags loaded so far. */
    interface IContext {
        /** A context that knows no tags. */
        IContext EMPTY = new IContext() {
            @Override
            public <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(
                    ResourceKey<? extends net.minecraft.core.Registry<T>> registry) {
                return Map.of();
            }
        };

        /** The tags of one registry, by tag name. */
        <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(
                ResourceKey<? extends net.minecraft.core.Registry<T>> registry);
    }
}
