// Stand-in for net.minecraft.client.renderer.block.model.BlockElementRotation (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

/** A rotation of one element about an origin and an axis, by an angle in degrees. */
public record BlockElementRotation(Vector3f origin, Direction.Axis axis, float angle, boolean rescale) {
}
