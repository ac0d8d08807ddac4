// Stand-in for net.minecraft.client.renderer.feature.ModelFeatureRenderer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.feature;

/** Draws submitted models. */
public class ModelFeatureRenderer {
    /** How far a block is broken, for the crack overlay (0..9). */
    public record CrumblingOverlay(int progress) {
    }
}
