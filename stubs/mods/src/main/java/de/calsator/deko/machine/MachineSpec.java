// Stand-in for de.calsator.deko.machine.MachineSpec (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.machine;

import java.util.List;

/**
 * A machine model: how many states it shows (off, running, ...), and per state the boxes of each
 * of its parts (sixteenths, modelled facing north). {@code boxes} are the boxes of state 0.
 */
public final class MachineSpec {
    public final String id;
    public final int states;
    public final List<List<double[]>> boxes;
    public final List<List<List<double[]>>> boxesByState;

    public MachineSpec(String id, List<List<List<double[]>>> boxesByState) {
        if (boxesByState.isEmpty() || boxesByState.get(0).isEmpty()) throw new IllegalArgumentException("A machine needs a part");
        this.id = id;
        this.boxesByState = List.copyOf(boxesByState.stream().map(parts -> List.copyOf(parts)).toList());
        this.boxes = this.boxesByState.get(0);
        this.states = this.boxesByState.size();
    }

    /** Number of parts (blocks) of the machine. */
    public int parts() {
        return boxes.size();
    }
}
