/*
 * Precomputes an outline and a collision shape for every state of one block and serves them by
 * state lookup. The constructor builds a shape key from the definition's shape properties and
 * picks a rotation index from the horizontal facing or axis. It then takes that index from a
 * rotation array built once per key, and collision follows the definition's collision mode.
 * outline and collision only read the two maps filled here.
 */
package com.ixnovik.cities.deko.neu;

import com.ixnovik.cities.deko.block.DekoShapes;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The outline and collision shape for each state of a block, precomputed at construction.
 */
final class NeuShapes {
    /**
     * These maps are keyed by reference, so only the state instances seen in the constructor are
     * found, and any other state gets the getOrDefault fallback.
     */
    private final Map<BlockState, VoxelShape> outline = new IdentityHashMap<>();
    private final Map<BlockState, VoxelShape> collision = new IdentityHashMap<>();

    NeuShapes(NeuDef def, Block block) {
        // One set of rotated shapes per distinct shape key, shared by all states with that key.
        Map<String, VoxelShape[]> rotatedOutline = new HashMap<>();
        Map<String, VoxelShape[]> rotatedCollision = new HashMap<>();

        for (BlockState state : block.m_49965_().m_61056_()) {
            // States that differ only in facing or axis share a key, so they reuse one rotation
            // array and differ only in turn.
            String key = key(def, state);
            int turn = turn(state);

            double[] outlineData = def.outline.get(key);
            // A key with no outline data gets Shapes.m_83144_ unrotated, whatever the turn.
            VoxelShape outlineShape = outlineData == null ? Shapes.m_83144_()
                    : rotatedOutline.computeIfAbsent(key, k -> DekoShapes.rotations(outlineData))[turn];
            outline.put(state, outlineShape);

            double[] collisionData = def.collision.get(key);
            VoxelShape collisionShape = switch (def.collisionMode) {
                case SOLID -> outlineShape;
                case NONE, DECAL -> Shapes.m_83040_();
                // CUSTOM with no collision data for this key falls back to the already rotated
                // outline shape.
                case CUSTOM -> collisionData == null ? outlineShape
                        : rotatedCollision.computeIfAbsent(key, k -> DekoShapes.rotations(collisionData))[turn];
            };
            collision.put(state, collisionShape);
        }
    }

    VoxelShape outline(BlockState state) {
        return outline.getOrDefault(state, Shapes.m_83144_());
    }

    VoxelShape collision(BlockState state) {
        return collision.getOrDefault(state, Shapes.m_83144_());
    }

    /** The values of the shape properties, comma-joined; a property the block lacks gives an empty value. */
    static String key(NeuDef def, BlockState state) {
        StringBuilder key = new StringBuilder();
        for (String property : def.shapeProps) {
            Property<?> prop = state.m_60734_().m_49965_().m_61081_(property);
            if (key.length() > 0) {
                key.append(',');
            }
            // The separator is written even for a missing property, so each slot keeps its
            // position. For example, shape properties [half, open] on a state with open=true and
            // no half property give ",true".
            key.append(prop == null ? "" : value(state, prop));
        }
        return key.toString();
    }

    static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
        return property.m_6940_(state.m_61143_(property));
    }

    /** The index into {@link DekoShapes#rotations} for the state's horizontal facing or axis. */
    static int turn(BlockState state) {
        if (state.m_61138_(BlockStateProperties.f_61374_)) {
            return DekoShapes.index(state.m_61143_(BlockStateProperties.f_61374_));
        }
        if (state.m_61138_(BlockStateProperties.f_61364_)) {
            // Only Z gives 1, and X or any other axis uses index 0, the same as having no facing.
            return state.m_61143_(BlockStateProperties.f_61364_) == Direction.Axis.Z ? 1 : 0;
        }
        return 0;
    }
}
