// Stand-in for com.mojang.blaze3d.vertex.PoseStack (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
    }
}
