/*
 * Holds three RenderType constants, each taken once from a static RenderType factory when the
 * class loads.
 */
package de.quavero.dtc.biomes.client.render.port211;

import net.minecraft.client.renderer.RenderType;

public final class ChunkSectionLayer {
    public static final RenderType SOLID = RenderType.m_110451_();
    public static final RenderType CUTOUT = RenderType.m_110457_();
    public static final RenderType TRANSLUCENT = RenderType.m_110466_();

    private ChunkSectionLayer() {
    }
}
