// Stand-in for com.mojang.blaze3d.systems.RenderSystem (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
