/*
 * Describes one model part: quads per optional face direction, ambient occlusion, a particle
 * material and material flags.
 */
package de.quavero.dtc.biomes.client.render.port211;

import java.util.List;

import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public interface BlockStateModelPart {

    List<BakedQuad> getQuads(@Nullable final Direction direction);

    boolean useAmbientOcclusion();

    /**
     * Maps true to DEFAULT and false to FALSE, so this default never returns TriState.TRUE.
     */
    default TriState ambientOcclusion() {
        return useAmbientOcclusion() ? TriState.DEFAULT : TriState.FALSE;
    }

    Material.Baked particleMaterial();

    int materialFlags();
}
