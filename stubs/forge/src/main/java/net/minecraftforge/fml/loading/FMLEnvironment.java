// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.loading;

import java.util.Locale;
import net.minecraftforge.api.distmarker.Dist;

/** The side the game runs as: system property fml.dist (CLIENT or DEDICATED_SERVER), a dedicated server by default. */
public class FMLEnvironment {
    /**
     * Read from fml.dist here, unlike Forge, where the loader sets the side at launch.
     */
    public static final Dist dist = Dist.valueOf(
            System.getProperty("fml.dist", Dist.DEDICATED_SERVER.name()).toUpperCase(Locale.ROOT));

    public static Dist getDist() {
        return dist;
    }
}
