// Stand-in for net.minecraft.world.level.levelgen.carver.CarverDebugSettings (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.carver;

/** Whether a carver marks what it cuts instead of cutting it (a debugging aid; off by default). */
public class CarverDebugSettings {
    /** DEFAULT. */
    public static final CarverDebugSettings f_159117_ = new CarverDebugSettings(false);

    private final boolean debugMode;

    public CarverDebugSettings(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
