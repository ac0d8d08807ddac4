/*
 * Confirms that a live block state is exactly a palette prop. matches first lets
 * ConstructionEndAssetPalette approve the slot, block id and properties. It then compares the
 * state's registry id and full property map with them, rejects states that fail the plain-block
 * tests, and finally compares the state's collision shape with BOXES turned by shape to the named
 * facing. Any mismatch or runtime exception yields false.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.ConstructionEndAssetPalette;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;

import de.calsator.world.port211.Port211;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Runtime check that a resolved construction-end prop (warning sign, cement bags) is the live block
 * the palette names, in the facing it names, with the prop's authored silhouette: a dry, plain
 * block state (no block entity, no fluid, not falling) whose collision shape is the prop's boxes
 * turned to its facing.
 */
final class ConstructionEndRuntimeShape {
    /**
     * The props' boxes {x1, y1, z1, x2, y2, z2} in pixels, authored for NORTH, as the construction
     * blocks build their shapes.
     */
    private static final Map<MaterialRole, double[][]> BOXES = new EnumMap<>(Map.of(
            MaterialRole.CONSTRUCTION_WARNING_SIGN, new double[][] {
                    {3, 0, 4, 13, 1, 12}, {7, 1, 7, 9, 8, 9}, {1, 8, 7, 15, 16, 9}},
            MaterialRole.CONSTRUCTION_CEMENT_BAGS, new double[][] {
                    {1, 0, 1, 7.5, 5, 15}, {8.5, 0, 1, 15, 5, 15},
                    {2, 5, 2, 14, 10, 7.5}, {2, 5, 8.5, 14, 10, 14}}));

    private ConstructionEndRuntimeShape() {
    }

    /**
     * Whether the state is exactly the slot's construction prop: the palette's block id and one
     * horizontal facing, the live state carrying that id and exactly those properties, and the
     * live collision shape equal to the authored one for that facing.
     */
    static boolean matches(MaterialSlot slot, String blockId, Map<String, String> properties, BlockState state) {
        try {
            if (slot == null || blockId == null || properties == null || state == null
                    || !ConstructionEndAssetPalette.matchesAsset(slot, blockId, properties)) {
                return false;
            }
            // Only roles with authored boxes can match; any other role is false even when the
            // palette approved it.
            double[][] boxes = BOXES.get(slot.role());
            if (boxes == null) {
                return false;
            }
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            if (id == null || !id.toString().equals(blockId)) {
                return false;
            }
            // Collects the live properties by name into a sorted map; a name seen twice rejects
            // the state. The map must then equal the given properties exactly, with no property
            // extra or missing.
            TreeMap<String, String> live = new TreeMap<>();
            for (Property.Value<?> value : Port211.values(state)) {
                if (live.put(value.f_61712_().m_61708_(), Port211.valueName(value)) != null) {
                    return false;
                }
            }
            if (!live.equals(properties)) {
                return false;
            }
            // All three flag calls and the FallingBlock test must come out as a plain block, or
            // the state is rejected before its shape is built.
            if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_()
                    || state.m_60734_() instanceof FallingBlock) {
                return false;
            }
            // Only the four horizontal facings map to quarter turns, and any other value gives -1.
            // A missing FACING entry makes the switch on a null string throw, which the catch also
            // turns into false.
            int turns = switch (properties.get(ConstructionEndAssetPalette.FACING)) {
                case "north" -> 0;
                case "east" -> 1;
                case "south" -> 2;
                case "west" -> 3;
                default -> -1;
            };
            if (turns < 0) {
                return false;
            }
            // The shape is taken at the origin of the empty block getter, so it cannot depend on
            // neighbouring blocks.
            VoxelShape actual = state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            // The live shape and the authored shape for this facing are compared through what
            // m_83299_ returns for each, using equals.
            return actual.m_83299_().equals(shape(boxes, turns).m_83299_());
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * The boxes turned a quarter turn at a time, NORTH toward EAST: x becomes 16 minus z and z
     * becomes x; y is unchanged. The boxes are joined in their authored order.
     */
    static VoxelShape shape(double[][] boxes, int turns) {
        VoxelShape shape = Shapes.m_83040_();
        for (double[] box : boxes) {
            double x1 = box[0];
            double z1 = box[2];
            double x2 = box[3];
            double z2 = box[5];
            // Each turn maps (x1, x2, z1, z2) to (16 - z2, 16 - z1, x1, x2). For example, the sign
            // base {3, 0, 4, 13, 1, 12} after one turn spans x 4 to 12 and z 3 to 13.
            for (int turn = 0; turn < turns; turn++) {
                double nx1 = 16.0 - z2;
                double nx2 = 16.0 - z1;
                z1 = x1;
                z2 = x2;
                x1 = nx1;
                x2 = nx2;
            }
            // Each turned box, given in pixels, is joined onto the running shape in authored
            // order.
            shape = Shapes.m_83110_(shape, Block.m_49796_(x1, box[1], z1, x2, box[4], z2));
        }
        return shape;
    }
}
