// Stand-in for net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Collects the pieces of a structure start while it is built. */
public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    /** addPiece. */
    public void m_142679_(StructurePiece piece) {
        pieces.add(piece);
    }

    /** build: the pieces so far. */
    public List<StructurePiece> m_192780_() {
        // Returns a copied list, where Minecraft wraps the pieces in a PiecesContainer.
        return List.copyOf(pieces);
    }
}
