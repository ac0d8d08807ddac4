// Stand-in for net.minecraft.world.level.material.FluidState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.material;

import com.google.common.collect.ImmutableMap;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

/** One state of a fluid (source or flowing level). */
public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, ImmutableMap<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() { return owner; }
    public Fluid m_76152_() { return owner; }
    public boolean isSource() { return owner.isSource(this); }
    public boolean m_76170_() { return isSource(); }
    public boolean isSourceOfType(Fluid fluid) { return owner == fluid && isSource(); }
    public boolean m_164512_(Fluid fluid) { return isSourceOfType(fluid); }
    public boolean isEmpty() { return owner.isEmpty(); }
    public boolean m_76178_() { return isEmpty(); }
    /**
     * Ignores level and pos and returns the fluid's own height, while Minecraft gives a height of
     * 1 when the same fluid lies directly above.
     */
    public float getHeight(BlockGetter level, BlockPos pos) { return getOwnHeight(); }
    public float m_76155_(BlockGetter level, BlockPos pos) { return getHeight(level, pos); }
    public float getOwnHeight() { return owner.getOwnHeight(this); }
    public float m_76182_() { return getOwnHeight(); }
    public int getAmount() { return owner.getAmount(this); }
    public int m_76186_() { return getAmount(); }
    public BlockState createLegacyBlock() { return owner.createLegacyBlock(this); }
    public BlockState m_76188_() { return createLegacyBlock(); }
    public boolean is(Fluid fluid) { return owner == fluid; }
    public boolean m_192917_(Fluid fluid) { return is(fluid); }
    public boolean is(TagKey<Fluid> tag) { return owner.builtInRegistryHolder().is(tag); }
    public boolean m_205070_(TagKey<Fluid> tag) { return is(tag); }
}
