package com.ixnovik.cities.deko.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shape helpers, with boxes given in 16ths and rotated per facing. */
public final class DekoShapes {
	private DekoShapes() {}

	/** Rotates the given boxes in 90° steps around the block's vertical axis; index 0 faces north. */
	public static VoxelShape[] rotations(double... boxCoords) {
		VoxelShape[] shapes = new VoxelShape[4];

		for (int rotation = 0; rotation < 4; rotation++) {
			VoxelShape shape = Shapes.m_83040_();

			// Coordinates are read in groups of six (x1, y1, z1, x2, y2, z2). A trailing group of
			// fewer than six is ignored, and passing no coordinates gives four empty shapes.
			for (int i = 0; i + 5 < boxCoords.length; i += 6) {
				shape = Shapes.m_83110_(shape,
					rotated(rotation, boxCoords[i], boxCoords[i + 1], boxCoords[i + 2],
						boxCoords[i + 3], boxCoords[i + 4], boxCoords[i + 5]));
			}

			shapes[rotation] = shape.m_83296_();
		}

		return shapes;
	}

	/** Shape-array index of a facing: north, east, south, west; anything else maps to 0. */
	public static int index(Direction direction) {
		// Must follow the rotation order used above. Vertical directions fall back to the north
		// shape.
		return switch (direction) {
			case EAST -> 1;
			case SOUTH -> 2;
			case WEST -> 3;
			default -> 0;
		};
	}

	private static VoxelShape rotated(int rotation, double x1, double y1, double z1,
					  double x2, double y2, double z2) {
		return switch (rotation) {
			// Rotation 1 maps (x, z) to (16 - z, x). A box at x 5.5..10.5, z 15.25..16 ends up at
			// x 0..0.75, z 5.5..10.5. Y never changes.
			case 1 -> Block.m_49796_(16 - z2, y1, x1, 16 - z1, y2, x2);
			case 2 -> Block.m_49796_(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
			case 3 -> Block.m_49796_(z1, y1, 16 - x2, z2, y2, 16 - x1);
			default -> Block.m_49796_(x1, y1, z1, x2, y2, z2);
		};
	}
}
