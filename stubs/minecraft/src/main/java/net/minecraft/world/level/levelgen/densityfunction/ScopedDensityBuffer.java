// Stand-in for net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.densityfunction;

/** The values of a sampled volume, valid until closed. */
public final class ScopedDensityBuffer implements AutoCloseable {
    private double[] values;

    public ScopedDensityBuffer(double[] values) {
        this.values = values;
    }

    public double get(int index) {
        if (values == null) {
            throw new IllegalStateException("density buffer already closed");
        }
        return values[index];
    }

    public int size() {
        return values == null ? 0 : values.length;
    }

    @Override
    public void close() {
        values = null;
    }
}
