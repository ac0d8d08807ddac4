/*
 * Builds the road mod at load time. It registers blocks, features and an attachment on the mod
 * bus, then reads the properties file to choose between the legacy runtime planner and corridor
 * network mode, and wires server listeners for the chosen mode. The static generationEnabled flag,
 * fixed by the constructor, gates the public activation and binding entry points, which return
 * empty or false when it is off. The profile and template reload listeners are re-armed on every
 * reload under a lock shared with the paired status read. Server stop revokes per-server runtime
 * state in either mode.
 */
package com.ixnovik.roadnetwork;

import com.ixnovik.roadnetwork.construction.ConstructionEndBlocks;
import com.ixnovik.roadnetwork.corridor.CorridorFeatures;
import com.ixnovik.roadnetwork.corridor.CorridorLifecycle;
import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkStructureSafetyEvidenceProducer;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkStructureTargetRegistry;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentRoadPlanRevisionAssembler;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentRoadPlanRuntimeCoordinator;
import com.ixnovik.roadnetwork.materialization.runtime.DeferredCurrentChunkPendingAttachment;
import com.ixnovik.roadnetwork.materialization.runtime.ProductionCurrentRoadPlanRevisionAssembler;
import com.ixnovik.roadnetwork.materialization.runtime.RoadCurrentChunkLoadCallback;
import com.ixnovik.roadnetwork.materialization.runtime.RoadDeferredCurrentChunkQueue;
import com.ixnovik.roadnetwork.materialization.runtime.RoadRuntimePlanActivation;
import com.ixnovik.roadnetwork.materialization.runtime.RoadRuntimePlanBinding;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;
import com.ixnovik.roadnetwork.profile.runtime.ReusableStructureTemplateReloadListener;
import com.ixnovik.roadnetwork.profile.runtime.StructureProfileReloadListener;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairCompiler;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairResult;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod(DtcRoadNetwork.MOD_ID)
public final class DtcRoadNetwork {
    public static final String MOD_ID = "b7_roads";
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Set once during mod construction from the config directory. */
    private static boolean generationEnabled;
    private static final ResourceLocation PROFILE_RELOAD_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "structure_connection_profiles");
    private static final ResourceLocation TEMPLATE_RELOAD_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "reusable_structure_connection_templates");
    /** Serializes both per-listener status capture and their immediate snapshot-pair read. */
    private static final Object STRUCTURE_RESOURCE_RELOAD_LOCK = new Object();
    private static final StructureProfileReloadListener PROFILE_RELOAD_LISTENER =
            new StructureProfileReloadListener();
    private static final ReusableStructureTemplateReloadListener TEMPLATE_RELOAD_LISTENER =
            new ReusableStructureTemplateReloadListener();
    private static final StructureResourceSnapshotPairCompiler SNAPSHOT_PAIR_COMPILER =
            new StructureResourceSnapshotPairCompiler();

    public DtcRoadNetwork() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().getActiveContainer();
        ConstructionEndBlocks.register(modEventBus);
        RoadSurfaceBlocks.register(modEventBus);
        RoadSignBlocks.register(modEventBus);
        CorridorFeatures.register(modEventBus);
        DeferredCurrentChunkPendingAttachment.register(modEventBus);
        /*
         * An unreadable or invalid config file leaves generation OFF.
         */
        boolean corridorNetwork;
        try {
            // Both values come from the same properties file, read in two separate calls.
            generationEnabled = RoadGenerationMode.load(FMLPaths.CONFIGDIR.get().resolve("b7_roads.properties"));
            corridorNetwork = RoadGenerationMode.corridorNetwork(FMLPaths.CONFIGDIR.get().resolve("b7_roads.properties"));
        } catch (IOException | IllegalArgumentException e) {
            generationEnabled = false;
            // On a config failure corridor mode stays requested, so with the Cities API present
            // the mod still runs in corridor mode while legacy generation is off.
            corridorNetwork = true;
            LOGGER.warn("DTC Road Network generation configuration unreadable; generation remains OFF", e);
        }

        // Registered before the mode is decided, so reload handling and stop cleanup are active in
        // every mode.
        MinecraftForge.EVENT_BUS.addListener(DtcRoadNetwork::addServerReloadListeners);
        MinecraftForge.EVENT_BUS.addListener(DtcRoadNetwork::onServerStopped);
        /*
         * Corridor network mode needs the Cities corridor API; without it the legacy road mode is used.
         */
        if (corridorNetwork && !corridorApiPresent()) {
            LOGGER.info("DTC Road Network corridor network mode unavailable: Cities corridor API is not loaded");
            corridorNetwork = false;
        }
        if (corridorNetwork) {
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                    CorridorLifecycle::onServerAboutToStart);
            MinecraftForge.EVENT_BUS.addListener(CorridorLifecycle::onServerStarted);
            MinecraftForge.EVENT_BUS.addListener(CorridorLifecycle::onServerStopping);
            MinecraftForge.EVENT_BUS.addListener(CorridorLifecycle::onServerStopped);
            LOGGER.info("DTC Road Network corridor network mode ON (legacy runtime planner disabled)");
            // Runs before register and before any activation call, so corridor mode always
            // suppresses the legacy planner entry points regardless of the config flag.
            generationEnabled = false;
        }
        // Passes the final flag together with four actions: binding the production assembler, the
        // chunk-load listener and two post-tick listeners. The lambdas run nothing at this point.
        RoadGenerationMode.register(
                generationEnabled,
                () -> CurrentRoadPlanRuntimeCoordinator.INSTANCE.bindAssembler(
                        ProductionCurrentRoadPlanRevisionAssembler.INSTANCE),
                () -> MinecraftForge.EVENT_BUS
                        .addListener(EventPriority.NORMAL, RoadCurrentChunkLoadCallback::onChunkLoad),
                () -> MinecraftForge.EVENT_BUS.addListener(
                        CurrentRoadPlanRuntimeCoordinator::onServerTickPost),
                () -> MinecraftForge.EVENT_BUS.addListener(RoadDeferredCurrentChunkQueue::onServerTickPost));
        LOGGER.info("DTC Road Network generation={}; automatic planning, chunk writes and retries {}; restart required to change mode",
                generationEnabled ? "ON" : "OFF",
                generationEnabled ? "enabled" : "disabled");
    }

    /**
     * Corridor network mode also needs the Cities mod and its corridor API class to be loadable;
     * otherwise the legacy mode is used instead of failing to load.
     */
    private static boolean corridorApiPresent() {
        // The mod-list check comes first, so the class is only probed when the Cities mod is
        // loaded.
        if (!ModList.get().isLoaded("b7_cities")) {
            return false;
        }
        try {
            DtcRoadNetwork.class.getClassLoader().loadClass("com.ixnovik.cities.roads.RoadCorridorContracts");
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    private static void addServerReloadListeners(final AddReloadListenerEvent event) {
        // Because structureResourceSnapshots takes the same lock, a paired status read sees both
        // listeners either before or after beginReload, never one of each.
        synchronized (STRUCTURE_RESOURCE_RELOAD_LOCK) {
            /* Both listeners begin a new reload under the lock shared with snapshot-pair reads. */
            PROFILE_RELOAD_LISTENER.beginReload();
            TEMPLATE_RELOAD_LISTENER.beginReload();
        }

        // The listeners are handed to the event outside the lock; only the status reset needs
        // mutual exclusion.
        event.addListener(PROFILE_RELOAD_LISTENER);
        event.addListener(TEMPLATE_RELOAD_LISTENER);
    }

    private static void onServerStopped(final ServerStoppedEvent event) {
        /* Release all server-bound runtime state, independent of the generation mode. */
        RoadRuntimePlanBinding.INSTANCE.revoke(event.getServer());
        CurrentRoadPlanRuntimeCoordinator.INSTANCE.revoke(event.getServer());
        CurrentChunkStructureSafetyEvidenceProducer.INSTANCE.revoke(event.getServer());
        CurrentChunkStructureTargetRegistry.INSTANCE.revoke(event.getServer());
        RoadDeferredCurrentChunkQueue.clear(event.getServer());
        RoadCurrentChunkLoadCallback.resetDiagnostics();
    }

    /**
     * Activates a committed road plan; empty when generation is OFF.
     */
    public static Optional<RoadRuntimePlanBinding.Binding> activateCommittedPlan(
            ServerLevel level,
            RoadRuntimePlanActivation.Request request) {
        /* Suppressed activation must never validate/install an authoritative structure binding. */
        if (!generationEnabled) {
            // Returns before RoadRuntimePlanActivation is reached, so nothing is validated or
            // bound while generation is off.
            return Optional.empty();
        }
        return RoadRuntimePlanActivation.activate(level, request);
    }

    /**
     * Activates a committed native road plan; empty when generation is OFF.
     */
    public static Optional<RoadRuntimePlanBinding.Binding> activateCommittedNativePlan(
            ServerLevel level,
            RoadRuntimePlanActivation.NativeRequest request) {
        /* Suppressed activation must never validate/install an authoritative structure binding. */
        if (!generationEnabled) {
            // Mirrors activateCommittedPlan for native requests, with the same early empty result.
            return Optional.empty();
        }
        return RoadRuntimePlanActivation.activateNative(level, request);
    }

    /**
     * Binds a road plan revision assembler to the runtime coordinator; false when generation is OFF.
     */
    public static boolean bindCurrentRoadPlanRevisionAssembler(
            CurrentRoadPlanRevisionAssembler assembler) {
        // Callers can tell from false that the assembler was not bound because generation is off;
        // otherwise the coordinator's own result is returned.
        if (!generationEnabled) {
            return false;
        }
        return CurrentRoadPlanRuntimeCoordinator.INSTANCE.bindAssembler(assembler);
    }

    @Deprecated(forRemoval = false)
    public static Optional<VerifiedStructureProfileSnapshot> structureProfiles() {
        // Reads the profile listener alone, without the reload lock, so it is not paired with the
        // template snapshot; structureResourceSnapshots gives the paired view.
        return PROFILE_RELOAD_LISTENER.currentSnapshot();
    }

    /** Current status of the structure profile reload listener. */
    public static StructureProfileReloadListener.Status structureProfileStatus() {
        return PROFILE_RELOAD_LISTENER.status();
    }

    @Deprecated(forRemoval = false)
    public static Optional<VerifiedReusableStructureTemplateSnapshot> structureTemplates() {
        return TEMPLATE_RELOAD_LISTENER.currentSnapshot();
    }

    public static ReusableStructureTemplateReloadListener.Status structureTemplateStatus() {
        // Unlocked single read; a reload may begin between this and a later profile status read.
        return TEMPLATE_RELOAD_LISTENER.status();
    }

    /**
     * Compiles the profile and template statuses as one pair. Both are read under the lock used by
     * reload status capture, so a reload cannot start between the two reads.
     */
    public static StructureResourceSnapshotPairResult structureResourceSnapshots() {
        synchronized (STRUCTURE_RESOURCE_RELOAD_LOCK) {
            // Both statuses are read inside the lock, so the compiler receives a pair from the
            // same side of any beginReload.
            return SNAPSHOT_PAIR_COMPILER.compile(
                    PROFILE_RELOAD_LISTENER.status(),
                    TEMPLATE_RELOAD_LISTENER.status());
        }
    }
}
