/*
 * A stair with a MATERIAL wood property that reacts when Traps.heavy accepts an entity stepping on
 * it on the server. It then plays a creak and dust and passes 12 plus Traps.spread(pos, 9) to
 * sl.m_186460_. m_213897_ later replaces the stair with the slab that remains picks for its wood.
 * Unlike the brittle floor, there is no ticket map, no Traps.safeDrop check and no cascade.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.MapColor;

/** Kruche schody: pod ciezka istota zapadaja sie, zostawiajac plyte. */
public final class BrittleStairsBlock extends StairBlock {
    private static final MapCodec<BrittleStairsBlock> CODEC = Port211.simpleCodec(BrittleStairsBlock::new);
    public static final EnumProperty<Wood> MATERIAL = EnumProperty.m_61587_("material", Wood.class);

    public enum Wood implements DekoProps.Named { OAK, SPRUCE, DARK_OAK, BIRCH, JUNGLE }

    public BrittleStairsBlock(BlockBehaviour.Properties props) {
        // Every material passes the same base state, Blocks.f_50705_'s, to StairBlock; only
        // MATERIAL decides the map colour and the resulting slab.
        super(Blocks.f_50705_.m_49966_(), props);
        this.m_49959_(this.m_49966_().m_61124_(MATERIAL, Wood.OAK));
    }

    public MapCodec<? extends StairBlock> codec() { return CODEC; }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // super.m_7926_ runs first so the stair's own properties, including f_56842_ and f_56844_
        // read in remains, exist next to MATERIAL.
        super.m_7926_(b);
        b.m_61104_(MATERIAL);
    }

    public static MapColor mapColor(BlockState state) {
        return switch (state.m_61143_(MATERIAL)) {
            case OAK -> MapColor.f_283825_;
            case SPRUCE -> MapColor.f_283819_;
            case DARK_OAK -> MapColor.f_283748_;
            case BIRCH -> MapColor.f_283761_;
            case JUNGLE -> MapColor.f_283762_;
        };
    }

    /**
     * Picks the slab block for the wood, sets SlabType TOP when the stair's f_56842_ is Half.TOP
     * and BOTTOM otherwise, and copies f_56844_ into SlabBlock.f_56354_. For example, a JUNGLE
     * stair with Half.BOTTOM becomes a bottom Blocks.f_50401_ slab.
     */
    private static BlockState remains(BlockState state) {
        Block slab = switch (state.m_61143_(MATERIAL)) {
            case OAK -> Blocks.f_50398_;
            case SPRUCE -> Blocks.f_50399_;
            case DARK_OAK -> Blocks.f_50403_;
            case BIRCH -> Blocks.f_50400_;
            case JUNGLE -> Blocks.f_50401_;
        };
        return slab.m_49966_().m_61124_(SlabBlock.f_56353_,
                        state.m_61143_(f_56842_) == Half.TOP ? SlabType.TOP : SlabType.BOTTOM)
                .m_61124_(SlabBlock.f_56354_, state.m_61143_(f_56844_));
    }

    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        // The m_183582_ check covers both the effects and the new delay, so steps during a pending
        // delay neither repeat the sound nor restart the timer.
        if (level instanceof ServerLevel sl && Traps.heavy(entity)
                && !sl.m_183326_().m_183582_(pos, this)) {
            sl.m_5594_(null, pos, SoundEvents.f_12630_, SoundSource.BLOCKS, 0.8F, 0.65F);
            sl
                    .m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, state), pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5, 8, 0.3, 0.1, 0.3, 0.0);
            sl.m_186460_(pos, this, 12 + Traps.spread(pos, 9));
        }
        super.m_141947_(level, pos, state, entity);
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.m_60713_(this)) return; // blok mogl zostac juz zastapiony
        level.m_5594_(null, pos, SoundEvents.f_12601_, SoundSource.BLOCKS, 0.7F, 0.9F);
        level
                .m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state), pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5, 30, 0.3, 0.2, 0.3, 0.12);
        // The slab is written with flag 3 whatever lies below the stair, and it keeps the stair's
        // half and the copied property.
        level.m_7731_(pos, remains(state), 3);
    }
}
