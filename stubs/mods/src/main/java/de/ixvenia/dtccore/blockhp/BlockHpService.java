// Stand-in for de.ixvenia.dtccore.blockhp.BlockHpService (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.api.DamageAssemblyResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block HP store and the hit rule. Damage is kept per level and chunk in
 * {@link ChunkDamageData}; a block without a registered profile gets one from its hardness
 * (100 HP per hardness point), an unbreakable block none.
 */
public final class BlockHpService {
    private static final Map<ResourceLocation, BlockHpProfile> PROFILES = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, DamageAssemblyResolver> MASTERS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, BlockHpApi.VisualStateAdapter> VISUALS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, BlockHpApi.DamageFlagsAdapter> FLAGS = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Map<Long, ChunkDamageData>> STORE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Set while a player's hit breaks a block through the game's break (which posts its own break event). */
    private static final ThreadLocal<Boolean> BREAKING = new ThreadLocal<>();

    private BlockHpService() {}

    public static void registerProfile(ResourceLocation id, BlockHpProfile profile) {
        PROFILES.put(id, profile);
    }

    public static void registerMasterResolver(ResourceLocation id, DamageAssemblyResolver resolver) {
        MASTERS.put(id, resolver);
    }

    public static void registerVisualStateAdapter(ResourceLocation id, BlockHpApi.VisualStateAdapter adapter) {
        VISUALS.put(id, adapter);
    }

    public static void registerDamageFlagsAdapter(ResourceLocation id, BlockHpApi.DamageFlagsAdapter adapter) {
        FLAGS.put(id, adapter);
    }

    static ResourceLocation blockId(BlockState state) {
        return BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
    }

    public static Optional<BlockHpProfile> profile(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60795_()) return Optional.empty();
        BlockHpProfile registered = PROFILES.get(blockId(state));
        if (registered != null) return Optional.of(registered);
        float hardness = state.m_60800_(level, pos);
        if (hardness < 0.0F) return Optional.empty();
        return Optional.of(new BlockHpProfile(Math.max(1, Math.round(hardness * 100.0F)), BlockMaterial.GENERIC));
    }

    /** The master position (from a registered resolver, else the position itself) and the block's flags. */
    public static DamageAssemblyDefinition definition(ServerLevel level, BlockPos pos, BlockState state) {
        ResourceLocation id = blockId(state);
        DamageAssemblyResolver resolver = MASTERS.get(id);
        BlockPos master = resolver == null ? pos : resolver.master(level, pos, state);
        BlockHpApi.DamageFlagsAdapter flags = FLAGS.get(id);
        return new DamageAssemblyDefinition(master == null ? pos : master,
                flags == null ? 0 : flags.flags(level, pos, state));
    }

    static ChunkDamageData chunk(ServerLevel level, BlockPos pos, boolean create) {
        long key = (((long) (pos.m_123341_() >> 4)) << 32) ^ ((pos.m_123343_() >> 4) & 0xFFFFFFFFL);
        synchronized (STORE) {
            Map<Long, ChunkDamageData> chunks = STORE.get(level);
            if (chunks == null) {
                if (!create) return null;
                chunks = new HashMap<>();
                STORE.put(level, chunks);
            }
            ChunkDamageData data = chunks.get(key);
            if (data == null && create) {
                data = new ChunkDamageData();
                chunks.put(key, data);
            }
            return data;
        }
    }

    /**
     * One hit on the assembly at {@code pos} (its master). The damage is {@code voll} scaled by the
     * quality, the held tool and, for a hit on another team's block, the share that lands. With
     * {@code nurZerstoeren} the hit only counts when it breaks the block. A hit that ends the HP breaks the block: as
     * the hitting player when there is one (the game's break, with its drops), else as the level's destroyBlock.
     */
    public static BlockHpApi.DamageResult apply(ServerLevel level, BlockPos pos, DamageAssemblyDefinition definition,
                                               BlockState state, BlockHpProfile profile, int voll, double qualitaet,
                                               BlockHpApi.DamageKind kind, ServerPlayer spieler, Entity ausloeser,
                                               boolean nurZerstoeren, HeldBlockSkill werkzeug, NormalTeamBlockHit fremd) {
        double scaled = voll * Math.max(0.0, qualitaet);
        if (werkzeug != null) scaled = werkzeug.apply(scaled);
        if (fremd != null) scaled = fremd.apply(scaled);
        voll = (int) Math.min(Integer.MAX_VALUE, Math.round(scaled));
        ChunkDamageData data = chunk(level, pos, true);
        int current = data.get(pos).map(ChunkDamageData.Entry::currentHp).orElse(profile.maxHp());
        DamageStage before = DamageStage.of(current, profile.maxHp());
        if (voll <= 0 || nurZerstoeren && voll < current) {
            return new BlockHpApi.DamageResult(0, current, profile.maxHp(), before, false);
        }
        int next = Math.max(0, current - voll);
        DamageStage stage = DamageStage.of(next, profile.maxHp());
        if (next == 0) {
            data.remove(pos);
            if (spieler == null) {
                level.m_46961_(pos, true);
            } else {
                BREAKING.set(Boolean.TRUE);
                try {
                    spieler.f_8941_.m_9280_(pos);
                } finally {
                    BREAKING.remove();
                }
            }
            return new BlockHpApi.DamageResult(current, 0, profile.maxHp(), DamageStage.DESTROYED, true);
        }
        data.put(pos, next, profile);
        if (stage != before) show(level, pos, state, stage);
        return new BlockHpApi.DamageResult(current - next, next, profile.maxHp(), stage, false);
    }

    /** Whether a player's hit is breaking a block on this thread right now. */
    public static boolean breaking() {
        return BREAKING.get() != null;
    }

    private static void show(ServerLevel level, BlockPos master, BlockState state, DamageStage stage) {
        BlockHpApi.VisualStateAdapter adapter = VISUALS.get(blockId(state));
        if (adapter != null) adapter.apply(level, master, stage);
    }

    public static Optional<BlockHpApi.Snapshot> snapshot(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        BlockPos master = state.m_60795_() ? pos : definition(level, pos, state).master();
        ChunkDamageData data = chunk(level, master, false);
        if (data == null) return Optional.empty();
        return data.get(master).map(entry -> new BlockHpApi.Snapshot(master, entry.profile(), entry.currentHp(),
                DamageStage.of(entry.currentHp(), entry.profile().maxHp())));
    }

    public static int repair(ServerLevel level, BlockPos pos, int hp) {
        if (hp <= 0) return 0;
        BlockState state = level.m_8055_(pos);
        BlockPos master = state.m_60795_() ? pos : definition(level, pos, state).master();
        ChunkDamageData data = chunk(level, master, false);
        if (data == null) return 0;
        Optional<ChunkDamageData.Entry> entry = data.get(master);
        if (entry.isEmpty()) return 0;
        BlockHpProfile profile = entry.get().profile();
        int before = entry.get().currentHp();
        int after = (int) Math.min(profile.maxHp(), (long) before + hp);
        data.put(master, after, profile);
        DamageStage old = DamageStage.of(before, profile.maxHp());
        DamageStage now = DamageStage.of(after, profile.maxHp());
        if (old != now) show(level, master, level.m_8055_(master), now);
        return after - before;
    }
}
