/*
 * A floor block with a MATERIAL property that reacts on the server when Traps.heavy accepts an
 * entity stepping or landing on it. Both hooks call arm, which plays sounds and dust, stores a
 * Chain ticket for the position and passes a delay to level.m_186460_. m_213897_ then takes that
 * ticket. If Traps.safeDrop is positive, collapse removes the block, places rubble below and, only
 * for a ticket marked first, runs chain. chain spreads over the same layer and gives each block of
 * this type within CHAIN_RADIUS its own non-first ticket and delay. Tickets live in the static
 * CHAIN map per level, and every access to it is synchronized on that map.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;

import org.jspecify.annotations.Nullable;

/**
 * Krucha podloga. Wejscie ciezkiej istoty wywoluje opoznione zawalenie,
 * po ktorym pod dziura zostaje gruz.
 */
public final class BrittleFloorBlock extends Block {
    private static final MapCodec<BrittleFloorBlock> CODEC = Port211.simpleCodec(BrittleFloorBlock::new);
    public static final EnumProperty<Material> MATERIAL = EnumProperty.m_61587_("material", Material.class);

    /**
     * wood() is true for the three plank values; it selects the sounds, the SoundType and a rubble
     * count of 1 instead of 2.
     */
    public enum Material implements DekoProps.Named {
        OAK_PLANKS, SPRUCE_PLANKS, DARK_OAK_PLANKS,
        STONE_BRICKS, TILES, CONCRETE;

        public boolean wood() { return this == OAK_PLANKS || this == SPRUCE_PLANKS || this == DARK_OAK_PLANKS; }
    }

    // --- Lancuch zawalen (kaskada jak domino) ---
    // Pierwsza zawalona deska zaraza sasiednie deski tej samej warstwy
    // w kwadracie o promieniu CHAIN_RADIUS; dalsze deski walą sie z opoznieniem.
    static final int CHAIN_RADIUS = 2;
    /**
     * origin is the seed position the cascade is measured from, first marks a ticket whose
     * collapse may start a cascade, and due is a level time (m_46467_) two ticks past the delay. A
     * ticket whose due is earlier than the current time is dropped on the next write.
     */
    private record Chain(BlockPos origin, boolean first, long due) {}
    /**
     * Weak keys let a level's tickets be released once nothing else references that level.
     * WeakHashMap is not thread-safe, so both ticket and takeTicket lock on CHAIN.
     */
    private static final Map<ServerLevel, Map<BlockPos, Chain>> CHAIN = new WeakHashMap<>();

    public BrittleFloorBlock(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(MATERIAL, Material.OAK_PLANKS));
    }

    protected MapCodec<? extends Block> codec() { return CODEC; }
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(MATERIAL);
    }

    public static MapColor mapColor(BlockState state) {
        return switch (state.m_61143_(MATERIAL)) {
            case OAK_PLANKS -> MapColor.f_283825_;
            case SPRUCE_PLANKS -> MapColor.f_283819_;
            case DARK_OAK_PLANKS -> MapColor.f_283748_;
            case STONE_BRICKS -> MapColor.f_283947_;
            case TILES -> MapColor.f_283942_;
            case CONCRETE -> MapColor.f_283779_;
        };
    }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos,
                                  @Nullable Entity entity) {
        return state.m_61143_(MATERIAL).wood() ? SoundType.f_56736_ : SoundType.f_56742_;
    }

    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Outside a ServerLevel, or for an entity that is not heavy, the hook only passes on to
        // super.
        if (level instanceof ServerLevel sl && Traps.heavy(entity)) arm(sl, pos, state);
        super.m_141947_(level, pos, state, entity);
    }

    @Override
    public void m_142072_(Level level, BlockState state, BlockPos pos,
                          Entity entity, float fallDistance) {
        // Landing arms the floor the same way stepping does; fallDistance plays no part.
        if (level instanceof ServerLevel sl && Traps.heavy(entity)) arm(sl, pos, state);
        super.m_142072_(level, state, pos, entity, fallDistance);
    }

    private void arm(ServerLevel level, BlockPos pos, BlockState state) {
        // When m_183582_(pos, this) holds, arm returns before any effect, so the position gets
        // neither a new first ticket nor another m_186460_ call.
        if (level.m_183326_().m_183582_(pos, this)) return;
        // A negative safeDrop stops arming. Zero still arms, but the tick handler only collapses
        // on a value above zero.
        if (Traps.safeDrop(level, pos) < 0) return;
        boolean wood = state.m_61143_(MATERIAL).wood();
        level.m_5594_(null, pos, wood ? SoundEvents.f_12630_ : SoundEvents.f_12446_,
                SoundSource.BLOCKS, 0.9F, wood ? 0.55F : 0.5F);
        level.m_5594_(null, pos, SoundEvents.f_11997_, SoundSource.BLOCKS, 0.5F, 0.7F);
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123814_, state);
        // The two dust bursts are 10 particles just above the top face (y + 1.05) and 14 just
        // below the bottom face (y - 0.05).
        level.m_8767_(dust, pos.m_123341_() + 0.5, pos.m_123342_() + 1.05, pos.m_123343_() + 0.5, 10, 0.35, 0.02, 0.35, 0.0);
        level.m_8767_(dust, pos.m_123341_() + 0.5, pos.m_123342_() - 0.05, pos.m_123343_() + 0.5, 14, 0.35, 0.02, 0.35, 0.0);
        int delay = 12 + Traps.spread(pos, 9);
        // The ticket is stored before the delay is passed on, with due = now + delay + 2. For
        // example, a delay of 15 at time 1000 gives due 1017.
        ticket(level, pos, new Chain(pos.m_7949_(), true, level.m_46467_() + delay + 2));
        level.m_186460_(pos, this, delay);
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The ticket is removed even when the block then does not collapse, so it cannot affect a
        // later tick at the same spot. With no ticket, ch is null, origin falls back to pos and
        // first is false, so the block collapses without starting a cascade.
        Chain ch = takeTicket(level, pos);
        if (Traps.safeDrop(level, pos) <= 0) return;
        collapse(level, pos, state, mayStartChain(ch != null && ch.first(),
                ch == null ? pos : ch.origin(), pos));
    }

    private void collapse(ServerLevel level, BlockPos pos, BlockState state, boolean chain) {
        boolean wood = state.m_61143_(MATERIAL).wood();
        level.m_5594_(null, pos, wood ? SoundEvents.f_12601_ : SoundEvents.f_12442_,
                SoundSource.BLOCKS, wood ? 0.9F : 1.2F, wood ? 0.75F : 0.6F);
        level.m_5594_(null, pos, SoundEvents.f_11993_, SoundSource.BLOCKS, 0.8F, 0.7F);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state), pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5, 40, 0.3, 0.3, 0.3, 0.15);
        level.m_7740_(pos, false, null, 512);
        // Rubble is 1 for wood and 2 for the other materials. chain runs last, with the collapsed
        // position as its seed.
        Traps.rubbleBelow(level, pos, wood ? 1 : 2);
        if (chain) chain(level, pos);
    }

    /** Zaraza sasiednie deski w promieniu CHAIN_RADIUS w tej samej warstwie. */
    private void chain(ServerLevel level, BlockPos seed) {
        // A breadth-first walk from seed over the eight horizontal neighbours of each dequeued
        // position. done stops any position from being handled twice, and withinOriginalChain
        // bounds the walk to the 5x5 square around seed on its layer. A position is queued only if
        // it holds this block and safeDrop is not negative, so other blocks and unsafe spots stop
        // the spread through them.
        Set<BlockPos> done = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        done.add(seed);
        queue.add(seed);
        while (!queue.isEmpty()) {
            BlockPos center = queue.poll();
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                BlockPos p = center.m_7918_(x, 0, z);
                // r is the Chebyshev distance from seed, not from center. The delay therefore
                // grows by ring: ring 1 gets 5 plus spread and ring 2 gets 8 plus spread.
                int r = Math.max(Math.abs(p.m_123341_() - seed.m_123341_()), Math.abs(p.m_123343_() - seed.m_123343_()));
                if (r == 0 || !withinOriginalChain(seed, p)) continue;
                if (!done.add(p) || !level.m_8055_(p).m_60713_(this)) continue;
                if (Traps.safeDrop(level, p) < 0) continue;
                queue.add(p);
                int delay = 2 + r * 3 + Traps.spread(p, 2);             // ~3 tick/kratka
                // Cascade tickets carry first = false and origin = seed, so these blocks collapse
                // without chaining again and the cascade never goes past the seed's radius.
                ticket(level, p, new Chain(seed.m_7949_(), false, level.m_46467_() + delay + 2));
                // Where m_183582_ already holds, no new delay is passed on, but the ticket has
                // still been replaced by this non-first one. An armed block inside the cascade
                // therefore does not start a cascade of its own.
                if (!level.m_183326_().m_183582_(p, this)) {
                    level.m_186460_(p, this, delay);
                }
            }
        }
    }

    /** Ta sama warstwa, promien CHAIN_RADIUS od bloku inicjujacego. */
    static boolean withinOriginalChain(BlockPos seedPos, BlockPos p) {
        // With seed (0,64,0), the position (2,64,-1) is inside the bound, while (3,64,0) and
        // (1,65,0) are not.
        if (p.m_123342_() != seedPos.m_123342_()) return false;
        return Math.max(Math.abs(p.m_123341_() - seedPos.m_123341_()), Math.abs(p.m_123343_() - seedPos.m_123343_())) <= CHAIN_RADIUS;
    }

    /** Tylko pierwsza deska kaskady inicjuje ruch. */
    static boolean mayStartChain(boolean seed, BlockPos seedPos, BlockPos p) {
        // arm stores pos as origin, so its first ticket passes this check at the same position;
        // cascade tickets and missing tickets give false.
        return seed && p.equals(seedPos);
    }

    /** Zapisuje ticket dla pozycji i usuwa wygasle tickety tego wymiaru. */
    private static void ticket(ServerLevel level, BlockPos pos, Chain chain) {
        // Each write prunes tickets of that level whose due is already past, then puts the new
        // one. A newer ticket for the same position replaces the older one.
        synchronized (CHAIN) {
            Map<BlockPos, Chain> tickets = CHAIN.computeIfAbsent(level, ignored -> new HashMap<>());
            tickets.entrySet().removeIf(entry -> entry.getValue().due() < level.m_46467_());
            tickets.put(pos.m_7949_(), chain);
        }
    }

    private static Chain takeTicket(ServerLevel level, BlockPos pos) {
        synchronized (CHAIN) {
            Map<BlockPos, Chain> tickets = CHAIN.get(level);
            return tickets == null ? null : tickets.remove(pos);
        }
    }

    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (random.m_188503_(12) != 0) return;
        // czastki opadaja tylko, gdy bezposrednio pod blokiem jest powietrze
        if (!level.m_8055_(pos.m_7495_()).m_60795_()) return;
        // The particle starts 0.05 below the block at a random x and z within the block's square.
        level.m_7106_(new BlockParticleOption(ParticleTypes.f_123814_, state),
                pos.m_123341_() + random.m_188500_(), pos.m_123342_() - 0.05, pos.m_123343_() + random.m_188500_(), 0, 0, 0);
    }
}
