// Stand-in for net.minecraft.server.level.TicketType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.Comparator;

import net.minecraft.world.level.ChunkPos;

/** A kind of chunk ticket: its name, how its keys order, and how long it lasts (0: until removed). */
public class TicketType<T> {
    /** The newer name of the ticket that keeps the chunks around a joining player. */
    public static final TicketType<ChunkPos> PLAYER_LOADING = m_9462_("player_loading",
            Comparator.comparingLong(ChunkPos::m_45588_));

    private final String name;
    private final Comparator<T> comparator;
    /**
     * The comparator and timeout are stored but nothing in this stub reads them; Minecraft's
     * TicketType exposes both to its chunk ticket manager.
     */
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    /** create */
    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    /** create with a lifespan in ticks */
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }



    @Override
    public String toString() {
        return name;
    }
}
