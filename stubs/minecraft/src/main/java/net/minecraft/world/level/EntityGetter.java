// Stand-in for net.minecraft.world.level.EntityGetter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Finds the entities of a level. */
public interface EntityGetter {
    /** getEntities(except, box, filter): every entity but except whose box meets the given box and that passes the filter. */
    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter);
    /** players(). */
    List<? extends Player> m_6907_();

    default List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) { return m_6249_(except, box, filter); }
    default List<Entity> getEntities(Entity except, AABB box) { return m_6249_(except, box, e -> true); }
    default List<Entity> m_45933_(Entity except, AABB box) { return getEntities(except, box); }
    default List<? extends Player> players() { return m_6907_(); }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : m_6249_(null, box, e -> true)) {
            if (type.isInstance(e)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }
    default <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { return getEntitiesOfClass(type, box, filter); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return getEntitiesOfClass(type, box); }
}
