// Stand-in for net.minecraft.world.level.levelgen.Beardifier (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Adds density around structure pieces that ask for terrain adaptation: inside a piece's box the
 * terrain is pushed to be solid below the piece's floor and open above it.
 */
public class Beardifier implements DensityFunctions.BeardifierOrMarker {
    private final List<Rigid> pieces = new ArrayList<>();
    private final List<Object> junctions = new ArrayList<>();

    /** A piece box and the y its ground level sits at. */
    public record Rigid(BoundingBox box, int groundLevelDelta) {
    }

    public Beardifier(Iterator<?> pieceIterator, Iterator<?> junctionIterator) {
        while (pieceIterator.hasNext()) {
            Object next = pieceIterator.next();
            if (next instanceof Rigid rigid) {
                pieces.add(rigid);
            }
        }
        junctionIterator.forEachRemaining(junctions::add);
    }

    @Override
    public double m_207386_(DensityFunction.FunctionContext context) {
        int x = context.m_207115_();
        int y = context.m_207114_();
        int z = context.m_207113_();
        double density = 0.0;
        for (Rigid rigid : pieces) {
            BoundingBox box = rigid.box();
            if (x >= box.m_162395_() && x <= box.m_162399_() && z >= box.m_162398_() && z <= box.m_162401_()) {
                int floor = box.m_162396_() + rigid.groundLevelDelta();
                // A flat ±0.5, only inside the box's columns; the game's beardifier spreads a
                // smooth kernel weight past the box and adds junction terms, while the junctions
                // here are kept but never read.
                density += y < floor ? 0.5 : (y <= box.m_162400_() ? -0.5 : 0.0);
            }
        }
        return density;
    }

    @Override
    public double m_207402_() {
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public double m_207401_() {
        return Double.POSITIVE_INFINITY;
    }
}
