// Stand-in for net.minecraft.world.level.levelgen.GenerationStep (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

/** The carving and decoration steps, in the order they run. */
public class GenerationStep {
    public enum Carving {
        AIR("air"),
        LIQUID("liquid");

        private final String name;

        Carving(String name) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }
    }

    public enum Decoration {
        RAW_GENERATION("raw_generation"),
        LAKES("lakes"),
        LOCAL_MODIFICATIONS("local_modifications"),
        UNDERGROUND_STRUCTURES("underground_structures"),
        SURFACE_STRUCTURES("surface_structures"),
        STRONGHOLDS("strongholds"),
        UNDERGROUND_ORES("underground_ores"),
        UNDERGROUND_DECORATION("underground_decoration"),
        FLUID_SPRINGS("fluid_springs"),
        VEGETAL_DECORATION("vegetal_decoration"),
        TOP_LAYER_MODIFICATION("top_layer_modification");

        private final String name;

        Decoration(String name) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }
    }
}
