/*
 * Reports the running distribution by comparing FMLEnvironment.dist with Dist.CLIENT; a dedicated
 * server always answers false.
 */
package de.calsator.world.port201;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Which distribution this process runs as ({@code FMLEnvironment.dist}). */
public final class PortSides {
    private PortSides() {
    }

    /** True in the client distribution (which also hosts the integrated server). */
    public static boolean isClientDist() {
        return FMLEnvironment.dist == Dist.CLIENT;
    }
}
