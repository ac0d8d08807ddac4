// Stand-in for net.minecraft.world.entity.EntityType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

public class EntityType<T0> {
    public static class Builder {
    }
    public static class EntityFactory {
    }
}
