/*
 * Static helpers for server-side code: block writes that bypass the usual path, saved-data storage
 * access, item stack checks, chunk bounds, registry lookups with a Forge alias fallback, voxel
 * shape builders, entity movement helpers, snapshot restoring and explosion loot. The only shared
 * state is EARLY, a per-server storage used while the server has no overworld yet. storage() fills
 * EARLY while the overworld is missing. The first call after the overworld exists removes and
 * saves that early storage, so early data reaches disk only if storage() is called again at that
 * point.
 */
package de.calsator.world.port211;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Either;
import com.mojang.math.OctahedralGroup;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.valueproviders.FloatProviderType;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.registries.RegistryObject;

/**
 * Server-side and shared helpers.
 */
public final class SrvPort {
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private SrvPort() {}

    public static final int UPDATE_SKIP_ON_PLACE = 0;
    /**
     * 48 is bits 16 and 32 combined.
     */
    public static final int UPDATE_SKIP_ALL_SIDEEFFECTS = 48;

    /** Sets the state directly in the chunk, with block snapshot capturing switched on meanwhile. */
    public static BlockState setBlockStateSkipAllSideEffects(ChunkAccess chunk, BlockPos pos, BlockState state) {
        // Only a LevelChunk carries a Level whose capture flag can be toggled; every other
        // ChunkAccess takes the plain call at the end.
        if (chunk instanceof LevelChunk levelChunk) {
            BlockState oldState = levelChunk.m_8055_(pos);
            // m_8114_ runs before the state is replaced, and only when the old state passes
            // m_155947_ and is not the new state's block, so replacing a block with another state
            // of the same block skips it.
            if (oldState.m_155947_() && !oldState.m_60713_(state.m_60734_())) levelChunk.m_8114_(pos);

            Level level = levelChunk.m_62953_();
            // The previous value is kept and restored in finally rather than reset to false, so a
            // caller that already had capture on keeps it on, even if the set call throws.
            boolean oldCapture = level.captureBlockSnapshots;
            level.captureBlockSnapshots = true;
            try {
                return levelChunk.m_6978_(pos, state, false);
            } finally {
                level.captureBlockSnapshots = oldCapture;
            }
        }

        // Other chunk types get the same call without the capture toggle.
        return chunk.m_6978_(pos, state, false);
    }

    // SavedData

    public static <T extends SavedData> void set(DimensionDataStorage storage, Port211.SavedType<T> type, T data) {
        // Order matters: the codec is recorded for the type, the data is put into the storage
        // under type.name(), and then m_77762_ is called on the stored instance.
        Port211.rememberCodec(type, data);
        storage.m_164855_(type.name(), data);
        data.m_77762_();
    }

    // ----- Early access -----

    private static final Map<MinecraftServer, DimensionDataStorage> EARLY = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The server's level DimensionDataStorage. Before the overworld exists, a
     * standalone storage over the save's data folder is used instead; it is saved
     * once the overworld's storage is available.
     */
    public static DimensionDataStorage storage(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        if (level != null) {
            // remove() takes the early storage out, so it is saved at most once, by the first call
            // that finds the overworld. It stays a separate object from the level's storage, and
            // its data reaches disk only through this save.
            DimensionDataStorage early = EARLY.remove(server);
            if (early != null) saveAndJoin(early);

            return level.m_8895_();
        }

        return EARLY.computeIfAbsent(server, srv -> {
            // The storage lives in the "data" subfolder of the path the server returns for
            // f_78182_. createDirectories does nothing if the folder already exists.
            Path dataFolder = srv.m_129843_(LevelResource.f_78182_).resolve("data");
            try {
                Files.createDirectories(dataFolder);
            } catch (IOException e) {
                // The lambda cannot throw a checked exception, so it is wrapped. computeIfAbsent
                // then records nothing, and the next call tries again.
                throw new UncheckedIOException(e);
            }

            return new DimensionDataStorage(dataFolder.toFile(), srv.m_129933_());
        });
    }

    /** Saves the storage. */
    public static void saveAndJoin(DimensionDataStorage storage) {
        storage.m_78151_();
    }

    // ----- ItemStack -----

    /** Fails when the stack's count exceeds its maximum stack size. */
    public static DataResult<ItemStack> validateStrict(ItemStack stack) {
        // For example, a count of 65 against a maximum of 64 fails, while 64 succeeds. The message
        // supplier is only evaluated if the error is read.
        if (stack.m_41613_() > stack.m_41741_())
            return DataResult.error(() -> "Item stack with stack size of " + stack.m_41613_() + " was larger than maximum: " + stack.m_41741_());

        return DataResult.success(stack);
    }

    /** A copy of the stack's tag, or null if it has none. */
    public static CompoundTag immutableComponents(ItemStack stack) {
        // The tag is fetched twice; when the first fetch gives null, nothing is copied.
        if (stack.m_41783_() == null) return null;
        return stack.m_41783_().m_6426_();
    }

    /**
     * The bound starts from the section coordinate of 33554431 and subtracts a margin of twice (32
     * + m_62421_() + 1).
     */
    public static final int MAX_CHUNK_COORDINATE_VALUE = SectionPos.m_123171_(33554431) - (32 + ChunkStatus.m_62421_() + 1) * 2;

    public static boolean isValidChunk(int chunkX, int chunkZ) {
        // Both axes must lie within the bound, so (-M, M) passes, while (M + 1, 0) fails.
        return Math.max(Math.abs(chunkX), Math.abs(chunkZ)) <= MAX_CHUNK_COORDINATE_VALUE;
    }

    public static boolean contains(ChunkPos chunkPos, BlockPos pos) {
        // X and Z are checked against inclusive bounds on both ends; Y is not checked.
        return pos.m_123341_() >= chunkPos.m_45604_()
                && pos.m_123343_() >= chunkPos.m_45605_()
                && pos.m_123341_() <= chunkPos.m_45608_()
                && pos.m_123343_() <= chunkPos.m_45609_();
    }

    public static long packChunk(BlockPos pos) {
        return ChunkPos.m_151388_(pos);
    }

    public static <B extends Block> RegistryObject<B> registerBlock(
            BlockRegister register, String name,
            Function<BlockBehaviour.Properties, ? extends B> blockFactory,
            Supplier<BlockBehaviour.Properties> properties) {
        // Neither the factory nor the properties supplier runs at registration time; both run only
        // when the registered supplier is invoked.
        return register.register(name, () -> blockFactory.apply(properties.get()));
    }

    /** The template id of a pool element; fails for an element holding a direct template. */
    public static ResourceLocation templateLocation(SinglePoolElement e) {
        return e.f_210411_.left().orElseThrow(() -> new IllegalStateException("Pool element has a direct template"));
    }

    /** A named holder set counts as unbound when reading its contents throws. */
    public static boolean isBound(HolderSet<?> biomes) {
        // Any set that is not Named counts as bound. Only IllegalStateException is taken to mean
        // unbound; any other exception propagates.
        if (biomes instanceof HolderSet.Named<?> named) {
            try {
                named.m_203632_();
                return true;
            } catch (IllegalStateException unbound) {
                return false;
            }
        }

        return true;
    }

    public static Optional<Float> fixedRange(SoundEvent sound) {
        // The sound is encoded to JSON through its codec and the "range" field is read back. The
        // result is empty when encoding fails, the result is not an object, or range is missing or
        // not a primitive.
        return SoundEvent.f_263124_.encodeStart(JsonOps.INSTANCE, sound)
                .result()
                .filter(JsonElement::isJsonObject)
                .map(json -> json.getAsJsonObject().get("range"))
                .filter(range -> range != null && range.isJsonPrimitive())
                .map(JsonElement::getAsFloat);
    }

    public static List<Holder<ConfiguredWorldCarver<?>>> allCarvers(BiomeGenerationSettings settings) {
        List<Holder<ConfiguredWorldCarver<?>>> carvers = new ArrayList<>();
        // Carvers are collected in the enum order of the carving steps, and in the settings' order
        // within each step; duplicates are kept.
        for (GenerationStep.Carving step : GenerationStep.Carving.values())
            for (Holder<ConfiguredWorldCarver<?>> carver : settings.m_204187_(step)) carvers.add(carver);

        return carvers;
    }

    public static <T> Optional<Holder.Reference<T>> get(HolderLookup.Provider lookup, ResourceKey<T> entry) {
        // The registry key is rebuilt from the entry's registry location. The result is empty when
        // the lookup has no such registry.
        ResourceKey<Registry<T>> registryKey = ResourceKey.m_135788_(entry.m_211136_());
        return lookup.m_254861_(registryKey).flatMap(registry -> {
            Optional<Holder.Reference<T>> direct = registry.m_254902_(entry);
            // A direct hit wins, and the Forge alias is consulted only on a miss.
            if (direct.isPresent()) return direct;

            ResourceLocation alias = forgeAliasTarget(registryKey, entry.m_135782_());
            // With no alias, the empty direct result is returned unchanged.
            if (alias == null) return direct;

            return registry.m_254902_(ResourceKey.m_135785_(registryKey, alias));
        });
    }

    public static ResourceLocation forgeAliasTarget(ResourceKey<? extends Registry<?>> registryKey, ResourceLocation id) {
        ForgeRegistry<Object> registry = RegistryManager.ACTIVE.getRegistry(registryKey.m_135782_());
        // Returns null when there is no Forge registry for the key, a null id, or an id the
        // registry does not contain.
        if (registry == null || id == null || !registry.containsKey(id)) return null;

        Object value = registry.getValue(id);
        ResourceLocation target = value == null ? null : registry.getKey(value);
        // The id's value is looked up and its key read back. Only a key different from the id is
        // returned: if a:old maps to a value registered as a:new, the result is a:new, while an id
        // that maps to itself gives null.
        return target == null || target.equals(id) ? null : target;
    }

    /** The codec of the float provider type registered under the id, or null. */
    public static Codec<?> floatProviderCodec(ResourceLocation id) {
        FloatProviderType<?> type = BuiltInRegistries.f_256926_.m_7745_(id);
        return type == null ? null : type.m_146529_();
    }

    /** Shapes for every value from 0 to extent inclusive. */
    public static VoxelShape[] boxes(int extent, IntFunction<VoxelShape> shape) {
        // The array has extent + 1 entries, and index i holds shape.apply(i). A negative extent
        // gives an empty array.
        return IntStream.rangeClosed(0, extent).mapToObj(shape).toArray(VoxelShape[]::new);
    }

    public static VoxelShape column(double radius, double minY, double maxY) {
        // Uses the same width on both horizontal axes.
        return column(radius, radius, minY, maxY);
    }

    public static VoxelShape column(double radiusX, double radiusZ, double minY, double maxY) {
        // Despite the names, each argument is halved and the box is centred on 8 on x and z. For
        // example, radiusX 4 spans x from 6 to 10.
        double xRadius = radiusX / 2;
        double zRadius = radiusZ / 2;
        return Block.m_49796_(8 - xRadius, minY, 8 - zRadius, 8 + xRadius, maxY, 8 + zRadius);
    }

    public static boolean touchesInsideShape(VoxelShape shape, BlockPos pos, Entity entity) {
        // An empty shape can never be touched.
        if (shape.m_83281_()) return false;

        AABB plateBox = entity.m_20191_();
        // The entity's box is combined with a copy shifted by its old position minus its current
        // one. This lets a part the entity passed through during the movement also count as
        // touching.
        AABB movedPlateBox = plateBox.m_82367_(
                plateBox.m_82386_(
                        entity.f_19790_ - entity.m_20185_(),
                        entity.f_19791_ - entity.m_20186_(),
                        entity.f_19792_ - entity.m_20189_()));

        // The shape is moved to the block's position, and each of its boxes is tested separately;
        // the first intersection ends the loop.
        for (AABB part : shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_83299_()) {
            if (part.m_82381_(movedPlateBox)) return true;
        }

        return false;
    }

    public static boolean isClientAuthoritative(Entity entity) {
        // The check recurses through m_6688_ until it reaches a player, which gives true, or an
        // entity with none, which gives false.
        if (entity instanceof Player) return true;

        LivingEntity controller = entity.m_6688_();
        return controller != null && isClientAuthoritative(controller);
    }

    public static Vec3 oldPosition(Entity entity) {
        return new Vec3(entity.f_19790_, entity.f_19791_, entity.f_19792_);
    }

    /** For players the position change since the previous tick, otherwise the velocity. */
    public static Vec3 knownMovement(Entity entity) {
        if (entity instanceof Player) {
            // For players this is the difference between the current position and
            // f_19854_/f_19855_/f_19856_, rather than the velocity.
            return new Vec3(
                    entity.m_20185_() - entity.f_19854_,
                    entity.m_20186_() - entity.f_19855_,
                    entity.m_20189_() - entity.f_19856_);
        } else {
            return entity.m_20184_();
        }
    }

    /** Shrinks the stack unless the entity is a player with infinite materials. */
    public static void consume(ItemStack stack, int count, LivingEntity entity) {
        // Uses the same flag as hasInfiniteMaterials. The count is passed to m_41774_ as given,
        // without clamping.
        if (entity instanceof Player player && player.m_150110_().f_35937_) return;

        stack.m_41774_(count);
    }

    public static boolean hasInfiniteMaterials(Player player) {
        return player.m_150110_().f_35937_;
    }

    public static BlockPos spawnPos(LevelData levelData) {
        return new BlockPos(levelData.m_6789_(), levelData.m_6527_(), levelData.m_6526_());
    }

    public static boolean indicateItemUse(InteractionResult result) {
        // Only SUCCESS and CONSUME count; every other result gives false.
        return result == InteractionResult.SUCCESS || result == InteractionResult.CONSUME;
    }

    public static int maxStackSize(Container container, ItemStack stack) {
        // The smaller limit wins: a container limit of 64 with an item maximum of 16 gives 16.
        return Math.min(container.m_6893_(), stack.m_41741_());
    }

    /** The converter's resources whose id lies in the given namespace, sorted by id. */
    public static Map<ResourceLocation, Resource> listMatchingResourcesFromNamespace(FileToIdConverter converter, ResourceManager manager, String namespace) {
        // The TreeMap orders the result by ResourceLocation's natural order. The namespace must
        // match exactly.
        Map<ResourceLocation, Resource> matched = new TreeMap<>();
        converter.m_247457_(manager).forEach((location, resource) -> {
            if (location.m_135827_().equals(namespace)) matched.put(location, resource);
        });

        return matched;
    }

    public static int hashItemAndComponents(ItemStack stack) {
        // Follows the usual 31-multiplier pattern, so the result is 31 * (31 + itemHash) +
        // tagHash. A missing tag contributes 0.
        int result = 1;
        result = 31 * result + stack.m_41720_().hashCode();
        result = 31 * result + (stack.m_41783_() == null ? 0 : stack.m_41783_().hashCode());
        return result;
    }

    /** A beardifier without structure pieces or jigsaw junctions. */
    public static Beardifier emptyBeardifier() {
        // Both iterators are empty, so the beardifier has nothing to blend against.
        return new Beardifier(new ObjectArrayList().iterator(), new ObjectArrayList().iterator());
    }

    public static Path savedDataFile(Path dataFolder, Port211.SavedType<?> type) {
        // For example, a type named "foo" maps to dataFolder/foo.dat.
        return dataFolder.resolve(type.name() + ".dat");
    }

    /** Rotates a direction with every octahedral group once. */
    public static void prewarmOctahedralGroups() {
        // The rotated results are discarded; only the act of calling each group once matters.
        for (OctahedralGroup group : OctahedralGroup.values()) group.m_56528_(Direction.NORTH);
    }

    /** Moves a passenger of the vehicle to the given position, players 0.6 lower. */
    public static void positionRider(Entity vehicle, Entity passenger, Entity.MoveFunction move, Vec3 pos) {
        // Does nothing unless the vehicle's m_20363_ check passes for this passenger.
        if (!vehicle.m_20363_(passenger)) return;

        // Only players are lowered by 0.6; other passengers are placed at pos.y unchanged.
        double offset = passenger instanceof Player ? 0.6 : 0.0;
        move.m_20372_(passenger, pos.f_82479_, pos.f_82480_ - offset, pos.f_82481_);
    }

    /** One interpolation step towards the target position and rotation, spread over the given step count. */
    public static void lerpPositionAndRotationStep(Entity entity, int steps, double targetX, double targetY, double targetZ, double targetYRot, double targetXRot) {
        // Each call covers 1/steps of the remaining distance. With steps 3, a third of the gap is
        // closed, and with steps 1 the entity lands on the target.
        double alpha = 1.0 / steps;
        double x = Mth.m_14139_(alpha, entity.m_20185_(), targetX);
        double y = Mth.m_14139_(alpha, entity.m_20186_(), targetY);
        double z = Mth.m_14139_(alpha, entity.m_20189_(), targetZ);
        // Yaw is interpolated with m_14189_, while pitch uses the plain interpolation. The % 360
        // that follows keeps the sign of the value.
        float yRot = Mth.m_14189_((float) alpha, entity.m_146908_(), (float) targetYRot);
        float xRot = (float) Mth.m_14139_(alpha, entity.m_146909_(), targetXRot);
        entity.m_6034_(x, y, z);
        entity.m_146922_(yRot % 360.0F);
        entity.m_146926_(xRot % 360.0F);
    }

    /**
     * Runs the action with the selected slot emptied, then puts the held stack back.
     * Whatever the action left in the slot goes to the inventory or is dropped.
     */
    public static InteractionResult useWithEmptyMainHand(ServerPlayer player, Supplier<InteractionResult> action) {
        Inventory inventory = player.m_150109_();
        int selected = inventory.f_35977_;
        ItemStack held = inventory.f_35974_.get(selected);
        // The slot is emptied before the action so that it runs with nothing in the selected slot.
        inventory.f_35974_.set(selected, ItemStack.f_41583_);
        try {
            return action.get();
        } finally {
            // The finally block restores the held stack even if the action throws, overwriting
            // whatever the action left in the slot.
            ItemStack leftInHand = inventory.f_35974_.get(selected);
            inventory.f_35974_.set(selected, held);
            // A non-empty leftover is first offered to the inventory via m_36054_, and is dropped
            // only when that fails.
            if (!leftInHand.m_41619_() && !inventory.m_36054_(leftInHand)) player.m_36176_(leftInHand, false);
        }
    }

    /** The chunk at the given status if it is already loaded, otherwise null. */
    public static ChunkAccess getChunkIfPresent(ChunkHolder holder, ChunkStatus status) {
        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future = holder.m_140047_(status);
        // A null future means the status was never requested. An unfinished future yields
        // f_139995_, and a failure has no left side; both cases give null.
        return future == null ? null : future.getNow(ChunkHolder.f_139995_).left().orElse(null);
    }

    /** Delegates to the generator's mixin. */
    public static void refreshFeaturesPerStep(ChunkGenerator generator) {
        ((ChunkGeneratorFeaturesRefresh) generator).dtcPort201$refreshFeaturesPerStep();
    }

    /** Loads the snapshot's saved tag into the block entity now at the position. */
    public static boolean restoreBlockEntity(BlockSnapshot snapshot, LevelAccessor level, BlockPos pos) {
        CompoundTag removedData = snapshot.getTag();
        // Returns false and changes nothing when the snapshot has no tag or no block entity exists
        // at the position.
        if (removedData == null) return false;

        BlockEntity removedBlockEntity = level.m_7702_(pos);
        if (removedBlockEntity == null) return false;

        // The tag is loaded first, and m_6596_ is called after it on the same block entity.
        removedBlockEntity.m_142466_(removedData);
        removedBlockEntity.m_6596_();
        return true;
    }

    public static boolean restoreToLocation(BlockSnapshot snapshot, LevelAccessor level, BlockPos pos, int flags) {
        // If the block cannot be set with the given flags, the block entity is not touched.
        if (!level.m_7731_(pos, snapshot.getReplacedBlock(), flags)) return false;

        // The block entity result is ignored, so true only means the block was set.
        restoreBlockEntity(snapshot, level, pos);
        return true;
    }

    /** Spawns the block's loot for an explosion, with the explosion's radius as drop chance when it decays. */
    public static void dropFromExplosion(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion) {
        // States passing m_60795_ drop nothing.
        if (state.m_60795_()) return;

        // The block entity is looked up only when the state has one. The optional setter then
        // accepts the null for other states.
        BlockEntity blockEntity = state.m_155947_() ? level.m_7702_(pos) : null;
        LootParams.Builder builder = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                .m_287286_(LootContextParams.f_81463_, ItemStack.f_41583_)
                .m_287289_(LootContextParams.f_81462_, blockEntity)
                .m_287289_(LootContextParams.f_81455_, explosion.m_253049_());
        // The radius is added only for DESTROY_WITH_DECAY; for other interactions the loot gets no
        // f_81464_ value.
        if (explosion.f_46010_ == Explosion.BlockInteraction.DESTROY_WITH_DECAY) builder.m_287286_(LootContextParams.f_81464_, explosion.f_46017_);

        // m_222967_ runs before the loot is spawned. Its last argument is whether m_252906_ is a
        // player.
        state.m_222967_(level, pos, ItemStack.f_41583_, explosion.m_252906_() instanceof Player);
        // Each loot stack is spawned at the block's position.
        state.m_287290_(builder).forEach(stack -> Block.m_49840_(level, pos, stack));
    }
}
