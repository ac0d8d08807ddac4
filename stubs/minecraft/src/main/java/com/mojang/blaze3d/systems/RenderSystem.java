// Stand-in for com.mojang.blaze3d.systems.RenderSystem (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.systems;

/** Render state switches; without a GPU only the state itself is kept so it can be read back. */
public class RenderSystem {
    private static boolean blend;
    private static boolean defaultBlendFunc;
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};

    private RenderSystem() {
    }

    /**
     * No render-thread check is made here, unlike the game, which asserts it before changing blend
     * state.
     */
    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
        defaultBlendFunc = true;
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    public static boolean isDefaultBlendFunc() {
        return defaultBlendFunc;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR.clone();
    }
}
