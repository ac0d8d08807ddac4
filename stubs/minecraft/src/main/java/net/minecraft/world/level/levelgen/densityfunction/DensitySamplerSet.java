// Stand-in for net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;

/** The bound samplers of a router's functions, one per function. */
public final class DensitySamplerSet {
    private final Map<DensityFunction, DensitySampler.Bound> samplers = new LinkedHashMap<>();
    private final NoiseRouter router;

    public DensitySamplerSet(NoiseRouter router) {
        this.router = router;
    }

    public NoiseRouter router() {
        return router;
    }

    /** The sampler of a function, made once. */
    public synchronized DensitySampler.Bound bind(DensityFunction function) {
        return samplers.computeIfAbsent(function, DensitySampler.Bound::new);
    }
}
