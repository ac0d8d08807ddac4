// Stand-in for com.mojang.blaze3d.shaders.FogShape (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.shaders;

/** How fog distance is measured: as a sphere around the camera or as a cylinder. */
public enum FogShape {
    /**
     * Unlike the game's enum, these constants carry no shader index.
     */
    SPHERE,
    CYLINDER
}
