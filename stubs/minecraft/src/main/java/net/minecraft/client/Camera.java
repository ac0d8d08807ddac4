// Stand-in for net.minecraft.client.Camera (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** The view point: its position and the fluid it is in; it counts as initialized once placed. */
public class Camera {
    private boolean initialized;
    private Vec3 position;
    private FogType fluidInCamera;

    /** Places the camera. */
    public void setup(Vec3 position, FogType fluidInCamera) {
        this.position = position;
        this.fluidInCamera = fluidInCamera;
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 getPosition() {
        return position;
    }

    /**
     * Before setup this and getPosition give null; the game's camera gives FogType.NONE and
     * Vec3.ZERO there.
     */
    public FogType getFluidInCamera() {
        return fluidInCamera;
    }

    public boolean m_90593_() {
        return isInitialized();
    }

    public Vec3 m_90583_() {
        return getPosition();
    }

    public FogType m_167685_() {
        return getFluidInCamera();
    }
}
