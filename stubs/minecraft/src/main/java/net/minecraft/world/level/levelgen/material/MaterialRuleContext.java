// Stand-in for net.minecraft.world.level.levelgen.material.MaterialRuleContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.material;

/**
 * Where a material rule is applied: the column (block x and z), the depth of its surface layer and the lowest
 * surface level around it.
 */
public class MaterialRuleContext {
    private int blockX;
    private int blockZ;
    private int surfaceDepth;
    private int minSurfaceLevel;

    /** Moves to a column. */
    public void updateXZ(int x, int z, int surfaceDepth, int minSurfaceLevel) {
        this.blockX = x;
        this.blockZ = z;
        this.surfaceDepth = surfaceDepth;
        this.minSurfaceLevel = minSurfaceLevel;
    }

    /** The lowest surface level around the column. */
    public int getMinSurfaceLevel() {
        return minSurfaceLevel;
    }
}
