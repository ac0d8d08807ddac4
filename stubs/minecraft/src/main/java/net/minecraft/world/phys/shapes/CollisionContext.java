// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who asks for a collision shape: nobody in particular, or an entity. */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
        @Override
        public Entity getEntity() { return null; }
    };

    static CollisionContext empty() { return EMPTY; }
    static CollisionContext m_82749_() { return empty(); }

    static CollisionContext of(Entity entity) {
        return new CollisionContext() {
            @Override
            public Entity getEntity() { return entity; }
        };
    }
    static CollisionContext m_82750_(Entity entity) { return of(entity); }

    /** The entity asking, or null. */
    Entity getEntity();

    /**
     * This is always false here, even for a context made by of(entity). The game's entity context
     * instead reports that entity's descending state.
     */
    default boolean isDescending() { return false; }
    default boolean m_6226_() { return isDescending(); }
}
