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
    /**
     * Spectators are kept here, unlike Minecraft, whose two-argument form drops them.
     */
    default List<Entity> getEntities(Entity except, AABB box) { return m_6249_(except, box, e -> true); }
    default List<Entity> m_45933_(Entity except, AABB box) { return getEntities(except, box); }
    default List<? extends Player> players() { return m_6907_(); }

    /** The nearest player within distance (any distance if negative) passing the filter, or null. */
    default Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.m_20275_(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }
    default Player m_5788_(double x, double y, double z, double distance, Predicate<Entity> filter) { return getNearestPlayer(x, y, z, distance, filter); }
    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        // Here true keeps every player, spectators too, and false drops creative and spectator
        // players; in Minecraft true drops creative and spectator players and false drops
        // spectators only.
        return getNearestPlayer(x, y, z, distance, e -> creativePlayers || !(e instanceof Player p && (p.m_7500_() || p.m_5833_())));
    }
    default Player m_45924_(double x, double y, double z, double distance, boolean creativePlayers) { return getNearestPlayer(x, y, z, distance, creativePlayers); }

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
