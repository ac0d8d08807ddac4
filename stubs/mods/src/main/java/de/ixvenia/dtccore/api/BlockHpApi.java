// Stand-in for de.ixvenia.dtccore.api.BlockHpApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.blockhp.BlockHpProfile;
import de.ixvenia.dtccore.blockhp.BlockHpService;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.blockhp.HeldBlockSkill;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block HP: blocks take damage until their HP is gone and then break. Multi-block assemblies
 * share the HP of their master position; mods register how their blocks resolve the master, how
 * a damage stage shows, and presentation flags, by block id.
 */
public final class BlockHpApi {
    public enum DamageKind { MELEE, PROJECTILE, EXPLOSION, ZOMBIE, TOOL }

    /** Outcome of one hit: HP taken, HP left, the stage now shown, and whether the block broke. */
    public record DamageResult(int applied, int currentHp, int maxHp, DamageStage stage, boolean destroyed) {}

    /** The HP state of a damaged block, read at its master position. */
    public record Snapshot(BlockPos master, BlockHpProfile profile, int currentHp, DamageStage stage) {}

    @FunctionalInterface
    public interface VisualStateAdapter {
        void apply(ServerLevel level, BlockPos master, DamageStage stage);
    }

    @FunctionalInterface
    public interface DamageFlagsAdapter {
        int flags(ServerLevel level, BlockPos pos, BlockState state);
    }

    private BlockHpApi() {}

    public static void registerProfile(ResourceLocation blockId, BlockHpProfile profile) {
        BlockHpService.registerProfile(blockId, profile);
    }

    public static void registerMasterResolver(ResourceLocation blockId, DamageAssemblyResolver resolver) {
        BlockHpService.registerMasterResolver(blockId, resolver);
    }

    public static void registerVisualStateAdapter(ResourceLocation blockId, VisualStateAdapter adapter) {
        BlockHpService.registerVisualStateAdapter(blockId, adapter);
    }

    public static void registerDamageFlagsAdapter(ResourceLocation blockId, DamageFlagsAdapter adapter) {
        BlockHpService.registerDamageFlagsAdapter(blockId, adapter);
    }

    /**
     * Damages the block at {@code pos} by {@code amount} times {@code quality}. Returns empty
     * when the block has no HP (air, unbreakable blocks).
     */
    public static Optional<DamageResult> damage(ServerLevel level, BlockPos pos, double amount, double quality,
                                                DamageKind kind, Entity source) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(kind, "kind");
        BlockState state = level.m_8055_(pos);
        Optional<BlockHpProfile> profile = BlockHpService.profile(level, pos, state);
        if (profile.isEmpty()) return Optional.empty();
        DamageAssemblyDefinition definition = BlockHpService.definition(level, pos, state);
        ServerPlayer player = source instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        int full = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, Math.round(amount)));
        return Optional.of(BlockHpService.apply(level, definition.master(), definition, level.m_8055_(definition.master()),
                profile.get(), full, quality, kind, player, source, false, HeldBlockSkill.BARE_HANDS, null));
    }

    /** The HP state at the master of {@code pos}; empty when the block is undamaged. */
    public static Optional<Snapshot> snapshot(ServerLevel level, BlockPos pos) {
        return BlockHpService.snapshot(level, pos);
    }

    /** Restores up to {@code hp} HP at the master of {@code pos}; returns the HP restored. */
    public static int repair(ServerLevel level, BlockPos pos, int hp) {
        return BlockHpService.repair(level, pos, hp);
    }
}
