// Stand-in for net.minecraft.world.level.levelgen.densityfunction.DensityVolume (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.densityfunction;

/**
 * A grid of sample points: sizeX by sizeY by sizeZ points from (minX, minY, minZ), stepX, stepY and
 * stepZ blocks apart. Points are indexed x fastest, then z, then y.
 */
public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ, int stepX, int stepY,
        int stepZ) {
    public DensityVolume {
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            throw new IllegalArgumentException("empty volume " + sizeX + "x" + sizeY + "x" + sizeZ);
        }
    }

    public int size() {
        return sizeX * sizeY * sizeZ;
    }

    /** The index of the point (x, y, z) of the grid, without bounds checks. */
    public int indexUnchecked(int x, int y, int z) {
        return (y * sizeZ + z) * sizeX + x;
    }

    public int blockX(int x) {
        return minX + x * stepX;
    }

    public int blockY(int y) {
        return minY + y * stepY;
    }

    public int blockZ(int z) {
        return minZ + z * stepZ;
    }
}
