// Stand-in for net.minecraft.world.level.levelgen.NoiseRouter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

/**
 * The density functions of one seed: aquifer noises, climate values, the initial density that
 * estimates the surface (f_209388_) and the final density that decides solid or not (f_209389_).
 */
public record NoiseRouter(DensityFunction f_209378_, DensityFunction f_209379_, DensityFunction f_209380_,
        DensityFunction f_209381_, DensityFunction f_209382_, DensityFunction f_209383_, DensityFunction f_209384_,
        DensityFunction f_209385_, DensityFunction f_209386_, DensityFunction f_209387_, DensityFunction f_209388_,
        DensityFunction f_209389_, DensityFunction f_209390_, DensityFunction f_209391_, DensityFunction f_209392_) {

    public DensityFunction temperature() {
        return f_209382_;
    }

    public DensityFunction vegetation() {
        return f_209383_;
    }

    public DensityFunction continents() {
        return f_209384_;
    }

    public DensityFunction erosion() {
        return f_209385_;
    }

    public DensityFunction depth() {
        return f_209386_;
    }

    public DensityFunction ridges() {
        return f_209387_;
    }

    public DensityFunction finalDensity() {
        return f_209389_;
    }
}
