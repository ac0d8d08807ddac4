// Stand-in for com.mojang.math.Axis (outside code that cannot be had here): a rotation axis that makes quaternions from angles.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis f_252495_ = radians -> new Quaternionf().rotationX(-radians);
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    Axis f_252392_ = radians -> new Quaternionf().rotationY(-radians);
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** Mojang name of f_252436_ (positive Y). */
    Axis YP = f_252436_;
    Axis f_252393_ = radians -> new Quaternionf().rotationZ(-radians);
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    static Axis m_253057_(Vector3f axis) {
        return radians -> new Quaternionf().rotationAxis(radians, axis);
    }

    Quaternionf m_252961_(float radians);

    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180.0F));
    }

    default Quaternionf rotationDegrees(float degrees) {
        return m_252977_(degrees);
    }

    default Quaternionf rotation(float radians) {
        return m_252961_(radians);
    }
}
