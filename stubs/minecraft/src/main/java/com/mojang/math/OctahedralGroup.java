// Stand-in for com.mojang.math.OctahedralGroup (outside code that cannot be had here): the 48 symmetries of a cube (axis permutations with sign flips).
package com.mojang.math;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

public enum OctahedralGroup {
    IDENTITY(new int[]{0, 1, 2}, new int[]{1, 1, 1}),
    INVERT_Z(new int[]{0, 1, 2}, new int[]{1, 1, -1}),
    INVERT_Y(new int[]{0, 1, 2}, new int[]{1, -1, 1}),
    MAP_XYZ_PNN(new int[]{0, 1, 2}, new int[]{1, -1, -1}),
    INVERT_X(new int[]{0, 1, 2}, new int[]{-1, 1, 1}),
    MAP_XYZ_NPN(new int[]{0, 1, 2}, new int[]{-1, 1, -1}),
    MAP_XYZ_NNP(new int[]{0, 1, 2}, new int[]{-1, -1, 1}),
    INVERSION(new int[]{0, 1, 2}, new int[]{-1, -1, -1}),
    MAP_XZY_PPP(new int[]{0, 2, 1}, new int[]{1, 1, 1}),
    MAP_XZY_PPN(new int[]{0, 2, 1}, new int[]{1, 1, -1}),
    MAP_XZY_PNP(new int[]{0, 2, 1}, new int[]{1, -1, 1}),
    MAP_XZY_PNN(new int[]{0, 2, 1}, new int[]{1, -1, -1}),
    MAP_XZY_NPP(new int[]{0, 2, 1}, new int[]{-1, 1, 1}),
    MAP_XZY_NPN(new int[]{0, 2, 1}, new int[]{-1, 1, -1}),
    MAP_XZY_NNP(new int[]{0, 2, 1}, new int[]{-1, -1, 1}),
    MAP_XZY_NNN(new int[]{0, 2, 1}, new int[]{-1, -1, -1}),
    MAP_YXZ_PPP(new int[]{1, 0, 2}, new int[]{1, 1, 1}),
    MAP_YXZ_PPN(new int[]{1, 0, 2}, new int[]{1, 1, -1}),
    MAP_YXZ_PNP(new int[]{1, 0, 2}, new int[]{1, -1, 1}),
    MAP_YXZ_PNN(new int[]{1, 0, 2}, new int[]{1, -1, -1}),
    MAP_YXZ_NPP(new int[]{1, 0, 2}, new int[]{-1, 1, 1}),
    MAP_YXZ_NPN(new int[]{1, 0, 2}, new int[]{-1, 1, -1}),
    MAP_YXZ_NNP(new int[]{1, 0, 2}, new int[]{-1, -1, 1}),
    MAP_YXZ_NNN(new int[]{1, 0, 2}, new int[]{-1, -1, -1}),
    MAP_YZX_PPP(new int[]{1, 2, 0}, new int[]{1, 1, 1}),
    MAP_YZX_PPN(new int[]{1, 2, 0}, new int[]{1, 1, -1}),
    MAP_YZX_PNP(new int[]{1, 2, 0}, new int[]{1, -1, 1}),
    MAP_YZX_PNN(new int[]{1, 2, 0}, new int[]{1, -1, -1}),
    MAP_YZX_NPP(new int[]{1, 2, 0}, new int[]{-1, 1, 1}),
    MAP_YZX_NPN(new int[]{1, 2, 0}, new int[]{-1, 1, -1}),
    MAP_YZX_NNP(new int[]{1, 2, 0}, new int[]{-1, -1, 1}),
    MAP_YZX_NNN(new int[]{1, 2, 0}, new int[]{-1, -1, -1}),
    MAP_ZXY_PPP(new int[]{2, 0, 1}, new int[]{1, 1, 1}),
    MAP_ZXY_PPN(new int[]{2, 0, 1}, new int[]{1, 1, -1}),
    MAP_ZXY_PNP(new int[]{2, 0, 1}, new int[]{1, -1, 1}),
    MAP_ZXY_PNN(new int[]{2, 0, 1}, new int[]{1, -1, -1}),
    MAP_ZXY_NPP(new int[]{2, 0, 1}, new int[]{-1, 1, 1}),
    MAP_ZXY_NPN(new int[]{2, 0, 1}, new int[]{-1, 1, -1}),
    MAP_ZXY_NNP(new int[]{2, 0, 1}, new int[]{-1, -1, 1}),
    MAP_ZXY_NNN(new int[]{2, 0, 1}, new int[]{-1, -1, -1}),
    MAP_ZYX_PPP(new int[]{2, 1, 0}, new int[]{1, 1, 1}),
    MAP_ZYX_PPN(new int[]{2, 1, 0}, new int[]{1, 1, -1}),
    MAP_ZYX_PNP(new int[]{2, 1, 0}, new int[]{1, -1, 1}),
    MAP_ZYX_PNN(new int[]{2, 1, 0}, new int[]{1, -1, -1}),
    MAP_ZYX_NPP(new int[]{2, 1, 0}, new int[]{-1, 1, 1}),
    MAP_ZYX_NPN(new int[]{2, 1, 0}, new int[]{-1, 1, -1}),
    MAP_ZYX_NNP(new int[]{2, 1, 0}, new int[]{-1, -1, 1}),
    MAP_ZYX_NNN(new int[]{2, 1, 0}, new int[]{-1, -1, -1});

    /** Output axis i takes input axis permutation[i], times sign[i]. */
    private final int[] permutation;
    private final int[] sign;

    OctahedralGroup(int[] permutation, int[] sign) {
        this.permutation = permutation;
        this.sign = sign;
    }

    /** The direction this symmetry turns the given one into. */
    public Direction m_56528_(Direction direction) {
        Vec3i normal = direction.getNormal();
        int[] in = {normal.getX(), normal.getY(), normal.getZ()};
        int[] out = new int[3];
        for (int i = 0; i < 3; i++) out[i] = sign[i] * in[permutation[i]];
        return Direction.fromNormal(out[0], out[1], out[2]);
    }

    public Direction rotate(Direction direction) {
        return m_56528_(direction);
    }

}
