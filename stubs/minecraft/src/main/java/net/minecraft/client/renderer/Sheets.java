// Stand-in for net.minecraft.client.renderer.Sheets (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer;

/** Render types for models drawn from the block atlas. */
public class Sheets {
    private static final RenderType CUTOUT_BLOCK_SHEET = RenderType.of("entity_cutout", "minecraft:textures/atlas/blocks.png");

    private static final RenderType TRANSLUCENT_CULL_BLOCK_SHEET = RenderType.of("entity_translucent_cull", "minecraft:textures/atlas/blocks.png");

    private Sheets() {
    }

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }

    public static RenderType m_110790_() {
        return cutoutBlockSheet();
    }

    /** translucentCullBlockSheet. */
    public static RenderType m_110792_() {
        return TRANSLUCENT_CULL_BLOCK_SHEET;
    }
}
