// Stand-in for de.ixvenia.dtcdecor.spec.BlockSpec (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcdecor.spec;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The definition of a decor block: its id and, per shape key (a facing, or a facing plus
 * variant), the boxes of its shape in sixteenths of a block.
 */
public final class BlockSpec {
    private final String id;
    private final Map<String, List<double[]>> shapes;

    public BlockSpec(String id, Map<String, List<double[]>> shapes) {
        this.id = Objects.requireNonNull(id, "id");
        this.shapes = Map.copyOf(shapes);
    }

    public String id() {
        return id;
    }

    /** The boxes for the key, else those of "north", else none. */
    public List<double[]> boxesFor(String shapeKey) {
        List<double[]> boxes = shapes.get(shapeKey);
        if (boxes == null) boxes = shapes.get("north");
        return boxes == null ? List.of() : boxes;
    }
}
