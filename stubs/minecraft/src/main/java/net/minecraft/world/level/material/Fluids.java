// Stand-in for net.minecraft.world.level.material.Fluids (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla fluids, registered in BuiltInRegistries.FLUID. */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid.Empty());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingLiquid(true));
    public static final FlowingFluid WATER = register("water", new SourceLiquid(true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new FlowingLiquid(false));
    public static final FlowingFluid LAVA = register("lava", new SourceLiquid(false));

    public static final Fluid f_76191_ = EMPTY;
    public static final FlowingFluid f_76192_ = FLOWING_WATER;
    public static final FlowingFluid f_76193_ = WATER;
    public static final FlowingFluid f_76194_ = FLOWING_LAVA;
    public static final FlowingFluid f_76195_ = LAVA;

    static {
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            for (FluidState state : fluid.getStateDefinition().getPossibleStates()) {
                Fluid.FLUID_STATE_REGISTRY.add(state);
            }
        }
    }

    private Fluids() {
    }

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, id, fluid);
    }

    /** Water or lava. */
    private abstract static class Liquid extends FlowingFluid {
        /**
         * Water and lava share this one class and are told apart only by this flag. In Minecraft
         * they are the separate classes WaterFluid and LavaFluid, each with its own flow, tick and
         * sound rules.
         */
        private final boolean water;

        Liquid(boolean water) {
            this.water = water;
        }

        @Override public Fluid getFlowing() { return water ? FLOWING_WATER : FLOWING_LAVA; }
        @Override public Fluid getSource() { return water ? WATER : LAVA; }
        @Override protected Block legacyBlock() { return water ? Blocks.WATER : Blocks.LAVA; }
    }

    private static final class SourceLiquid extends Liquid {
        SourceLiquid(boolean water) {
            super(water);
        }

        @Override protected boolean isSourceFluid() { return true; }
    }

    private static final class FlowingLiquid extends Liquid {
        FlowingLiquid(boolean water) {
            super(water);
        }

        @Override protected boolean isSourceFluid() { return false; }
    }
}
