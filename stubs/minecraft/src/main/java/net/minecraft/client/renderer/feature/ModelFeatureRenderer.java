// Stand-in for net.minecraft.client.renderer.feature.ModelFeatureRenderer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public static class CrumblingOverlay {
    }
}
