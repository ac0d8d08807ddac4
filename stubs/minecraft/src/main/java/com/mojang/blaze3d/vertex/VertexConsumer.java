// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.vertex;

public class VertexConsumer {
}
