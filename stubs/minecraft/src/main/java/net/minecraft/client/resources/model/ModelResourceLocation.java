// Stand-in for net.minecraft.client.resources.model.ModelResourceLocation (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model id: a resource id with a variant ("inventory", or the block state's properties). */
public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation id, String variant) {
        super(id.getNamespace(), id.getPath());
        // Keeps the variant as given, so "Inventory" and "inventory" are different ids here,
        // whereas the game's ModelResourceLocation lowercases the variant.
        this.variant = variant;
    }

    public ModelResourceLocation(String namespace, String path, String variant) {
        super(namespace, path);
        this.variant = variant;
    }

    @Override
    public String toString() {
        return super.toString() + "#" + variant;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ModelResourceLocation model && super.equals(model)
                && variant.equals(model.variant);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + variant.hashCode();
    }
}
