/*
 * Connects this mod's persisted per-chunk city decisions to Lost Cities generation. The API
 * instance arrives over inter-mod messaging and is pinned, and every public entry point then
 * checks its argument against that instance. bindOverworld installs a private Lost Cities profile,
 * verifies it, and registers one lowest-priority CharacteristicsEvent listener that rewrites or
 * suppresses each Overworld chunk's characteristics. The part, highway, foliage and boundary hooks
 * are called during chunk generation; each confirms that feature, driver, region, primer chunk and
 * profile all belong together before it answers. When a terraced runtime binding is current and
 * has a decision for a chunk, that decision is used in place of the natural-city session, and
 * failures after the level is known go through NativeLostCitiesFailureState.fail.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.compat.LostCitiesCompatibility;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.runtime.MaterializedCityIdentity;
import com.ixnovik.cities.natural.runtime.NativeAssetSelection;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NativeStreetFoliageContract;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.ServerDataLoad;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import mcjty.lostcities.api.ILostChunkInfo;
import mcjty.lostcities.api.ILostCities;
import mcjty.lostcities.api.ILostCityAssetRegistry;
import mcjty.lostcities.api.ILostCityBuilding;
import mcjty.lostcities.api.ILostCityCityStyle;
import mcjty.lostcities.api.ILostCityInformation;
import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.api.LostChunkCharacteristics;
import mcjty.lostcities.api.LostCityEvent;
import mcjty.lostcities.api.MultiPos;
import mcjty.lostcities.config.HighwayGenerationMode;
import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.config.ProfileSetup;
import mcjty.lostcities.setup.Config;
import mcjty.lostcities.setup.Registration;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.LostCityFeature;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.highway.HighwayInfo;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;
import mcjty.lostcities.worldgen.street.PlannedRoadType;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.InterModComms;

import org.slf4j.Logger;

public final class LostCitiesImcBridge {
    /**
     * Written into HIGHWAY_DISTANCE_MASK of the private profile; createExpectedNativeProfile
     * recreates the profile with the same value, so the JSON comparisons stay consistent.
     */
    private static final int HIGHWAY_NONE_MASK = 0;
    /**
     * Reserved key in ProfileSetup.STANDARD_PROFILES and the profile name passed to
     * registerDimension; Config.getProfileForDimension must report exactly this string after
     * binding.
     */
    private static final String NATIVE_PROFILE_NAME = "dtc_cities_nodamage";
    /**
     * The one profile object the hooks recognise: every ownership check uses reference comparison
     * (!= / ==) against this field, so an equal but separately built profile does not count as
     * owned.
     */
    private static final LostCityProfile DTC_NATIVE_PROFILE =
        createExpectedNativeProfile();

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Starts false; the first successful bindOverworld flips it so the CharacteristicsEvent
     * listener is added to the event bus only once, however many times binding runs.
     */
    private static final AtomicBoolean EVENT_LISTENER_REGISTERED =
        new AtomicBoolean();
    /**
     * Set by the inter-mod callback and read by requireApi from other threads, hence volatile.
     * Once set, a different instance is rejected, so it holds at most one API object.
     */
    private static volatile ILostCities api;

    private LostCitiesImcBridge() {
        // Utility class.
    }

    /**
     * Sends a getLostCities message to the lostcities mod and returns InterModComms.sendTo's
     * result; the API is delivered later, when Lost Cities invokes the supplied Function.
     * Receiving the same instance again is accepted, so repeated deliveries are harmless.
     */
    public static boolean request(LostCitiesCompatibility.ApiReceiver receiver) {
        Objects.requireNonNull(receiver, "receiver");
        return InterModComms.sendTo(
            "lostcities",
            "getLostCities",
            () -> (Function<ILostCities, Void>) api -> {
                Objects.requireNonNull(api, "Lost Cities API");
                // A second delivery of the same object passes; only a different object throws,
                // which keeps requireApi's identity check meaningful.
                final ILostCities previous = LostCitiesImcBridge.api;
                if (previous != null && previous != api) {
                    throw new IllegalStateException(
                        "Lost Cities supplied more than one API instance"
                    );
                }
                // The field is stored before the receiver runs, so a receiver that immediately
                // calls other bridge methods passes requireApi.
                LostCitiesImcBridge.api = api;
                receiver.accept(api);
                return null;
            }
        );
    }

    /**
     * Each terraced entry point follows the same pattern: it validates the API handle, rejects
     * null arguments with a message that names the expected object, and delegates to the shared
     * coordinator.
     */
    public static void captureInitialTerracedClassifier(
        final Object apiObject,
        final ServerDataLoad event
    ) {
        requireApi(apiObject);
        terracedCoordinator().captureInitial(
            Objects.requireNonNull(event, "initial completed server-data event")
        );
    }

    public static void bindTerracedClassifierServer(
        final Object apiObject,
        final MinecraftServer server
    ) {
        requireApi(apiObject);
        terracedCoordinator().bindServer(
            Objects.requireNonNull(server, "starting Minecraft server")
        );
    }

    /**
     * Returns whatever disposition the coordinator chooses; the server, persisted layout and probe
     * must all be non-null before the coordinator sees them.
     */
    public static LostCitiesCompatibility.TerracedStartDisposition startTerracedProduction(
        final Object apiObject,
        final MinecraftServer server,
        final CapitalSettlementLayout layout,
        final PotentialStructureConflictProbe probe
    ) {
        requireApi(apiObject);
        return terracedCoordinator().start(
            Objects.requireNonNull(server, "actual terraced server"),
            Objects.requireNonNull(layout, "persisted capital layout"),
            Objects.requireNonNull(probe, "active structure probe")
        );
    }

    /**
     * activeProfileCount is passed through unchecked; only the server and spawn event are
     * null-checked here.
     */
    public static Optional<LostCitiesCompatibility.TerracedSpawnReceipt> bindTerracedFreshSpawn(
        final Object apiObject,
        final MinecraftServer server,
        final LevelEvent.CreateSpawnPosition event,
        final int activeProfileCount
    ) {
        requireApi(apiObject);
        return terracedCoordinator().bindFreshSpawn(
            Objects.requireNonNull(server, "actual terraced server"),
            Objects.requireNonNull(event, "actual fresh-world spawn event"),
            activeProfileCount
        );
    }

    /**
     * The reload token must be non-null; the coordinator receives the same object for the attempt
     * that is starting.
     */
    public static void terracedResourceReloadStarted(
        final Object apiObject,
        final MinecraftServer server,
        final Object reloadAttemptToken
    ) {
        requireApi(apiObject);
        terracedCoordinator().resourceReloadStarted(
            Objects.requireNonNull(server, "actual terraced server"),
            Objects.requireNonNull(reloadAttemptToken, "live reload attempt token")
        );
    }

    public static void serverStoppedTerraced(
        final Object apiObject,
        final MinecraftServer server
    ) {
        requireApi(apiObject);
        terracedCoordinator().serverStopped(
            Objects.requireNonNull(server, "stopped Minecraft server")
        );
    }

    /**
     * All terraced calls share one coordinator instance, created lazily through the holder class
     * below.
     */
    private static DtcTerracedProductionCoordinator terracedCoordinator() {
        return TerracedCoordinatorHolder.INSTANCE;
    }

    /**
     * The JVM initialises this holder class once, on its first access, so the coordinator is not
     * built until a terraced method actually needs it.
     */
    private static final class TerracedCoordinatorHolder {
        private static final DtcTerracedProductionCoordinator INSTANCE =
            new DtcTerracedProductionCoordinator();
    }

    /**
     * Binding order matters: API check, level check, armed latch plus decision session, unchanged
     * structure policy, profile install, then listener registration. Any failure throws before the
     * listener is added.
     */
    public static void bindOverworld(
        final Object apiObject,
        final ServerLevel level,
        final String structurePolicyRoot
    ) {
        final ILostCities cities = requireApi(apiObject);
        requireOverworld(level);
        // Both preconditions are required. An unarmed latch or an empty decision session means
        // there is nothing to authorise chunks against, so Lost Cities is never touched in that
        // case.
        if (!NativeLostCitiesFailureState.INSTANCE.isArmed(level.m_7654_())
            || NaturalCityMaterializationSessions.INSTANCE.decisions(level.m_7654_()).isEmpty()) {
            throw new IllegalStateException(
                "DTC decision session must be armed before Lost Cities binding"
            );
        }
        // Rebuilds the pin from the root string captured earlier and compares it with a pin taken
        // now; a mismatch means the structure policy changed after captureStructurePolicyRoot was
        // called.
        final PotentialStructureStartGuard.PolicyPin expectedPolicy =
            new PotentialStructureStartGuard.PolicyPin(structurePolicyRoot);
        if (!expectedPolicy.equals(capturePolicy(level))) {
            throw new IllegalStateException(
                "Potential-structure-start policy changed between world pinning and binding"
            );
        }
        bindExactNativeProfile(cities, level);
        // Null information after registerDimension means the profile binding did not take effect
        // for this level, which is treated as fatal.
        if (cities.getLostInfo(level) == null) {
            throw new IllegalStateException(
                "Lost Cities exposes no Overworld information after exact profile binding"
            );
        }
        // The listener is added only after every check above has passed, so a failed bind leaves
        // Lost Cities event handling untouched.
        registerEventListenerOnce();
    }

    /**
     * Runs three independent checks in order; the first one that fails throws and stops the rest.
     */
    public static void requireRuntimeMixins() {
        DtcCitiesMixinPlugin.requireApplied();
        requireTypedRuntimeCapabilities();
        PotentialStructureStartGuard.requireRuntimeAbi();
    }

    /**
     * Confirms by reflection every Lost Cities member this class uses directly: names, exact
     * return or field type names in Class.getName form (nested types use '$', arrays use
     * "[L...;"), and modifiers. A mismatch then fails here with the member named, instead of as a
     * LinkageError in the middle of chunk generation.
     */
    private static void requireTypedRuntimeCapabilities() {
        requirePublicMethod(
            ILostCities.class,
            "getLostInfo",
            "mcjty.lostcities.api.ILostCityInformation",
            Level.class
        );
        requirePublicMethod(
            ILostCities.class,
            "registerDimension",
            "void",
            ServerLevel.class,
            ResourceKey.class,
            String.class
        );
        requirePublicMethod(
            ILostCityInformation.class,
            "getBuildings",
            "mcjty.lostcities.api.ILostCityAssetRegistry"
        );
        requirePublicMethod(
            ILostCityInformation.class,
            "getMultiBuildings",
            "mcjty.lostcities.api.ILostCityAssetRegistry"
        );
        requirePublicMethod(
            ILostCityInformation.class,
            "getCityStyles",
            "mcjty.lostcities.api.ILostCityAssetRegistry"
        );
        // getMethod needs exact parameter classes, so CommonLevelAccessor is loaded by name to
        // form the signature of the registry lookup.
        requirePublicMethod(
            ILostCityAssetRegistry.class,
            "get",
            "mcjty.lostcities.api.ILostCityAsset",
            requireClass("net.minecraft.world.level.CommonLevelAccessor"),
            ResourceLocation.class
        );
        requirePublicMethod(
            ILostCityBuilding.class,
            "getPrefersLonely",
            "float"
        );
        requirePublicMethod(
            ILostCityBuilding.class,
            "getId",
            "net.minecraft.resources.ResourceLocation"
        );
        requirePublicMethod(
            ILostCityMultiBuilding.class,
            "getId",
            "net.minecraft.resources.ResourceLocation"
        );
        requirePublicMethod(
            ILostCityMultiBuilding.class,
            "getDimX",
            "int"
        );
        requirePublicMethod(
            ILostCityMultiBuilding.class,
            "getDimZ",
            "int"
        );
        requirePublicMethod(
            ILostCityMultiBuilding.class,
            "getBuilding",
            "java.lang.String",
            Integer.TYPE,
            Integer.TYPE
        );
        // Final instance fields that are only read, such as coord, provider and profile, are
        // checked as final; fields this class assigns are checked below as writable and non-final.
        requirePublicFinalField(BuildingInfo.class, "coord", "mcjty.lostcities.varia.ChunkCoord");
        requirePublicFinalField(
            BuildingInfo.class,
            "provider",
            "mcjty.lostcities.worldgen.IDimensionInfo"
        );
        requirePublicFinalField(
            BuildingInfo.class,
            "profile",
            "mcjty.lostcities.config.LostCityProfile"
        );
        requirePublicWritableField(
            BuildingInfo.class,
            "buildingType",
            "mcjty.lostcities.api.ILostCityBuilding"
        );
        // Used by requireExactMultibuildingTile; a null return there means a single-building
        // chunk.
        requirePublicMethod(
            BuildingInfo.class,
            "getMultiBuildingInfo",
            "mcjty.lostcities.api.ILostChunkInfo$MultiBuildingInfo"
        );
        // Both floor arrays are searched by identity when a building part is authorised, so both
        // must keep this exact array type.
        requirePublicWritableField(
            BuildingInfo.class,
            "floorTypes",
            "[Lmcjty.lostcities.worldgen.lost.cityassets.BuildingPart;"
        );
        requirePublicWritableField(
            BuildingInfo.class,
            "floorTypes2",
            "[Lmcjty.lostcities.worldgen.lost.cityassets.BuildingPart;"
        );
        requirePublicMethod(
            IBuildingPart.class,
            "getName",
            "java.lang.String"
        );
        requirePublicMethod(
            IDimensionInfo.class,
            "getWorld",
            "net.minecraft.world.level.WorldGenLevel"
        );
        requirePublicMethod(
            IDimensionInfo.class,
            "getFeature",
            "mcjty.lostcities.worldgen.LostCityTerrainFeature"
        );
        requirePublicMethod(
            IDimensionInfo.class,
            "getType",
            "net.minecraft.resources.ResourceKey"
        );
        requirePublicMethod(
            IDimensionInfo.class,
            "getProfile",
            "mcjty.lostcities.config.LostCityProfile"
        );
        requirePublicMethod(
            ILostChunkInfo.MultiBuildingInfo.class,
            "buildingType",
            "net.minecraft.resources.ResourceLocation"
        );
        requirePublicMethod(
            ILostChunkInfo.MultiBuildingInfo.class,
            "offsetX",
            "int"
        );
        requirePublicMethod(
            ILostChunkInfo.MultiBuildingInfo.class,
            "offsetZ",
            "int"
        );
        requirePublicMethod(
            ILostChunkInfo.MultiBuildingInfo.class,
            "w",
            "int"
        );
        requirePublicMethod(
            ILostChunkInfo.MultiBuildingInfo.class,
            "h",
            "int"
        );
        requirePublicMethod(
            ChunkCoord.class,
            "dimension",
            "net.minecraft.resources.ResourceKey"
        );
        requirePublicMethod(
            ChunkCoord.class,
            "chunkX",
            "int"
        );
        requirePublicMethod(
            ChunkCoord.class,
            "chunkZ",
            "int"
        );
        requirePublicMethod(
            ChunkDriver.class,
            "getRegion",
            "net.minecraft.world.level.LevelAccessor"
        );
        requirePublicMethod(
            ChunkDriver.class,
            "getPrimer",
            "net.minecraft.world.level.chunk.ChunkAccess"
        );
        requirePublicMethod(
            ChunkDriver.class,
            "getCurrent",
            "net.minecraft.core.BlockPos$MutableBlockPos"
        );
        requirePublicMethod(
            LostCityTerrainFeature.class,
            "getDriver",
            "mcjty.lostcities.worldgen.ChunkDriver"
        );
        // Each writable characteristics field below is assigned by onCharacteristics,
        // applyExactAssets or suppress; making one final or static would break those writes.
        requirePublicWritableField(LostChunkCharacteristics.class, "isCity", "boolean");
        requirePublicWritableField(
            LostChunkCharacteristics.class,
            "couldHaveBuilding",
            "boolean"
        );
        requirePublicWritableField(LostChunkCharacteristics.class, "cityLevel", "int");
        requirePublicWritableField(
            LostChunkCharacteristics.class,
            "buildingTypeId",
            "net.minecraft.resources.ResourceLocation"
        );
        requirePublicWritableField(
            LostChunkCharacteristics.class,
            "buildingType",
            "mcjty.lostcities.api.ILostCityBuilding"
        );
        requirePublicWritableField(
            LostChunkCharacteristics.class,
            "cityStyleId",
            "net.minecraft.resources.ResourceLocation"
        );
        requirePublicWritableField(
            LostChunkCharacteristics.class,
            "cityStyle",
            "mcjty.lostcities.api.ILostCityCityStyle"
        );
        requirePublicWritableField(
            LostChunkCharacteristics.class,
            "multiPos",
            "mcjty.lostcities.api.MultiPos"
        );
        requirePublicWritableField(
            LostChunkCharacteristics.class,
            "multiBuildingId",
            "net.minecraft.resources.ResourceLocation"
        );
        requirePublicWritableField(
            LostChunkCharacteristics.class,
            "multiBuilding",
            "mcjty.lostcities.api.ILostCityMultiBuilding"
        );
        requirePublicWritableField(
            LostChunkCharacteristics.class,
            "rawPlannedRoadType",
            "mcjty.lostcities.worldgen.street.PlannedRoadType"
        );
        requirePublicWritableField(
            LostChunkCharacteristics.class,
            "plannedRoadType",
            "mcjty.lostcities.worldgen.street.PlannedRoadType"
        );
        requirePublicMethod(
            LostCityEvent.CharacteristicsEvent.class,
            "getCharacteristics",
            "mcjty.lostcities.api.LostChunkCharacteristics"
        );
        requirePublicMethod(
            LostCityEvent.CharacteristicsEvent.class,
            "getWorld",
            "net.minecraft.world.level.WorldGenLevel"
        );
        requirePublicMethod(
            LostCityEvent.CharacteristicsEvent.class,
            "getLostCities",
            "mcjty.lostcities.api.ILostCities"
        );
        requirePublicMethod(
            LostCityEvent.CharacteristicsEvent.class,
            "getChunkX",
            "int"
        );
        requirePublicMethod(
            LostCityEvent.CharacteristicsEvent.class,
            "getChunkZ",
            "int"
        );
        // Four int arguments in the order multiX, multiZ, width, depth, as used by multiPos.
        requirePublicConstructor(
            MultiPos.class,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE,
            Integer.TYPE
        );
        // Name and boolean constructor used by createExpectedNativeProfile; the setters and fields
        // that follow are the ones it writes.
        requirePublicConstructor(
            LostCityProfile.class,
            String.class,
            Boolean.TYPE
        );
        requirePublicMethod(
            LostCityProfile.class,
            "setDescription",
            "void",
            String.class
        );
        requirePublicMethod(
            LostCityProfile.class,
            "setExtraDescription",
            "void",
            String.class
        );
        requirePublicMethod(
            LostCityProfile.class,
            "setIconFile",
            "void",
            String.class
        );
        requirePublicMethod(
            LostCityProfile.class,
            "isPublic",
            "boolean"
        );
        requirePublicMethod(
            LostCityProfile.class,
            "toJson",
            "com.google.gson.JsonObject",
            Boolean.TYPE
        );
        requirePublicWritableField(
            LostCityProfile.class,
            "EXPLOSION_CHANCE",
            "float"
        );
        requirePublicWritableField(
            LostCityProfile.class,
            "MINI_EXPLOSION_CHANCE",
            "float"
        );
        requirePublicWritableField(
            LostCityProfile.class,
            "RUIN_CHANCE",
            "float"
        );
        requirePublicWritableField(
            LostCityProfile.class,
            "RUBBLELAYER",
            "boolean"
        );
        requirePublicWritableField(
            LostCityProfile.class,
            "VINE_CHANCE",
            "float"
        );
        requirePublicWritableField(
            LostCityProfile.class,
            "HIGHWAY_GENERATION_MODE",
            "mcjty.lostcities.config.HighwayGenerationMode"
        );
        requirePublicWritableField(
            LostCityProfile.class,
            "HIGHWAY_DISTANCE_MASK",
            "int"
        );
        requirePublicWritableField(
            LostCityProfile.class,
            "RAILWAY_SURFACE_STATIONS_ENABLED",
            "boolean"
        );
        // Must stay a writable static String because bindExactNativeProfile reads it to refuse a
        // client-supplied override.
        requirePublicStaticWritableField(
            Config.class,
            "profileFromClient",
            "java.lang.String"
        );
        // Static lookup used both to reject a foreign Overworld profile and to confirm the binding
        // afterwards.
        requirePublicStaticMethod(
            Config.class,
            "getProfileForDimension",
            "java.lang.String",
            ServerLevel.class,
            ResourceKey.class
        );
        requirePublicMethod(
            LostCityFeature.class,
            "cleanUp",
            "void"
        );
        // Referencing the three constants resolves them during this check, so a missing one fails
        // here rather than during generation.
        if (Set.of(
            PlannedRoadType.NONE.name(),
            PlannedRoadType.SECONDARY.name(),
            PlannedRoadType.TERTIARY.name()
        ).size() != 3) {
            throw new IllegalStateException("Lost Cities planned-road enum capability differs");
        }
        requirePublicStaticFinalField(
            MultiPos.class,
            "SINGLE",
            "mcjty.lostcities.api.MultiPos"
        );
        // The profile map must be a static final Map: installExactNativeProfile locks it and
        // inserts into it, and requireExactNativeProfile reads from it.
        requirePublicStaticFinalField(
            ProfileSetup.class,
            "STANDARD_PROFILES",
            "java.util.Map"
        );
        requirePublicStaticFinalField(
            Registration.class,
            "LOSTCITY_FEATURE",
            "net.minecraftforge.registries.RegistryObject"
        );
        requirePublicStaticFinalField(
            PlannedRoadType.class,
            "NONE",
            "mcjty.lostcities.worldgen.street.PlannedRoadType"
        );
        requirePublicStaticFinalField(
            PlannedRoadType.class,
            "SECONDARY",
            "mcjty.lostcities.worldgen.street.PlannedRoadType"
        );
        requirePublicStaticFinalField(
            PlannedRoadType.class,
            "TERTIARY",
            "mcjty.lostcities.worldgen.street.PlannedRoadType"
        );
        requirePublicStaticFinalField(
            HighwayGenerationMode.class,
            "LEGACY",
            "mcjty.lostcities.config.HighwayGenerationMode"
        );
        requirePublicStaticFinalField(
            HighwayInfo.class,
            "NONE",
            "mcjty.lostcities.worldgen.highway.HighwayInfo"
        );
    }

    /**
     * getMethod finds only public methods, inherited ones included. The method must also be an
     * instance method, and its return type name must match exactly: primitives compare as "int",
     * "float", "void", and so on. A missing method surfaces as NoSuchMethodException and is
     * rewrapped.
     */
    private static void requirePublicMethod(
        final Class<?> owner,
        final String name,
        final String returnType,
        final Class<?>... parameters
    ) {
        try {
            final Method method = owner.getMethod(name, parameters);
            if (!Modifier.isPublic(method.getModifiers())
                || Modifier.isStatic(method.getModifiers())
                || !returnType.equals(method.getReturnType().getName())) {
                throw new IllegalStateException(
                    "Lost Cities method capability differs: " + owner.getName() + '#' + name
                );
            }
        } catch (ReflectiveOperationException | SecurityException cause) {
            throw new IllegalStateException(
                "Missing Lost Cities method capability: " + owner.getName() + '#' + name,
                cause
            );
        }
    }

    /**
     * Same check as requirePublicMethod, except the method must be static, as
     * Config.getProfileForDimension is when called here.
     */
    private static void requirePublicStaticMethod(
        final Class<?> owner,
        final String name,
        final String returnType,
        final Class<?>... parameters
    ) {
        try {
            final Method method = owner.getMethod(name, parameters);
            if (!Modifier.isPublic(method.getModifiers())
                || !Modifier.isStatic(method.getModifiers())
                || !returnType.equals(method.getReturnType().getName())) {
                throw new IllegalStateException(
                    "Lost Cities static method capability differs: "
                        + owner.getName() + '#' + name
                );
            }
        } catch (ReflectiveOperationException | SecurityException cause) {
            throw new IllegalStateException(
                "Missing Lost Cities static method capability: "
                    + owner.getName() + '#' + name,
                cause
            );
        }
    }

    /**
     * getConstructor returns only public constructors, so a missing or non-public one ends up in
     * the catch branch as NoSuchMethodException.
     */
    private static void requirePublicConstructor(
        final Class<?> owner,
        final Class<?>... parameters
    ) {
        try {
            final Constructor<?> constructor = owner.getConstructor(parameters);
            if (!Modifier.isPublic(constructor.getModifiers())) {
                throw new IllegalStateException(
                    "Lost Cities constructor capability differs: " + owner.getName()
                );
            }
        } catch (ReflectiveOperationException | SecurityException cause) {
            throw new IllegalStateException(
                "Missing Lost Cities constructor capability: " + owner.getName(),
                cause
            );
        }
    }

    /**
     * Loads the class without running its static initialiser (the false argument), using this
     * bridge's class loader; a missing class or a linkage problem becomes IllegalStateException.
     */
    private static Class<?> requireClass(final String name) {
        try {
            return Class.forName(
                name,
                false,
                LostCitiesImcBridge.class.getClassLoader()
            );
        } catch (ClassNotFoundException | LinkageError cause) {
            throw new IllegalStateException(
                "Missing runtime capability class: " + name,
                cause
            );
        }
    }

    /**
     * Requires an instance field that is public and final: PUBLIC and FINAL must be set, STATIC
     * must not.
     */
    private static void requirePublicFinalField(
        final Class<?> owner,
        final String name,
        final String type
    ) {
        requireField(
            owner,
            name,
            type,
            Modifier.PUBLIC | Modifier.FINAL,
            Modifier.STATIC
        );
    }

    /**
     * Requires a public instance field this class can assign: both STATIC and FINAL are forbidden.
     */
    private static void requirePublicWritableField(
        final Class<?> owner,
        final String name,
        final String type
    ) {
        requireField(
            owner,
            name,
            type,
            Modifier.PUBLIC,
            Modifier.STATIC | Modifier.FINAL
        );
    }

    /**
     * Requires a public static field that can be reassigned; FINAL is forbidden.
     */
    private static void requirePublicStaticWritableField(
        final Class<?> owner,
        final String name,
        final String type
    ) {
        requireField(
            owner,
            name,
            type,
            Modifier.PUBLIC | Modifier.STATIC,
            Modifier.FINAL
        );
    }

    /**
     * A forbidden mask of 0 means no modifier is excluded; public, static and final must all be
     * present.
     */
    private static void requirePublicStaticFinalField(
        final Class<?> owner,
        final String name,
        final String type
    ) {
        requireField(
            owner,
            name,
            type,
            Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL,
            0
        );
    }

    /**
     * Checks modifiers as bit masks. Example: required PUBLIC|FINAL is 0x11, and a field with
     * PUBLIC|STATIC|FINAL (0x19) satisfies it, but with forbidden STATIC (0x08) the test 0x19 &
     * 0x08 = 0x08 is non-zero, so it throws. getField also finds inherited public fields.
     */
    private static void requireField(
        final Class<?> owner,
        final String name,
        final String type,
        final int requiredModifiers,
        final int forbiddenModifiers
    ) {
        try {
            final Field field = owner.getField(name);
            final int modifiers = field.getModifiers();
            if ((modifiers & requiredModifiers) != requiredModifiers
                || (modifiers & forbiddenModifiers) != 0
                || !type.equals(field.getType().getName())) {
                throw new IllegalStateException(
                    "Lost Cities field capability differs: " + owner.getName() + '#' + name
                );
            }
        } catch (ReflectiveOperationException | SecurityException cause) {
            throw new IllegalStateException(
                "Missing Lost Cities field capability: " + owner.getName() + '#' + name,
                cause
            );
        }
    }

    /**
     * Returns the structure-policy root hash for the Overworld; callers hand this string back to
     * bindOverworld and prepareStructureConflictProbe, which reject a different current policy.
     */
    public static String captureStructurePolicyRoot(
        final Object apiObject,
        final ServerLevel level
    ) {
        requireApi(apiObject);
        requireOverworld(level);
        return capturePolicy(level).rootHashSha256();
    }

    /**
     * Prepares a probe for the requested policy root, then confirms the probe reports that same
     * root before returning it.
     */
    public static PotentialStructureConflictProbe prepareStructureConflictProbe(
        final Object apiObject,
        final ServerLevel level,
        final String structurePolicyRoot
    ) {
        requireApi(apiObject);
        requireOverworld(level);
        final PotentialStructureStartGuard.PolicyPin expected =
            new PotentialStructureStartGuard.PolicyPin(structurePolicyRoot);
        final PotentialStructureConflictProbe probe =
            PotentialStructureStartGuard.prepare(level, expected);
        if (!expected.rootHashSha256().equals(probe.structurePolicyRootSha256())) {
            throw new IllegalStateException(
                "Prepared potential-structure probe differs from its requested policy root"
            );
        }
        return probe;
    }

    /**
     * compareAndSet lets only the first caller register. At LOWEST priority the listener runs
     * after higher-priority CharacteristicsEvent listeners, so its writes are the final ones. The
     * typed local gives addListener the event type to subscribe to.
     */
    private static void registerEventListenerOnce() {
        if (EVENT_LISTENER_REGISTERED.compareAndSet(false, true)) {
            final Consumer<LostCityEvent.CharacteristicsEvent> listener =
                LostCitiesImcBridge::onCharacteristics;
            MinecraftForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                listener
            );
        }
    }

    /**
     * Authorises one part about to be generated in a chunk and returns normally only if it matches
     * that chunk's decision. Any mismatch throws. Once the level is known, failures are reported
     * through the failure latch for its server.
     */
    public static void requireExactDtcPartContext(
        final LostCityTerrainFeature feature,
        final ChunkDriver driver,
        final BuildingInfo info,
        final IBuildingPart part
    ) {
        Objects.requireNonNull(feature, "Lost Cities terrain feature");
        Objects.requireNonNull(driver, "Lost Cities ChunkDriver");
        Objects.requireNonNull(info, "building info");
        Objects.requireNonNull(part, "building part");
        // Declared outside the try so the catch block can name the part and choose whether a level
        // is available; they keep these defaults if the failure happens earlier.
        String partId = "<unresolved>";
        ServerLevel level = null;

        try {
            partId = Objects.requireNonNull(part.getName(), "part ID");
            // Only IDs in the b7_cities namespace whose path uses lowercase letters, digits, '_',
            // '.', '/' or '-' pass; for example "b7_cities:street/a" passes and "minecraft:stone"
            // throws.
            if (!partId.matches("b7_cities:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException(
                    "Not an exact DTC native part ID: " + partId
                );
            }
            // Part generation must run inside a chunk-local WorldGenRegion; the pattern variable
            // is reused below for the terraced region checks.
            if (!(info.provider.getWorld() instanceof WorldGenRegion region)) {
                throw new IllegalStateException(
                    "DTC native part generation escaped the chunk-local WorldGenRegion"
                );
            }
            level = region.m_6018_();
            requireOverworld(level);
            // Walks the whole object chain: the provider's feature is this feature, the feature's
            // driver is this driver, the driver writes into the provider's world, and the primer's
            // chunk coordinates equal info.coord. A part seen through any other combination is
            // refused.
            if (info.provider.getFeature() != feature
                || feature.getDriver() != driver
                || driver.getRegion() != info.provider.getWorld()
                || driver.getPrimer() == null
                || driver.getPrimer().m_7697_().f_45578_ != info.coord.chunkX()
                || driver.getPrimer().m_7697_().f_45579_ != info.coord.chunkZ()) {
                throw new IllegalStateException(
                    "DTC native part escaped its exact feature/driver/chunk identity"
                );
            }
            // Reference check: a profile that only has equal values still fails.
            if (info.profile != DTC_NATIVE_PROFILE) {
                throw new IllegalStateException(
                    "DTC native part generation escaped the private profile identity"
                );
            }
            if (!NativeLostCitiesFailureState.INSTANCE.isArmed(level.m_7654_())) {
                throw new IllegalStateException(
                    "DTC native part generation has no armed failure latch"
                );
            }
            // A current terraced binding with a decision for this chunk takes precedence: its
            // rules alone decide and the method returns without consulting the natural-city
            // session.
            final DtcTerracedRuntimeTargetBinding terracedBinding =
                DtcTerracedRuntimeTargetBinding.current(level.m_7654_()).orElse(null);
            if (terracedBinding != null) {
                terracedBinding.requireRegion(region);
                final DtcTerracedTargetDecisionSource.Decision terracedDecision =
                    terracedBinding.decisionAt(info.coord.chunkX(), info.coord.chunkZ()).orElse(null);
                if (terracedDecision != null) {
                    terracedBinding.requireGeneration(region, driver.getPrimer());
                    // Both conditions must hold: the write scope has to allow native parts, and
                    // the terraced decision has to be the native variant; any other decision type
                    // cannot own a part.
                    if (!DtcConfiguredFeatureWriteScopeCore.nativePartsAllowed()
                        || !(terracedDecision instanceof DtcTerracedTargetDecisionSource.NativeDecision nativeDecision)) {
                        throw new IllegalStateException(
                            "A DTC native part has no exact typed native parent"
                        );
                    }
                    terracedBinding.characteristics()
                        .requirePart(nativeDecision, info, part);
                    return;
                }
            }
            // Without a terraced decision, the persisted natural-city decision source for this
            // server is required.
            final NaturalCityChunkDecisionSource source =
                NaturalCityMaterializationSessions.INSTANCE.decisions(level.m_7654_())
                    .orElseThrow(
                        () -> new IllegalStateException(
                            "DTC native part generation has no persisted decision source"
                        )
                    );
            final NaturalCityChunkDecision decision =
                source.decisionFor(info.coord.chunkX(), info.coord.chunkZ());
            // Only MATERIALIZE chunks may contain native parts; a part in any other chunk is
            // refused as an orphan.
            if (decision.action() != NaturalCityChunkDecision.Action.MATERIALIZE) {
                throw new IllegalStateException(
                    "Orphan DTC native part has no MATERIALIZE parent decision at "
                        + info.coord.chunkX()
                        + ','
                        + info.coord.chunkZ()
                );
            }
            // orElseThrow raises NoSuchElementException, a RuntimeException, so missing assets or
            // materialization reach the catch block and the failure latch like any other mismatch.
            final NativeAssetSelection selection = decision.assets().orElseThrow();
            final NaturalCityChunkDecision.Materialization materialization =
                decision.materialization().orElseThrow();
            // Road and footpath parts must equal the persisted street part ID exactly; building
            // parts are checked instead against building ID, floor identity and multibuilding
            // tile.
            if (materialization.usesRoadPart()) {
                if (!selection.streetPartId().equals(partId)) {
                    throw new IllegalStateException(
                        "DTC road or footpath part differs from its persisted parent decision"
                    );
                }
            } else if (materialization.usesBuildingPart()) {
                // Compares the string form of the building's ResourceLocation with the persisted
                // building ID; a null building type fails.
                if (info.buildingType == null
                    || !selection.buildingId().equals(info.buildingType.getId().toString())) {
                    throw new IllegalStateException(
                        "DTC building part differs from its persisted parent decision"
                    );
                }
                // The part must be the very object held in one of the two floor arrays of this
                // BuildingInfo, not just a part with the same name.
                if (!containsIdentity(info.floorTypes, part)
                    && !containsIdentity(info.floorTypes2, part)) {
                    throw new IllegalStateException(
                        "DTC building part is not a floor of the selected native building instance"
                    );
                }
                requireExactMultibuildingTile(info, selection);
            } else {
                throw new IllegalStateException(
                    "Unsupported DTC materialization for native part: " + materialization
                );
            }
        } catch (final RuntimeException | LinkageError cause) {
            // Failures before the level is resolved cannot be tied to a server, so they are thrown
            // plainly rather than through the latch.
            if (level == null) {
                throw new IllegalStateException(
                    "Exact DTC native-part authorization failed before server binding for "
                        + partId,
                    cause
                );
            }
            // fail returns the exception to throw; the throw keeps the compiler aware that this
            // path does not complete.
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                level.m_7654_(),
                "Exact DTC native-part authorization failed for " + partId,
                cause
            );
        }
    }

    /**
     * Uses the driver's current position; the three-argument form is told to read it from the
     * driver.
     */
    public static boolean preservesCanonicalNativeBoundaryState(
        final Object generator
    ) {
        return preservesCanonicalNativeBoundaryState(generator, null, true);
    }

    /**
     * Uses the caller's position, which must be non-null.
     */
    public static boolean preservesCanonicalNativeBoundaryState(
        final Object generator,
        final BlockPos position
    ) {
        return preservesCanonicalNativeBoundaryState(
            generator,
            Objects.requireNonNull(position, "native boundary position"),
            false
        );
    }

    /**
     * Returns false without any checks when no native materialisation scope is active. Otherwise
     * it checks that the receiver is a ChunkDriver bound to the active region, with its primer on
     * the region's m_143488_ chunk, and then defers to the write-scope core using chunk x/z and
     * the position's m_123341_/m_123343_ coordinates.
     */
    private static boolean preservesCanonicalNativeBoundaryState(
        final Object generator,
        final BlockPos position,
        final boolean useCurrentPosition
    ) {
        if (!DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()) {
            return false;
        }
        // This check sits outside the try because no level exists yet to report against, so it
        // throws directly.
        if (!(DtcConfiguredFeatureWriteScopeCore.activeWorld() instanceof WorldGenRegion region)) {
            throw new IllegalStateException(
                "Native Lost Cities boundary state has no active WorldGenRegion"
            );
        }
        final ServerLevel level = region.m_6018_();
        try {
            requireOverworld(level);
            if (!(generator instanceof ChunkDriver driver)) {
                throw new IllegalStateException(
                    "Native Lost Cities boundary state reached a foreign receiver"
                );
            }
            final ChunkAccess primer = Objects.requireNonNull(
                driver.getPrimer(),
                "Lost Cities ChunkDriver primer"
            );
            final ChunkPos primerPosition = primer.m_7697_();
            final ChunkPos regionPosition = region.m_143488_();
            // Driver region identity and primer chunk must both match the active region; otherwise
            // the boundary answer could describe a different chunk.
            if (driver.getRegion() != region
                || primerPosition.f_45578_ != regionPosition.f_45578_
                || primerPosition.f_45579_ != regionPosition.f_45579_) {
                throw new IllegalStateException(
                    "Native Lost Cities boundary state escaped its exact region/primer identity"
                );
            }
            final BlockPos activePosition = useCurrentPosition
                ? driver.getCurrent()
                : position;
            return DtcConfiguredFeatureWriteScopeCore
                .preservesCanonicalNativeBoundaryState(
                    region,
                    primerPosition.f_45578_,
                    primerPosition.f_45579_,
                    activePosition.m_123341_(),
                    activePosition.m_123343_()
                );
        } catch (final RuntimeException | LinkageError cause) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                level.m_7654_(),
                "Native Lost Cities boundary-state authorization failed",
                cause
            );
        }
    }

    /**
     * Membership by reference, not equals. A null array yields false, so the caller's check on
     * floorTypes or floorTypes2 treats a missing array as no match.
     */
    private static boolean containsIdentity(
        final Object[] values,
        final Object expected
    ) {
        if (values == null) {
            return false;
        }
        for (final Object value : values) {
            if (value == expected) {
                return true;
            }
        }
        return false;
    }

    /**
     * A single-building selection must have no native tile. A multibuilding selection needs a tile
     * whose type ID, offsets and width/depth (w/h) all equal the persisted values; for example,
     * selection (1,0) of a 2x2 requires offsetX 1, offsetZ 0, w 2, h 2.
     */
    private static void requireExactMultibuildingTile(
        final BuildingInfo info,
        final NativeAssetSelection selection
    ) {
        final ILostChunkInfo.MultiBuildingInfo tile = info.getMultiBuildingInfo();
        if (!selection.isMultiBuilding()) {
            if (tile != null) {
                throw new IllegalStateException(
                    "Single-building decision produced a native multibuilding tile"
                );
            }
            return;
        }
        if (tile == null
            || !selection.multiBuildingId().orElseThrow().equals(
                tile.buildingType().toString()
            )
            || selection.multiX() != tile.offsetX()
            || selection.multiZ() != tile.offsetZ()
            || selection.multiWidth() != tile.w()
            || selection.multiDepth() != tile.h()) {
            throw new IllegalStateException(
                "DTC multibuilding tile differs from its persisted parent decision"
            );
        }
    }

    public static boolean excludesNativeHighway(
        final ChunkCoord coordinates,
        final IDimensionInfo provider,
        final LostCityProfile profile
    ) {
        Objects.requireNonNull(coordinates, "Lost Cities highway chunk");
        Objects.requireNonNull(provider, "Lost Cities dimension provider");
        Objects.requireNonNull(profile, "Lost Cities highway profile");
        // Profiles other than the private native one are left to Lost Cities' normal highway
        // rules.
        if (profile != DTC_NATIVE_PROFILE) {
            return false;
        }
        // The level is resolved before the try, so a null world is reported as a null-check
        // failure rather than through the failure latch.
        final ServerLevel level =
            ((WorldGenLevel) Objects.requireNonNull(provider.getWorld(), "DTC highway query world"))
                .m_6018_();
        try {
            requireOverworld(level);
            // The chunk's dimension, the provider's type and the provider's profile must all match
            // the bound Overworld and private profile.
            if (!Level.f_46428_.equals(coordinates.dimension())
                || !Level.f_46428_.equals(provider.getType())
                || provider.getProfile() != DTC_NATIVE_PROFILE) {
                throw new IllegalStateException(
                    "DTC highway query escaped its exact Overworld/profile identity"
                );
            }
            if (!NativeLostCitiesFailureState.INSTANCE.isArmed(level.m_7654_())) {
                throw new IllegalStateException("DTC highway exclusion has no armed failure latch");
            }
            final DtcTerracedRuntimeTargetBinding terracedBinding =
                DtcTerracedRuntimeTargetBinding.current(level.m_7654_()).orElse(null);
            // Any terraced decision for this chunk excludes native highways, whatever the decision
            // type.
            if (terracedBinding != null) {
                terracedBinding.requireLevel(level);
                if (terracedBinding.decisionAt(
                    coordinates.chunkX(),
                    coordinates.chunkZ()
                ).isPresent()) {
                    return true;
                }
            }
            final NaturalCityMaterializationSessions.Binding binding =
                NaturalCityMaterializationSessions.INSTANCE.binding(level.m_7654_())
                    .orElseThrow(
                        () -> new IllegalStateException(
                            "DTC highway exclusion has no atomic decision/policy binding"
                        )
                    );
            final NaturalCityChunkDecision decision = Objects.requireNonNull(
                binding.decisions().decisionFor(coordinates.chunkX(), coordinates.chunkZ()),
                "DTC highway chunk decision"
            );
            // Otherwise the persisted action decides whether native highways are excluded; the
            // binding must exist and the decision must be non-null.
            return decision.action().excludesNativeHighways();
        } catch (final RuntimeException | LinkageError cause) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                level.m_7654_(),
                "Native highway exclusion contract failed at chunk "
                    + coordinates.chunkX()
                    + ','
                    + coordinates.chunkZ(),
                cause
            );
        }
    }

    /**
     * Reports whether native street foliage should be left out for this chunk. Foreign profiles
     * get false at once. Terraced chunks always get true once their identity checks pass.
     * Otherwise the binding's foliage contract decides, and the legacy contract never suppresses.
     */
    public static boolean excludesNativeStreetFoliage(
        final LostCityTerrainFeature feature,
        final ChunkDriver driver,
        final BuildingInfo info
    ) {
        Objects.requireNonNull(info, "native street building info");
        if (info.profile != DTC_NATIVE_PROFILE) {
            return false;
        }
        // Kept outside the try so the catch can tell a failure before the world was resolved from
        // one after.
        ServerLevel level = null;
        try {
            if (!(info.provider.getWorld() instanceof WorldGenRegion region)) {
                throw new IllegalStateException(
                    "DTC street foliage escaped the chunk-local WorldGenRegion"
                );
            }
            level = region.m_6018_();
            requireOverworld(level);
            if (!NativeLostCitiesFailureState.INSTANCE.isArmed(level.m_7654_())) {
                throw new IllegalStateException("DTC street foliage has no armed failure latch");
            }
            final DtcTerracedRuntimeTargetBinding terracedBinding =
                DtcTerracedRuntimeTargetBinding.current(level.m_7654_()).orElse(null);
            if (terracedBinding != null) {
                terracedBinding.requireRegion(region);
                if (terracedBinding.decisionAt(
                    info.coord.chunkX(),
                    info.coord.chunkZ()
                ).isPresent()) {
                    // requireNonNull makes a missing driver fail here, inside the try, before any
                    // identity comparison.
                    terracedBinding.requireGeneration(
                        region,
                        Objects.requireNonNull(driver).getPrimer()
                    );
                    // Same identity chain as the natural-city branch below; the primer is not
                    // null-checked separately here because requireGeneration has already received
                    // it.
                    if (!Level.f_46428_.equals(info.coord.dimension())
                        || !Level.f_46428_.equals(info.provider.getType())
                        || info.provider.getProfile() != DTC_NATIVE_PROFILE
                        || info.provider.getFeature() != feature
                        || feature.getDriver() != driver
                        || driver.getRegion() != region
                        || driver.getPrimer().m_7697_().f_45578_ != info.coord.chunkX()
                        || driver.getPrimer().m_7697_().f_45579_ != info.coord.chunkZ()) {
                        throw new IllegalStateException(
                            "Typed DTC foliage escaped its exact native chunk identity"
                        );
                    }
                    return true;
                }
            }
            final NaturalCityMaterializationSessions.Binding binding =
                NaturalCityMaterializationSessions.INSTANCE.binding(level.m_7654_())
                    .orElseThrow(
                        () -> new IllegalStateException(
                            "DTC street foliage has no atomic decision/policy binding"
                        )
                    );
            // Under the legacy contract the method returns false before the feature/driver checks,
            // so those arguments may be null in that mode.
            if (binding.nativeStreetFoliageContract()
                == NativeStreetFoliageContract.LEGACY_NATIVE) {
                return false;
            }
            Objects.requireNonNull(feature, "native street terrain feature");
            Objects.requireNonNull(driver, "native street chunk driver");
            if (!Level.f_46428_.equals(info.coord.dimension())
                || !Level.f_46428_.equals(info.provider.getType())
                || info.provider.getProfile() != DTC_NATIVE_PROFILE
                || info.provider.getFeature() != feature
                || feature.getDriver() != driver
                || driver.getRegion() != region
                || driver.getPrimer() == null
                || driver.getPrimer().m_7697_().f_45578_ != info.coord.chunkX()
                || driver.getPrimer().m_7697_().f_45579_ != info.coord.chunkZ()) {
                throw new IllegalStateException(
                    "DTC street foliage escaped its exact profile/feature/driver/chunk identity"
                );
            }
            final NaturalCityChunkDecision decision =
                Objects.requireNonNull(
                    binding.decisions().decisionFor(info.coord.chunkX(), info.coord.chunkZ()),
                    "native street chunk decision"
                );
            // The contract makes the decision for each chunk, using that chunk's persisted
            // decision.
            return binding.nativeStreetFoliageContract().suppresses(decision);
        } catch (final RuntimeException | LinkageError cause) {
            if (level == null) {
                throw new IllegalStateException(
                    "Native street foliage has no exact DTC world",
                    cause
                );
            }
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                level.m_7654_(),
                "Native street foliage contract failed at chunk "
                    + info.coord.chunkX()
                    + ','
                    + info.coord.chunkZ(),
                cause
            );
        }
    }

    /**
     * Silently ignores events outside the Overworld or when the latch is not armed, leaving Lost
     * Cities' own values. Otherwise it applies a terraced native decision, suppresses any other
     * terraced decision, suppresses non-MATERIALIZE natural decisions, and fully rewrites
     * characteristics for MATERIALIZE chunks.
     */
    private static void onCharacteristics(final LostCityEvent.CharacteristicsEvent event) {
        final ServerLevel level =
            event.getWorld().m_6018_();
        if (!Level.f_46428_.equals(level.m_46472_())) {
            return;
        }
        if (!NativeLostCitiesFailureState.INSTANCE.isArmed(level.m_7654_())) {
            return;
        }
        final LostChunkCharacteristics characteristics = event.getCharacteristics();

        try {
            final DtcTerracedRuntimeTargetBinding terracedBinding =
                DtcTerracedRuntimeTargetBinding.current(level.m_7654_()).orElse(null);
            if (terracedBinding != null) {
                terracedBinding.requireLevel(level);
                final DtcTerracedTargetDecisionSource.Decision decision =
                    terracedBinding.decisionAt(event.getChunkX(), event.getChunkZ()).orElse(null);
                // Native terraced decisions are written by the terraced characteristics helper;
                // any other terraced decision makes the chunk a plain non-city chunk.
                if (decision instanceof DtcTerracedTargetDecisionSource.NativeDecision nativeDecision) {
                    terracedBinding.characteristics().apply(nativeDecision, characteristics);
                    return;
                }
                if (decision != null) {
                    suppress(characteristics);
                    return;
                }
            }
            final NaturalCityMaterializationSessions.Binding binding =
                NaturalCityMaterializationSessions.INSTANCE.binding(level.m_7654_())
                    .orElseThrow(
                        () -> new IllegalStateException(
                            "Armed DTC native session has no atomic decision/policy binding"
                        )
                    );
            final NaturalCityChunkDecision decision = Objects.requireNonNull(
                binding.decisions().decisionFor(event.getChunkX(), event.getChunkZ()),
                "natural-city chunk decision"
            );
            // Every natural decision other than MATERIALIZE turns the chunk into a non-city,
            // roadless, single chunk.
            if (decision.action() != NaturalCityChunkDecision.Action.MATERIALIZE) {
                suppress(characteristics);
                return;
            }
            final NaturalCityChunkDecision.Materialization materialization =
                decision.materialization().orElseThrow();
            final NativeAssetSelection selection = decision.assets().orElseThrow();
            // Assets are resolved and written first; if a lookup fails, isCity is never set and
            // the catch below suppresses the chunk.
            applyExactAssets(
                event,
                characteristics,
                selection,
                multiPos(selection)
            );
            characteristics.isCity = true;
            final MaterializedCityIdentity identity =
                decision.identity().orElseThrow();
            // -1 leaves the city level chosen by Lost Cities untouched
            if (identity.nativeCityLevel() != -1) {
                characteristics.cityLevel = identity.nativeCityLevel();
            }
            // Only building materialisations allow a building; streets, footpaths, parks, parking
            // and plazas do not.
            characteristics.couldHaveBuilding = materialization.usesBuildingPart();
            final PlannedRoadType roadType = nativeRoadTypeFor(materialization);
            // Raw and effective planned road types are set to the same value, so no other
            // adjustment applies to the persisted road choice.
            characteristics.rawPlannedRoadType = roadType;
            characteristics.plannedRoadType = roadType;
            // The footprint arithmetic is overflow-checked and is only needed for this log line,
            // so it runs only when debug logging is enabled.
            if (LOGGER.isDebugEnabled()) {
                final PotentialStructureStartGuardCore.Footprint footprint =
                    completeFootprint(event.getChunkX(), event.getChunkZ(), selection);
                LOGGER.debug(
                    "DTC_RUNTIME_NATIVE_SELECTION city_id={} chunk_x={} chunk_z={} "
                        + "form={} building_id={} multibuilding_id={} tile_x={} "
                        + "tile_z={} footprint_min_x={} footprint_min_z={} "
                        + "footprint_max_x={} footprint_max_z={} street_part_id={} "
                        + "structure_policy_root_sha256={}",
                    identity.id(),
                    event.getChunkX(),
                    event.getChunkZ(),
                    materialization,
                    selection.buildingId(),
                    selection.multiBuildingId().orElse("none"),
                    selection.multiX(),
                    selection.multiZ(),
                    footprint.minChunkX(),
                    footprint.minChunkZ(),
                    footprint.maxChunkX(),
                    footprint.maxChunkZ(),
                    selection.streetPartId(),
                    binding.structurePolicyRootSha256()
                );
            }
        } catch (final RuntimeException | LinkageError cause) {
            // Suppression happens before the failure is raised, so this chunk's characteristics
            // are already neutral if the exception is caught further up.
            suppress(characteristics);
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                level.m_7654_(),
                "CharacteristicsEvent contract failed at chunk "
                    + event.getChunkX()
                    + ','
                    + event.getChunkZ(),
                cause
            );
        }
    }

    /**
     * Resolves the persisted building and city style through the Lost Cities registries and writes
     * them into the characteristics. For a multibuilding it also checks the registry entry's ID,
     * dimensions and the tile at (multiX, multiZ). ResourceLocation.parse throws on a malformed
     * ID, and that surfaces in the caller's catch.
     */
    private static void applyExactAssets(
        final LostCityEvent.CharacteristicsEvent event,
        final LostChunkCharacteristics characteristics,
        final NativeAssetSelection selection,
        final MultiPos multi
    ) {
        final ServerLevel level =
            event.getWorld().m_6018_();
        final ILostCityInformation info =
            event.getLostCities().getLostInfo(level);
        if (info == null) {
            throw new IllegalStateException("Lost Cities exposes no bound Overworld information");
        }
        final ResourceLocation buildingId =
            ResourceLocation.parse(selection.buildingId());
        final ResourceLocation cityStyleId =
            ResourceLocation.parse(selection.cityStyleId());
        final ILostCityBuilding building = info.getBuildings().get(level, buildingId);
        final ILostCityCityStyle cityStyle = info.getCityStyles().get(level, cityStyleId);
        if (building == null || cityStyle == null) {
            throw new IllegalStateException(
                "Exact DTC native assets are missing: building=" + buildingId
                    + ", citystyle=" + cityStyleId
            );
        }
        // Float.compare also separates -0.0f from 0.0f, so only positive zero passes.
        if (Float.compare(building.getPrefersLonely(), 0.0f) != 0) {
            throw new IllegalStateException(
                "DTC native building must have prefersLonely exactly 0.0"
            );
        }

        characteristics.buildingTypeId = buildingId;
        characteristics.buildingType = building;
        characteristics.cityStyleId = cityStyleId;
        characteristics.cityStyle = cityStyle;
        characteristics.multiPos = multi;
        if (selection.multiBuildingId().isPresent()) {
            final ResourceLocation multiId =
                ResourceLocation.parse(selection.multiBuildingId().orElseThrow());
            final ILostCityMultiBuilding multiBuilding =
                info.getMultiBuildings().get(level, multiId);
            if (multiBuilding == null
                || !multiId.equals(multiBuilding.getId())
                || multiBuilding.getDimX() != selection.multiWidth()
                || multiBuilding.getDimZ() != selection.multiDepth()) {
                throw new IllegalStateException(
                    "Exact DTC native multibuilding is missing or has different dimensions: "
                        + multiId
                );
            }
            // For a 2x2 multibuilding with selection multiX 1, multiZ 0, getBuilding(1, 0) must
            // return exactly the persisted building ID.
            final String expectedTile = multiBuilding.getBuilding(
                selection.multiX(),
                selection.multiZ()
            );
            if (!selection.buildingId().equals(expectedTile)) {
                throw new IllegalStateException(
                    "Native multibuilding tile differs: expected="
                        + selection.buildingId()
                        + ", actual=" + expectedTile
                );
            }
            characteristics.multiBuildingId = multiId;
            characteristics.multiBuilding = multiBuilding;
        } else {
            // Cleared explicitly for single buildings so no multibuilding chosen earlier by Lost
            // Cities remains on the chunk.
            characteristics.multiBuildingId = null;
            characteristics.multiBuilding = null;
        }
    }

    /**
     * Multibuilding selections become MultiPos(multiX, multiZ, width, depth), e.g. (1, 0, 2, 2);
     * single selections use the shared MultiPos.SINGLE.
     */
    private static MultiPos multiPos(final NativeAssetSelection selection) {
        return selection.isMultiBuilding()
            ? new MultiPos(
            selection.multiX(),
            selection.multiZ(),
            selection.multiWidth(),
            selection.multiDepth()
        )
            : MultiPos.SINGLE;
    }

    /**
     * Gives the chunk range covered by the whole building. A single building covers only its own
     * chunk. Example: chunk (10,5), multiX 1, multiZ 0, width 2, depth 3 gives min (9,5) and max
     * (9+1, 5+2) = (10,7). The exact arithmetic throws ArithmeticException on int overflow.
     */
    private static PotentialStructureStartGuardCore.Footprint completeFootprint(
        final int chunkX,
        final int chunkZ,
        final NativeAssetSelection selection
    ) {
        if (!selection.isMultiBuilding()) {
            return new PotentialStructureStartGuardCore.Footprint(chunkX, chunkZ, chunkX, chunkZ);
        }
        final int minX = Math.subtractExact(chunkX, selection.multiX());
        final int minZ = Math.subtractExact(chunkZ, selection.multiZ());
        return new PotentialStructureStartGuardCore.Footprint(
            minX,
            minZ,
            Math.addExact(minX, selection.multiWidth() - 1),
            Math.addExact(minZ, selection.multiDepth() - 1)
        );
    }

    /**
     * Every policy pin in this class is taken through this method, so captureStructurePolicyRoot
     * and bindOverworld compare values built the same way.
     */
    private static PotentialStructureStartGuard.PolicyPin capturePolicy(
        final ServerLevel level
    ) {
        return PotentialStructureStartGuard.pin(level);
    }

    /**
     * Accepts only the exact instance stored by request. Until that callback has run, api is null
     * and every call here throws; a null apiObject also fails the instanceof test.
     */
    private static ILostCities requireApi(final Object apiObject) {
        if (apiObject instanceof ILostCities lostCities && lostCities == api) {
            return lostCities;
        }
        throw new IllegalStateException(
            "Lost Cities runtime binding did not receive the handshaken API instance"
        );
    }

    /**
     * A null level throws NullPointerException; a level whose m_46472_ key differs from
     * Level.f_46428_ throws IllegalArgumentException.
     */
    private static void requireOverworld(final ServerLevel level) {
        Objects.requireNonNull(level, "server level");
        if (!Level.f_46428_.equals(level.m_46472_())) {
            throw new IllegalArgumentException(
                "Lost Cities binding is restricted to the Overworld"
            );
        }
    }

    /**
     * Resets the fields that make a chunk a city, building site, multibuilding tile or road to
     * their neutral values; building type and city style are left as they were.
     */
    private static void suppress(final LostChunkCharacteristics characteristics) {
        characteristics.isCity = false;
        characteristics.couldHaveBuilding = false;
        characteristics.multiPos = MultiPos.SINGLE;
        characteristics.multiBuilding = null;
        characteristics.multiBuildingId = null;
        characteristics.rawPlannedRoadType = PlannedRoadType.NONE;
        characteristics.plannedRoadType = PlannedRoadType.NONE;
    }

    /**
     * CITY_CHUNK, PARK, PARKING and PLAZA map to NONE, STREET to SECONDARY and FOOTPATH to
     * TERTIARY; any other value throws, so a new materialisation must be added here before it can
     * be generated.
     */
    private static PlannedRoadType nativeRoadTypeFor(
        final NaturalCityChunkDecision.Materialization materialization
    ) {
        Objects.requireNonNull(materialization, "materialization");
        if (materialization == NaturalCityChunkDecision.Materialization.CITY_CHUNK) {
            return PlannedRoadType.NONE;
        }
        if (materialization == NaturalCityChunkDecision.Materialization.STREET) {
            return PlannedRoadType.SECONDARY;
        }
        if (materialization == NaturalCityChunkDecision.Materialization.FOOTPATH) {
            return PlannedRoadType.TERTIARY;
        }
        if (materialization == NaturalCityChunkDecision.Materialization.PARK
            || materialization == NaturalCityChunkDecision.Materialization.PARKING
            || materialization == NaturalCityChunkDecision.Materialization.PLAZA) {
            return PlannedRoadType.NONE;
        }
        throw new IllegalStateException("Unsupported DTC materialization: " + materialization);
    }

    /**
     * Refuses a non-empty client profile override, installs the private profile, and refuses a
     * different existing Overworld profile (null or the reserved name passes). It then calls the
     * Lost Cities feature's cleanUp before registering the dimension, and verifies the result.
     */
    private static void bindExactNativeProfile(
        final ILostCities cities,
        final ServerLevel level
    ) {
        if (Config.profileFromClient != null && !Config.profileFromClient.isEmpty()) {
            throw new IllegalStateException(
                "DTC refuses a transient Lost Cities client-profile override"
            );
        }
        installExactNativeProfile();
        final String active = Config.getProfileForDimension(level, Level.f_46428_);
        if (active != null && !NATIVE_PROFILE_NAME.equals(active)) {
            throw new IllegalStateException(
                "DTC refuses to replace an existing Lost Cities Overworld profile: "
                    + active
            );
        }
        ((LostCityFeature) Registration.LOSTCITY_FEATURE.get()).cleanUp();
        cities.registerDimension(level, Level.f_46428_, NATIVE_PROFILE_NAME);
        requireExactNativeProfile(level);
    }

    /**
     * Locks the shared map so the read and the insert happen together for other code that also
     * locks it. Re-inserting the same instance is accepted, which lets bindOverworld run more than
     * once.
     */
    private static void installExactNativeProfile() {
        synchronized (ProfileSetup.STANDARD_PROFILES) {
            final LostCityProfile previous =
                ProfileSetup.STANDARD_PROFILES.putIfAbsent(
                    NATIVE_PROFILE_NAME,
                    DTC_NATIVE_PROFILE
                );
            if (previous != null && previous != DTC_NATIVE_PROFILE) {
                throw new IllegalStateException(
                    "Reserved DTC Lost Cities profile name is already owned by another instance"
                );
            }
        }
    }

    /**
     * Builds a new profile each time it is called; the stored instance comes from the first call,
     * and later calls produce a reference to compare that instance against by JSON.
     */
    private static LostCityProfile createExpectedNativeProfile() {
        final LostCityProfile profile =
            new LostCityProfile(NATIVE_PROFILE_NAME, false);
        profile.setDescription("Like default but no explosion damage");
        profile.setExtraDescription("Ruins and rubble are disabled and ravines are disabled in cities");
        profile.setIconFile("textures/gui/icon_nodamage.png");
        profile.EXPLOSION_CHANCE = 0;
        profile.MINI_EXPLOSION_CHANCE = 0;
        profile.RUIN_CHANCE = 0;
        profile.RUBBLELAYER = false;
        profile.VINE_CHANCE = 0;
        profile.HIGHWAY_GENERATION_MODE = HighwayGenerationMode.LEGACY;
        profile.HIGHWAY_DISTANCE_MASK = HIGHWAY_NONE_MASK;
        profile.RAILWAY_SURFACE_STATIONS_ENABLED = false;
        return profile;
    }

    /**
     * Checks the active name, that the map entry is the very stored instance and not public, and
     * that its JSON equals a newly built reference, so any field changed on the shared instance
     * since creation is caught.
     */
    private static void requireExactNativeProfile(
        final ServerLevel level
    ) {
        final String activeName =
            Config.getProfileForDimension(level, Level.f_46428_);
        if (!NATIVE_PROFILE_NAME.equals(activeName)) {
            throw new IllegalStateException(
                "DTC native cities require the exact private Lost Cities profile; active="
                    + activeName
            );
        }
        final LostCityProfile active =
            ProfileSetup.STANDARD_PROFILES.get(activeName);
        if (active != DTC_NATIVE_PROFILE || active.isPublic()) {
            throw new IllegalStateException(
                "Active Lost Cities profile is not the DTC-owned private instance"
            );
        }
        if (!createExpectedNativeProfile().toJson(false).equals(active.toJson(false))) {
            throw new IllegalStateException(
                "Active private Lost Cities profile values differ from the bound native contract"
            );
        }
    }

    /**
     * Both the BuildingInfo profile and its provider's profile must be the stored instance,
     * compared by reference.
     */
    static boolean ownsNativeProfile(
        final BuildingInfo info
    ) {
        return info.profile == DTC_NATIVE_PROFILE
            && info.provider.getProfile() == DTC_NATIVE_PROFILE;
    }

    /**
     * Refuses to export if the stored profile's JSON no longer matches a fresh build. The snapshot
     * carries the reserved name, the profile's GROUNDLEVEL value and a deep copy of its JSON.
     */
    public static JsonObject nativeProfileSnapshotForOfflinePreflight() {
        final JsonObject active = DTC_NATIVE_PROFILE.toJson(false);
        if (!createExpectedNativeProfile().toJson(false).equals(active)) {
            throw new IllegalStateException(
                "Private native profile changed before offline preflight"
            );
        }
        final JsonObject snapshot = new JsonObject();
        snapshot.addProperty("profile_name", NATIVE_PROFILE_NAME);
        snapshot.addProperty("ground_level", DTC_NATIVE_PROFILE.GROUNDLEVEL);
        snapshot.add("profile_json", active.deepCopy());
        return snapshot;
    }
}
