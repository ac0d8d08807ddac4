// Stand-in for net.minecraft.world.level.material.Fluid (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A fluid type (empty, water, lava, ...) with its states. */
public abstract class Fluid {
    /** Every fluid state, numbered. */
    public static final net.minecraft.core.IdMapper<FluidState> FLUID_STATE_REGISTRY = new net.minecraft.core.IdMapper<>();
    public static final net.minecraft.core.IdMapper<FluidState> f_76104_ = FLUID_STATE_REGISTRY;
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    protected final StateDefinition<Fluid, FluidState> f_76107_;
    private FluidState defaultFluidState;
    private final Holder.Reference<Fluid> builtInRegistryHolder = BuiltInRegistries.FLUID.createIntrusiveHolder(this);

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(Fluid::defaultFluidState, FluidState::new);
        this.f_76107_ = stateDefinition;
        registerDefaultState(stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { }
    protected final void registerDefaultState(FluidState state) { this.defaultFluidState = state; }
    public final FluidState defaultFluidState() { return defaultFluidState; }
    public final FluidState m_76145_() { return defaultFluidState; }
    public StateDefinition<Fluid, FluidState> getStateDefinition() { return stateDefinition; }
    public StateDefinition<Fluid, FluidState> m_76144_() { return stateDefinition; }

    public boolean isSame(Fluid other) { return other == this; }
    public boolean m_6212_(Fluid other) { return isSame(other); }
    public boolean isEmpty() { return false; }
    protected boolean m_6759_() { return isEmpty(); }
    public abstract boolean isSource(FluidState state);
    public abstract int getAmount(FluidState state);
    /**
     * Every fluid here gets its height as its amount over nine, so Fluid.Empty, with amount 0,
     * gives 0. In Minecraft this method is abstract in Fluid, and the amount-over-nine rule comes
     * from FlowingFluid.
     */
    public float getOwnHeight(FluidState state) { return getAmount(state) / 9.0F; }
    protected abstract BlockState createLegacyBlock(FluidState state);
    public Holder.Reference<Fluid> builtInRegistryHolder() { return builtInRegistryHolder; }
    public Holder.Reference<Fluid> m_205069_() { return builtInRegistryHolder; }

    @Override
    public String toString() {
        var key = builtInRegistryHolder.unwrapKey();
        return "Fluid{" + (key.isPresent() ? key.get().location().toString() : getClass().getSimpleName()) + "}";
    }

    /** The absence of fluid. */
    public static class Empty extends Fluid {
        @Override public boolean isEmpty() { return true; }
        @Override public boolean isSource(FluidState state) { return false; }
        @Override public int getAmount(FluidState state) { return 0; }
        @Override protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
    }
}
