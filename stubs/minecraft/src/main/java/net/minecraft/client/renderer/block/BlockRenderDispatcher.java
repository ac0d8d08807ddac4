// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block;

/** Draws blocks and models; holds the model renderer. */
public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public ModelBlockRenderer m_110937_() {
        return getModelRenderer();
    }
}
