// Stand-in for de.ixvenia.dtcblood.core.DecalBook (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcblood.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Blood decals of a level, filed by cell (a column of the grid the decals are bucketed in). A
 * decal is a rectangle of width (x) by depth (z) centred on its position.
 */
public final class DecalBook {
    /** One decal. */
    public record Ticket(double x, double y, double z, float width, float depth) {}

    private final HashMap<Long, ArrayList<Ticket>> cells = new HashMap<>();

    private static long key(int baseX, int baseZ) {
        return ((long) baseX << 32) | (baseZ & 0xFFFFFFFFL);
    }

    public synchronized void add(int baseX, int baseZ, Ticket ticket) {
        cells.computeIfAbsent(key(baseX, baseZ), k -> new ArrayList<>()).add(ticket);
    }

    public synchronized int size() {
        int size = 0;
        for (ArrayList<Ticket> tickets : cells.values()) size += tickets.size();
        return size;
    }

    /**
     * A decal of the cell that fully covers the rectangle at cx, cz, at most maxDy above or below
     * cy; null when none does.
     */
    public synchronized Ticket findCovering(int baseX, int baseZ, double cx, double cy, double cz, float width,
                                            float depth, double maxDy) {
        ArrayList<Ticket> tickets = cells.get(key(baseX, baseZ));
        if (tickets == null) return null;
        for (Ticket ticket : tickets) {
            if (Math.abs(ticket.y() - cy) > maxDy) continue;
            if (ticket.x() - ticket.width() / 2.0 <= cx - width / 2.0 && ticket.x() + ticket.width() / 2.0 >= cx + width / 2.0
                    && ticket.z() - ticket.depth() / 2.0 <= cz - depth / 2.0 && ticket.z() + ticket.depth() / 2.0 >= cz + depth / 2.0) {
                return ticket;
            }
        }
        return null;
    }

    /** A decal of the cell at the same height (within 1/16) whose rectangle overlaps; null when none. */
    public synchronized Ticket findOverlap(int baseX, int baseZ, double cx, double cy, double cz, float width,
                                           float depth) {
        ArrayList<Ticket> tickets = cells.get(key(baseX, baseZ));
        if (tickets == null) return null;
        for (Ticket ticket : tickets) {
            if (Math.abs(ticket.y() - cy) > 1.0 / 16.0) continue;
            if (Math.abs(ticket.x() - cx) * 2.0 < ticket.width() + width
                    && Math.abs(ticket.z() - cz) * 2.0 < ticket.depth() + depth) {
                return ticket;
            }
        }
        return null;
    }
}
