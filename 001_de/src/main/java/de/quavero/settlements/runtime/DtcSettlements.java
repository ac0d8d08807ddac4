/*
 * Acts as the mod's entry point, creating one shared instance of each settlement service and
 * wiring Forge mod-bus and game-bus events to them. The constructor runs registrations and
 * subscribes listeners. After that, all work happens in event callbacks that forward to the static
 * services, often in a set sequence. Server sessions are opened when reload listeners are added
 * with no server current, and closed when the server stops. Per-player and per-level state is
 * cleared on logout, level unload and server stop. Other code reaches the shared services through
 * the static accessors and helper methods.
 */
package de.quavero.settlements.runtime;

import de.calsator.world.port211.gametest.GameTestRegistrar;
import de.ixvenia.dtccore.api.DangerZoneApi;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.asset.ContextAwareRuntimeAssetReloadListener;
import de.quavero.settlements.runtime.command.DtcSettlementCommands;
import de.quavero.settlements.runtime.compat.BlockHpCompatibility;
import de.quavero.settlements.runtime.compat.DtcDangerZoneProvider;
import de.quavero.settlements.runtime.economy.RegistryAuditService;
import de.quavero.settlements.runtime.economy.TraderInteractionService;
import de.quavero.settlements.runtime.gametest.RuntimeGameTests;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.interaction.BlockInteractionService;
import de.quavero.settlements.runtime.interaction.DoorInteractionService;
import de.quavero.settlements.runtime.interaction.EntityInteractionService;
import de.quavero.settlements.runtime.loot.LootNodeInteractionService;
import de.quavero.settlements.runtime.mission.ExplorationSleeperService;
import de.quavero.settlements.runtime.mission.PoiEntryHudService;
import de.quavero.settlements.runtime.mission.TraderLifecycleService;
import de.quavero.settlements.runtime.mission.TraderMissionBoardService;
import de.quavero.settlements.runtime.mission.TraderRadarService;
import de.quavero.settlements.runtime.network.DtcRuntimeNetwork;
import de.quavero.settlements.runtime.progression.BiomeProgressionReloadListener;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.DtcReloadPublicationListener;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.TraderHatchInteractionService;
import de.quavero.settlements.runtime.safezone.TraderSafezoneHatchAccess;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;
import de.quavero.settlements.runtime.spawn.NaturalPropertySpawnGuard;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.DtcRuntimeContextActivation;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.road.C3VanillaRoadMaterials;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorReloadListener;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionReloadListener;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLifecycle;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod(DtcSettlements.MOD_ID)
public final class DtcSettlements {
    /**
     * Namespace for every location built by id(). It is also the key under which the danger-zone
     * provider is registered.
     */
    public static final String MOD_ID = "b7_settlements";
    public static final ResourceLocation ASSET_RELOAD_LISTENER_ID = id("runtime_assets");
    public static final ResourceLocation TRADER_CATALOG_RELOAD_LISTENER_ID = id("trader_catalog");

    /**
     * Services are static and created once per JVM, so their state outlives a single server. The
     * stop handler clears it between sessions.
     */
    private static final TraderLifecycleService TRADER_LIFECYCLE = new TraderLifecycleService();
    private static final RegistryAuditService REGISTRY_AUDIT = new RegistryAuditService();
    private static final TraderInteractionService TRADER_INTERACTION = new TraderInteractionService();
    private static final DoorInteractionService DOOR_INTERACTION = new DoorInteractionService();
    private static final BlockInteractionService BLOCK_INTERACTION = new BlockInteractionService();
    private static final EntityInteractionService ENTITY_INTERACTION = new EntityInteractionService();
    private static final TraderMissionBoardService TRADER_MISSIONS = new TraderMissionBoardService();
    private static final TraderProgressionService TRADER_PROGRESSION = new TraderProgressionService();
    private static final ExplorationSleeperService EXPLORATION_SLEEPERS = new ExplorationSleeperService();
    /**
     * POI_ENTRY_HUD takes EXPLORATION_SLEEPERS in its constructor, so this field must stay below
     * it. Static fields initialise in textual order, and moving it above would pass null.
     */
    private static final PoiEntryHudService POI_ENTRY_HUD = new PoiEntryHudService(EXPLORATION_SLEEPERS);
    private static final LootNodeInteractionService LOOT_INTERACTION = new LootNodeInteractionService();
    private static final NaturalPropertySpawnGuard NATURAL_PROPERTY_SPAWN_GUARD = new NaturalPropertySpawnGuard();
    private static final TraderRadarService TRADER_RADAR = new TraderRadarService();

    @SuppressWarnings("removal")
    public DtcSettlements() {
        // Mod-bus listeners are added through this bus; game events such as reload, ticks and
        // interaction go to MinecraftForge.EVENT_BUS below.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().getActiveContainer();
        registerDangerZoneProvider();
        TraderSafezoneService.registerProtectionProvider();
        TraderSafezoneHatchAccess.registerSurvivalGuard();
        RuntimeAttachments.register(modEventBus);
        RuntimeBlocks.register(modEventBus);
        BlockHpCompatibility.register();
        RuntimeMenus.register(modEventBus);
        modEventBus.addListener(this::addCreativeItems);
        DtcRuntimeNetwork.register();
        RuntimeWorldgenRegistries.register(modEventBus);
        V9RuntimeLoadGenerationLifecycle.install();
        C3VanillaRoadMaterials.bootstrap();
        modEventBus.addListener(this::registerGameTests);
        MinecraftForge.EVENT_BUS.addListener(this::addReloadListeners);
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(this::startEconomy);
        MinecraftForge.EVENT_BUS.addListener(this::unloadLevel);
        MinecraftForge.EVENT_BUS.addListener(this::loadTraderAnchorChunk);
        MinecraftForge.EVENT_BUS.addListener(this::joinTraderEntity);
        MinecraftForge.EVENT_BUS.addListener(this::leaveTraderEntity);
        MinecraftForge.EVENT_BUS.addListener(this::preventTraderConversion);
        MinecraftForge.EVENT_BUS.addListener(this::preventTraderDeath);
        MinecraftForge.EVENT_BUS.addListener(this::trackMissionSleeperDeath);
        MinecraftForge.EVENT_BUS.addListener(this::preventTraderDamage);
        // The spawn guard runs at LOWEST priority, so it sees each spawn placement check after
        // every higher-priority listener has acted.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                NATURAL_PROPERTY_SPAWN_GUARD::onSpawnPlacementCheck);
        // Forge calls listeners in priority order: HIGHEST, HIGH, NORMAL, LOW, LOWEST. Trader
        // suppression and the hatch handler therefore see right-clicks before the other handlers
        // here.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::suppressMouseTraderInteraction);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, this::suppressPreciseMouseTraderInteraction);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                TraderHatchInteractionService::onRightClickBlock);
        // suppressMouseBlockUse is subscribed twice, at HIGH and at LOWEST. The NORMAL-priority
        // interactWithMissionBlock therefore runs between the two calls on the same
        // RightClickBlock event.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, BLOCK_INTERACTION::suppressMouseBlockUse);
        MinecraftForge.EVENT_BUS.addListener(this::interactWithMissionBlock);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, BLOCK_INTERACTION::suppressMouseBlockUse);
        // Loot-node break and place handlers run at LOWEST, so any cancellation by other listeners
        // is already set when they run.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, this::consumeBrokenLootNode);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, this::consumeReplacedLootNode);
        MinecraftForge.EVENT_BUS.addListener(this::playerLogin);
        MinecraftForge.EVENT_BUS.addListener(this::playerRespawn);
        MinecraftForge.EVENT_BUS.addListener(this::playerChangedDimension);
        MinecraftForge.EVENT_BUS.addListener(this::playerLogout);
        MinecraftForge.EVENT_BUS.addListener(this::reconcileTraders);
        MinecraftForge.EVENT_BUS.addListener(this::stopTraderLifecycle);
    }

    /**
     * Builds a location in this mod's namespace; for example, id("trader_catalog") yields
     * b7_settlements:trader_catalog.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    private static void registerDangerZoneProvider() {
        DangerZoneApi.registerProvider(MOD_ID, new DtcDangerZoneProvider());
    }

    public static TraderMissionBoardService missionBoard() { return TRADER_MISSIONS; }
    public static TraderRadarService radar() { return TRADER_RADAR; }
    public static TraderProgressionService progression() { return TRADER_PROGRESSION; }
    public static ExplorationSleeperService explorationSleepers() { return EXPLORATION_SLEEPERS; }
    /**
     * Forwards to the loot service so open loot sessions tied to the given POI id are invalidated.
     */
    public static void closeLootSessionsForPoi(java.util.UUID poi) { LOOT_INTERACTION.invalidatePoi(poi); }

    /**
     * Handles the interaction key on the server: trader, entity, door, safezone wrench and loot handlers
     * are tried in order, and block interaction runs only if none of them consumed the key.
     */
    public static void handleLootSearchRequest(net.minecraft.server.level.ServerPlayer player) {
        // The whole handler chain is passed as a lambda, so it runs only when and as
        // runKeyboardDispatch invokes it.
        BLOCK_INTERACTION.runKeyboardDispatch(() -> {
            // The && chain short-circuits: the first handler that returns true stops the rest, so
            // the order sets precedence.
            if (!TRADER_INTERACTION.onInteractionKey(player)
                    && !ENTITY_INTERACTION.onInteractionKey(player)
                    && !DOOR_INTERACTION.onInteractionKey(player)
                    && !BLOCK_INTERACTION.onSafezoneWrenchKey(player)
            && !LOOT_INTERACTION.onLootKey(player)) {
                BLOCK_INTERACTION.onInteractionKey(player);
            }
        });
    }

    @SuppressWarnings("removal")
    public static void requestTraderReconcile(ServerLevel level, java.util.UUID traderId) {
        // Requests are forwarded only once the level's runtime assets report materialization
        // ready. Otherwise the request is dropped here and not queued.
        if (RuntimeCatalogContexts.get().require(level).runtimeAssets().materializationReady()) {
            TRADER_LIFECYCLE.request(level, traderId);
        }
    }

    private void addReloadListeners(AddReloadListenerEvent event) {
        // A null current server means the event fired before a server became current. Sessions are
        // begun only then, so a reload on a running server does not restart them.
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            DtcAnalysisEpochStore.get().beginServerSession();
            PinnedWorldgenContexts.get().beginServerSession();
            StructureTemplateCache.get().beginServerSession();
        }
        event.addListener(new BiomeProgressionReloadListener());
        event.addListener(new ContextAwareRuntimeAssetReloadListener(event.getRegistryAccess()));
        event.addListener(new de.quavero.settlements.runtime.economy.TraderCatalogReloadListener());
        event.addListener(new de.quavero.settlements.runtime.loot.LootDataReloadListener());
        event.addListener(new de.quavero.settlements.runtime.loot.LootObjectProfileReloadListener());
        event.addListener(new de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyReloadListener());
        event.addListener(new de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorReloadListener());
        event.addListener(new de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorReloadListener());
        event.addListener(new de.quavero.settlements.runtime.worldgen.vehicle.PhaseFourVehicleReloadListener());
        event.addListener(new RoadConnectorReloadListener());
        event.addListener(new ExternalPoiConnectionReloadListener());
        // The publication listener is added last, after every data listener, and receives the same
        // server resources the event carries.
        event.addListener(new DtcReloadPublicationListener(event.getServerResources()));
    }

    private void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        // The tab key is compared by reference (==), so items are added only when the event's key
        // is the same instance as the key built here.
        boolean buildingTab = event.getTabKey() == ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_279569_,
                ResourceLocation.withDefaultNamespace("building_blocks"))
                ? true
                : false;
        if (buildingTab) {
            event.accept(RuntimeBlocks.RUBBLE_ITEM);
            event.accept(RuntimeBlocks.SHOP_DOOR_ITEM);
            event.accept(RuntimeBlocks.CELLAR_BILCO_DOOR_WOOD_ITEM);
            event.accept(RuntimeBlocks.CELLAR_BILCO_DOOR_METAL_ITEM);
            event.accept(RuntimeBlocks.EXTERIOR_SIDELIGHT_DOOR_ITEM);
            event.accept(RuntimeBlocks.BOARDED_WOOD_DOOR_ITEM);
        }
    }

    private void startEconomy(ServerStartedEvent event) {
        // Safezone geometry is bound on every server start. The registry audit below runs only
        // when the pinned-context check on the server's level passes.
        TraderSafezoneService.onGeometryBound(event.getServer());
        if (!DtcRuntimeContextActivation.requiresPinnedContext(event.getServer().m_129783_())) {
            return;
        }
        REGISTRY_AUDIT.serverStarted(event.getServer());
    }
    private void registerCommands(RegisterCommandsEvent event) { DtcSettlementCommands.register(event.getDispatcher()); }

    private void registerGameTests(RegisterGameTestsEvent event) {
        event.register(RuntimeGameTests.class);
        // These listeners are added to the game bus from inside a mod-bus event, so they are
        // subscribed only when game tests are registered.
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent evt) -> GameTestRegistrar.ensureEmptyTemplate(evt.getServer()));
        MinecraftForge.EVENT_BUS.addListener((OnDatapackSyncEvent evt) -> {
            // A null player on datapack sync means the sync targets all players, which happens
            // after a reload. The empty template is ensured then, and not once per joining player.
            if (evt.getPlayer() == null) GameTestRegistrar.ensureEmptyTemplate(evt.getPlayerList().m_7873_());
        });
    }

    /**
     * The trader lifecycle sees the unload first, then pinned worldgen contexts for the level are
     * released. Loot state is cleared only for server levels.
     */
    private void unloadLevel(LevelEvent.Unload event) {
        TRADER_LIFECYCLE.onLevelUnload(event);
        PinnedWorldgenContexts.get().release(event.getLevel());
        if (event.getLevel() instanceof ServerLevel level) {
            // Loot state is keyed by the dimension location's string form, the same form that
            // reconcileTraders compares against anchor dimensions.
            LOOT_INTERACTION.clearDimension(level.m_46472_().m_135782_().toString());
        }
    }
    private void loadTraderAnchorChunk(ChunkEvent.Load event) { TRADER_LIFECYCLE.onChunkLoad(event); }
    private void joinTraderEntity(EntityJoinLevelEvent event) {
        // The trader check is read before the lifecycle handler runs, so it reflects the entity as
        // it joined.
        boolean trader = event.getEntity().m_19880_().contains("b7_settlements.trader");
        TRADER_LIFECYCLE.onEntityJoin(event);
        // Radar refresh is skipped when the lifecycle handler cancelled the join, so a rejected
        // trader does not trigger a radar update.
        if (trader && !event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            TRADER_RADAR.refreshAll(level.m_7654_());
        }
    }
    private void leaveTraderEntity(EntityLeaveLevelEvent event) {
        boolean trader = event.getEntity().m_19880_().contains("b7_settlements.trader");
        TRADER_LIFECYCLE.onEntityLeave(event);
        // Leave events are not checked for cancellation, so every trader leaving a server level
        // refreshes the radar.
        if (trader && event.getLevel() instanceof ServerLevel level) {
            TRADER_RADAR.refreshAll(level.m_7654_());
        }
    }
    private void preventTraderConversion(LivingConversionEvent.Pre event) { TRADER_LIFECYCLE.onLivingConversion(event); }
    private void preventTraderDeath(LivingDeathEvent event) {
        boolean trader = event.getEntity().m_19880_().contains("b7_settlements.trader");
        TRADER_LIFECYCLE.onLivingDeath(event);
        if (trader && event.getEntity().m_9236_() instanceof ServerLevel level) {
            TRADER_RADAR.refreshAll(level.m_7654_());
        }
    }
    /**
     * This handler and preventTraderDeath both listen to LivingDeathEvent at default priority, so
     * each death reaches both the lifecycle and mission services.
     */
    private void trackMissionSleeperDeath(LivingDeathEvent event) {
        TRADER_MISSIONS.onLivingDeath(event);
    }
    private void preventTraderDamage(LivingAttackEvent event) { TRADER_LIFECYCLE.onLivingIncomingDamage(event); }
    private void suppressMouseTraderInteraction(PlayerInteractEvent.EntityInteract event) {
        TRADER_INTERACTION.suppressMouseInteraction(event);
    }
    private void suppressPreciseMouseTraderInteraction(PlayerInteractEvent.EntityInteractSpecific event) {
        TRADER_INTERACTION.suppressMouseInteraction(event);
    }
    private void interactWithMissionBlock(PlayerInteractEvent.RightClickBlock event) {
        // A block use already set to DENY, for example by the HIGHEST or HIGH handlers registered
        // earlier, skips mission-block handling.
        if (event.getUseBlock() != net.minecraftforge.eventbus.api.Event.Result.DENY)
            TRADER_MISSIONS.onMissionBlockInteract(event);
    }
    private void consumeBrokenLootNode(BlockEvent.BreakEvent event) {
        LOOT_INTERACTION.onBreakBlock(event);
    }
    private void consumeReplacedLootNode(BlockEvent.EntityPlaceEvent event) {
        LOOT_INTERACTION.onEntityPlace(event);
    }
    private void playerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            completeSharedPlayerLogin(player);
        }
    }
    /**
     * Pending mission deliveries come first, then progression reconcile, then a radar send with
     * the flag set to true.
     */
    private void completeSharedPlayerLogin(net.minecraft.server.level.ServerPlayer player) {
        TRADER_MISSIONS.deliverPending(player);
        TRADER_PROGRESSION.reconcile(player);
        TRADER_RADAR.send(player, true);
    }
    /**
     * Respawn and dimension change resend the radar with the same true flag as login.
     */
    private void playerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
            TRADER_RADAR.send(player, true);
    }
    private void playerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
            TRADER_RADAR.send(player, true);
    }
    /**
     * Logout drops this player's radar and POI-entry HUD state so per-player entries do not
     * accumulate.
     */
    private void playerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            TRADER_RADAR.clear(player);
            POI_ENTRY_HUD.remove(player);
        }
    }
    @SuppressWarnings("removal") private void reconcileTraders(TickEvent.ServerTickEvent event) {
        // Work runs only in the END phase, so it happens once per server tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Each owner id returned by the safezone tick is looked up in the settlement index. Owners
        // without an anchor are skipped.
        for (java.util.UUID owner : TraderSafezoneService.tick(event.getServer())) {
            SettlementIndexSavedData.get(event.getServer()).traderAnchor(owner).ifPresent(anchor -> {
                for (ServerLevel level : event.getServer().m_129785_()) {
                    // Levels are matched by comparing their location string with the anchor's
                    // dimension string. If the anchor says "minecraft:the_nether", only the level
                    // whose location prints as that string gets the request, and the loop stops at
                    // the first match.
                    if (level.m_46472_().m_135782_().toString().equals(anchor.position().dimension())) {
                        requestTraderReconcile(level, owner);
                        break;
                    }
                }
            });
        }
        // Pending safezones, mission ticks and the HUD tick then run every END tick, whether or
        // not any owner was returned above.
        TRADER_LIFECYCLE.tickPendingSafezones(event.getServer());
        TRADER_MISSIONS.onServerTick(event);
        POI_ENTRY_HUD.tick(event.getServer());
    }
    @SuppressWarnings("removal") private void stopTraderLifecycle(ServerStoppedEvent event) {
        // Service clears run inside try so the finally block still ends the shared sessions if one
        // of them throws.
        try {
            TRADER_LIFECYCLE.onServerStopped(event);
            TRADER_MISSIONS.onServerStopped();
            TRADER_RADAR.clear();
            POI_ENTRY_HUD.clear();
            DOOR_INTERACTION.clear();
            BLOCK_INTERACTION.clear();
            ENTITY_INTERACTION.clear();
            LOOT_INTERACTION.clear();
        } finally {
            TraderSafezoneService.clear(event.getServer());
            ExternalMissionResetSources.clear(event.getServer());
            // Sessions end in the reverse of the order they began: template cache, then pinned
            // contexts, then the analysis epoch store.
            StructureTemplateCache.get().endServerSession();
            PinnedWorldgenContexts.get().endServerSession();
            DtcAnalysisEpochStore.get().endServerSession();
        }
    }
}
