/*
 * Replaces how a visitor maps marker density functions, with the split decided by
 * DtcDensityMapMemo.ownedMarker.
 */
package de.quavero.dtc.biomes.mixin;

import de.quavero.dtc.biomes.worldgen.DtcDensityMapMemo;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Leaves markers owned by {@link DtcDensityMapMemo} unmapped; all others are
 * mapped as usual.
 */
@Mixin(DensityFunctions.MarkerOrMarked.class)
public interface DtcDensityMarkerMapMixin {
    @Overwrite
    default DensityFunction m_207456_(DensityFunction.Visitor visitor) {
        if (DtcDensityMapMemo.ownedMarker(this)) {
            // The same instance comes back, and neither the inner function nor the visitor sees
            // it.
            return (DensityFunction) this;
        }
        DensityFunctions.MarkerOrMarked self = (DensityFunctions.MarkerOrMarked) this;
        // The inner m_207056_ function is mapped first, wrapped in a new Marker with m_207136_,
        // and only then handed to the visitor.
        return visitor.m_214017_(new DensityFunctions.Marker(self.m_207136_(),
                self.m_207056_().m_207456_(visitor)));
    }
}
