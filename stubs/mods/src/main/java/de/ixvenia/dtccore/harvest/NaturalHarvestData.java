// Stand-in for de.ixvenia.dtccore.harvest.NaturalHarvestData (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.harvest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Immutable record of naturally generated blocks a player may harvest once (ore origin): each cell
 * holds a packed position, the block state it had, and whether it was harvested. Changes return a
 * new instance.
 */
public final class NaturalHarvestData {
    public static final NaturalHarvestData EMPTY = new NaturalHarvestData(List.of());

    public record Cell(long position, String state, boolean spent) {
        public Cell {
            Objects.requireNonNull(state, "state");
        }
    }

    private final List<Cell> cells;

    public NaturalHarvestData(List<Cell> cells) {
        List<Cell> copy = new ArrayList<>(cells.size());
        for (Cell cell : cells) copy.add(Objects.requireNonNull(cell, "cell"));
        this.cells = List.copyOf(copy);
    }

    public List<Cell> cells() {
        return cells;
    }

    /** The cell at the position, or null. */
    public Cell find(long position) {
        for (Cell cell : cells) if (cell.position() == position) return cell;
        return null;
    }

    /** Adds an unspent cell; a position already recorded returns this unchanged. */
    public NaturalHarvestData record(long position, String state) {
        if (find(position) != null) return this;
        List<Cell> next = new ArrayList<>(cells);
        next.add(new Cell(position, state, false));
        return new NaturalHarvestData(next);
    }

    /** Marks the cell spent; an absent or spent cell returns this unchanged. */
    public NaturalHarvestData consume(long position) {
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            if (cell.position() != position) continue;
            if (cell.spent()) return this;
            List<Cell> next = new ArrayList<>(cells);
            next.set(i, new Cell(position, cell.state(), true));
            return new NaturalHarvestData(next);
        }
        return this;
    }
}
