// Stand-in for net.minecraftforge.client.model.data.ModelProperty (outside code that cannot be had here); members as the pack calls them.
// Kept in the Minecraft stand-in because the loader patches this type into the game (its BakedModel names it).
package net.minecraftforge.client.model.data;

import java.util.function.Predicate;

/** A key of {@link ModelData}; its predicate decides which values it takes. */
public class ModelProperty<T> implements Predicate<T> {
    private final Predicate<T> predicate;

    public ModelProperty() {
        this(value -> true);
    }

    public ModelProperty(Predicate<T> predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(T value) {
        return predicate.test(value);
    }
}
