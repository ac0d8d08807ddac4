// Stand-in for net.minecraft.client.renderer.FogRenderer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer;

/** Fog setup. */
public class FogRenderer {
    private FogRenderer() {
    }

    /** Whether fog is being set up for the sky or for the terrain. */
    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
