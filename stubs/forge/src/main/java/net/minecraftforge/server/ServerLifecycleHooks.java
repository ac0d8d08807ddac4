// Stand-in for net.minecraftforge.server.ServerLifecycleHooks (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.server;

import java.lang.reflect.Method;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.GameplayHooks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The server's lifecycle as the game reports it: keeps the current server, loads the per-world server configs and
 * posts the server events (on the game bus, and through the NeoForge hooks when those are present).
 */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** The world's serverconfig/ folder (the game folder's world/serverconfig/ when there is no server). */
    private static Path serverConfigDirectory(MinecraftServer server) {
        // Forge creates this folder when it is missing, but this only resolves the path; a null
        // server here falls back to the game folder's world/serverconfig.
        Path world = server != null ? server.m_129843_(LevelResource.f_78182_) : FMLPaths.GAMEDIR.get().resolve("world");
        return world.resolve("serverconfig");
    }

    /**
     * Hooks the game's level loading to LevelEvent.Load (on the game bus, and on the NeoForge bus when present),
     * a chunk becoming a level's chunk to ChunkEvent.Load (generated now or read), a chunk's NBT read or written to
     * ChunkDataEvent.Load and Save, a player starting or stopping to see a chunk to ChunkWatchEvent.Watch and UnWatch,
     * and entities joining and leaving
     * a level to EntityJoinLevelEvent (canceling keeps the entity out) and EntityLeaveLevelEvent, and a data load
     * of the server resources to AddReloadListenerEvent (its listeners run after the game's) and, once the tags are
     * bound, TagsUpdatedEvent; and the game's player actions, combat, deaths, respawns and natural spawning to
     * Forge's hooks and events (see {@link #GAMEPLAY}).
     */
    public static void installGameHooks() {
        // Forge's own class has no such method: Forge posts these events from its patches to the
        // game's classes, not through hooks installed at run time.
        GameplayHooks.install(GAMEPLAY);
        MinecraftServer.setLevelLoadHook(level -> {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
            ModLoader.neoForge("postLevelLoad", new Class<?>[] {Object.class}, level);
        });
        ServerLevel.setChunkHooks(new ServerLevel.ChunkHooks() {
            @Override
            public void loaded(ServerLevel level, LevelChunk chunk, boolean newChunk) {
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, newChunk));
            }

            @Override
            public void data(ServerLevel level, ChunkAccess chunk, CompoundTag data, boolean load) {
                MinecraftForge.EVENT_BUS.post(load ? new ChunkDataEvent.Load(chunk, level, data)
                        : new ChunkDataEvent.Save(chunk, level, data));
            }

            @Override
            public void watched(ServerLevel level, ServerPlayer player, ChunkPos pos, LevelChunk chunk) {
                MinecraftForge.EVENT_BUS.post(chunk != null ? new ChunkWatchEvent.Watch(player, chunk, level)
                        : new ChunkWatchEvent.UnWatch(player, pos, level));
            }
        });
        ServerLevel.setEntityJoinHook((level, entity) ->
                !MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level)));
        ServerLevel.setEntityLeaveHook((level, entity) ->
                MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level)));
        ReloadableServerResources.setLoaderHooks(ForgeEventFactory::onResourceReload,
                registries -> MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(registries, false, false)));
    }

    /** Where Forge patches the game's player actions, combat, deaths, respawns and spawning: its hooks and events. */
    private static final GameplayHooks GAMEPLAY = new GameplayHooks() {
        @Override
        public RightClick rightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hit) {
            PlayerInteractEvent.RightClickBlock event = ForgeHooks.onRightClickBlock(player, hand, pos, hit);
            return new RightClick(event.isCanceled(), event.getCancellationResult(), decided(event.getUseBlock()),
                    decided(event.getUseItem()));
        }

        @Override
        public InteractionResult rightClickItem(Player player, InteractionHand hand) {
            return ForgeHooks.onItemRightClick(player, hand);
        }

        @Override
        public InteractionResult placeItemIntoWorld(UseOnContext context) {
            return ForgeHooks.onPlaceItemIntoWorld(context);
        }

        @Override
        public Object blockSnapshot(Level level, BlockPos pos, int flags) {
            return BlockSnapshot.create(level.m_46472_(), level, pos, flags);
        }

        @Override
        public float breakSpeed(Player player, BlockState state, float speed, BlockPos pos) {
            return ForgeEventFactory.getBreakSpeed(player, state, speed, pos);
        }

        @Override
        public boolean breakBlock(Level level, GameType mode, ServerPlayer player, BlockPos pos) {
            return ForgeHooks.onBlockBreakEvent(level, mode, player, pos) != -1;
        }

        @Override
        public boolean attackEntity(Player player, Entity target) {
            return ForgeHooks.onPlayerAttackTarget(player, target);
        }

        @Override
        public boolean livingAttack(LivingEntity entity, DamageSource source, float amount) {
            return ForgeHooks.onLivingAttack(entity, source, amount);
        }

        @Override
        public boolean livingDeathCancelled(LivingEntity entity, DamageSource source) {
            return ForgeHooks.onLivingDeath(entity, source);
        }

        @Override
        public InteractionResult interactEntity(Player player, Entity target, InteractionHand hand) {
            return ForgeHooks.onInteractEntity(player, target, hand);
        }

        @Override
        public void playerCloned(Player player, Player old, boolean wasDeath) {
            ForgeEventFactory.onPlayerClone(player, old, wasDeath);
        }

        @Override
        public void playerRespawned(Player player, boolean endConquered) {
            ForgeEventFactory.firePlayerRespawnEvent(player, endConquered);
        }

        @Override
        public boolean spawnPlacement(EntityType<?> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos,
                RandomSource random, boolean vanilla) {
            return ForgeEventFactory.checkSpawnPlacements(type, level, reason, pos, random, vanilla);
        }

        @Override
        public SpawnGroupData finalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                MobSpawnType reason, SpawnGroupData groupData, CompoundTag tag) {
            return ForgeEventFactory.onFinalizeSpawn(mob, level, difficulty, reason, groupData, tag);
        }

        private static Boolean decided(Event.Result result) {
            return result == Event.Result.DEFAULT ? null : result == Event.Result.ALLOW;
        }
    };

    /** Sets the current server, loads the server configs and posts ServerAboutToStartEvent; false stops the start. */
    public static boolean handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, serverConfigDirectory(server));
        boolean canceled = MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        neoForge("handleServerAboutToStart", server);
        return !canceled;
    }

    public static boolean handleServerStarting(MinecraftServer server) {
        boolean canceled = MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        neoForge("handleServerStarting", server);
        return !canceled;
    }

    public static void handleServerStarted(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        neoForge("handleServerStarted", server);
    }

    public static void handleServerStopping(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        neoForge("handleServerStopping", server);
    }

    /** Posts ServerStoppedEvent, unloads the server configs and forgets the server. */
    public static void handleServerStopped(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        neoForge("handleServerStopped", server);
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        currentServer = null;
    }

    /** Hands the step to the NeoForge hooks when the NeoForge stand-in is on the class path. */
    private static void neoForge(String step, MinecraftServer server) {
        // Forge's own class makes no such call; here each lifecycle step also goes to NeoForge's
        // ServerLifecycleHooks whenever that class can be loaded.
        Class<?> hooks;
        try {
            hooks = Class.forName("net.neoforged.neoforge.server.ServerLifecycleHooks");
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            Method method = hooks.getMethod(step, MinecraftServer.class);
            method.invoke(null, server);
        } catch (NoSuchMethodException e) {
            // The NeoForge hooks have no such step.
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        }
    }
}
