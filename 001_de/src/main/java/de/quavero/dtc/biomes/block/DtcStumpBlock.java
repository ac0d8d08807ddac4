/*
 * Defines a stump block with one boolean state, NATURAL, which defaults to false; the codec and
 * state definition both refer to this class, so the property and default stay consistent.
 */
package de.quavero.dtc.biomes.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Block: Stumpf. */
public final class DtcStumpBlock extends Block {

    public static final MapCodec<DtcStumpBlock> CODEC = Port211.simpleCodec(DtcStumpBlock::new);

    /** True if the stump was generated naturally. */
    public static final BooleanProperty NATURAL = BooleanProperty.m_61465_("natural"); // m_61465_ = create()

    public DtcStumpBlock(BlockBehaviour.Properties props) {
        super(props);
        // This runs after super(props), which has already built f_49792_ through m_7926_. setValue
        // on NATURAL succeeds only because that step added the property, so every new stump starts
        // with natural=false.
        this.m_49959_((BlockState) ((BlockState) this.f_49792_.m_61090_()).m_61124_((Property) NATURAL, false)); // m_49959_ = registerDefaultState, m_61090_ = any, m_61124_ = setValue
    }

    public MapCodec<DtcStumpBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { // m_7926_ = createBlockStateDefinition
        b.m_61104_(new Property[]{(Property) NATURAL}); // m_61104_ = add
    }
}
