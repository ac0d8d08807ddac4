package de.calsator.world.port211;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port201.CustomPacketPayload;
import de.calsator.world.port201.IPayloadContext;
import de.calsator.world.port201.IPayloadHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.resource.DelegatingPackResources;
import net.minecraftforge.resource.ResourcePackLoader;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

/**
 * Port shims: stand-ins for newer NeoForge / MC APIs, implemented on top of
 * the Forge / MC 1.20.1 APIs this module is built against.
 */
public final class Port211 {
    private Port211() {
    }

    /** The world's {@code data} directory. */
    public static Path dataPath(MinecraftServer server) {
        Path root = server.m_129843_(LevelResource.f_78182_);
        // A root ending in "." is stepped up once, so the result is "<world>/data" rather than
        // "<world>/./data".
        if (root.getFileName() != null && ".".equals(root.getFileName().toString())) {
            root = root.getParent();
        }
        return root.resolve("data");
    }

    /** All property/value pairs of a state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<Property.Value<?>> values(StateHolder<?, ?> holder) {
        List<Property.Value<?>> values = new ArrayList<>();
        for (var entry : holder.m_61148_().entrySet()) {
            values.add(((Property) entry.getKey()).m_61699_((Comparable) entry.getValue()));
        }
        return values;
    }

    /** The serialized name of a property value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String valueName(Property.Value<?> value) {
        Property property = value.f_61712_();
        return property.m_6940_(value.f_61713_());
    }

    /**
     * Sets a block state in a chunk; flag {@code 0x40} (moved by piston) is passed on as
     * {@code isMoving}. Returns the previous state.
     */
    public static BlockState setBlockState(net.minecraft.world.level.chunk.ChunkAccess chunk, BlockPos pos, BlockState state, int flags) {
        // Only the 0x40 bit of flags is used here, and all other bits are dropped.
        return chunk.m_6978_(pos, state, (flags & 0x40) != 0);
    }

    /** The {@link LevelChunk} behind a {@link net.minecraft.world.level.chunk.ChunkAccess}, or null if it is none. */
    public static LevelChunk levelChunk(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        return chunk instanceof LevelChunk lc ? lc : null;
    }

    /** Shows a message in the player's action bar. */
    public static void overlay(Player player, Component component) {
        player.m_5661_(component, true);
    }

    /** Maps an {@link InteractionResult} to the matching {@link ItemInteractionResult}. */
    public static ItemInteractionResult item(InteractionResult result) {
        if (result == InteractionResult.SUCCESS) return ItemInteractionResult.SUCCESS;
        if (result == InteractionResult.CONSUME) return ItemInteractionResult.CONSUME;
        if (result == InteractionResult.CONSUME_PARTIAL) return ItemInteractionResult.CONSUME_PARTIAL;
        if (result == InteractionResult.FAIL) return ItemInteractionResult.FAIL;
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    /**
     * Typed {@code CompoundTag} getters with a default: the stored value when the key holds a
     * tag of the matching kind, else the default.
     */
    public static boolean getBooleanOr(CompoundTag t, String k, boolean d) {
        // The value is narrowed to a byte before the test, so an int tag holding 256 reads as
        // false.
        return t.m_128423_(k) instanceof NumericTag n ? n.m_7063_() != 0 : d;
    }

    public static byte getByteOr(CompoundTag t, String k, byte d) {
        // Any numeric tag kind is accepted and converted to the requested width, not only a tag of
        // that exact kind.
        return t.m_128423_(k) instanceof NumericTag n ? n.m_7063_() : d;
    }

    public static short getShortOr(CompoundTag t, String k, short d) {
        return t.m_128423_(k) instanceof NumericTag n ? n.m_7053_() : d;
    }

    public static int getIntOr(CompoundTag t, String k, int d) {
        return t.m_128423_(k) instanceof NumericTag n ? n.m_7047_() : d;
    }

    public static long getLongOr(CompoundTag t, String k, long d) {
        return t.m_128423_(k) instanceof NumericTag n ? n.m_7046_() : d;
    }

    public static float getFloatOr(CompoundTag t, String k, float d) {
        return t.m_128423_(k) instanceof NumericTag n ? n.m_7057_() : d;
    }

    public static double getDoubleOr(CompoundTag t, String k, double d) {
        return t.m_128423_(k) instanceof NumericTag n ? n.m_7061_() : d;
    }

    public static String getStringOr(CompoundTag t, String k, String d) {
        return t.m_128423_(k) instanceof StringTag s ? s.m_7916_() : d;
    }

    // --- CompoundTag accessors: empty / Optional when absent or of another kind ---

    public static CompoundTag getCompoundOrEmpty(CompoundTag t, String k) {
        // When the key is missing, the fresh tag is not added to t, so writes to it are not stored
        // in t.
        return t.m_128423_(k) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public static ListTag getListOrEmpty(CompoundTag t, String k) {
        // When the key is missing, the fresh list is not added to t, so writes to it are not
        // stored in t.
        return t.m_128423_(k) instanceof ListTag l ? l : new ListTag();
    }

    public static java.util.Optional<String> getString(CompoundTag t, String k) {
        return t.m_128423_(k) instanceof StringTag s ? java.util.Optional.of(s.m_7916_()) : java.util.Optional.empty();
    }

    public static java.util.Optional<Integer> getInt(CompoundTag t, String k) {
        return t.m_128423_(k) instanceof NumericTag n ? java.util.Optional.of(n.m_7047_()) : java.util.Optional.empty();
    }

    public static java.util.Optional<Long> getLong(CompoundTag t, String k) {
        return t.m_128423_(k) instanceof NumericTag n ? java.util.Optional.of(n.m_7046_()) : java.util.Optional.empty();
    }

    public static java.util.Optional<Boolean> getBoolean(CompoundTag t, String k) {
        return t.m_128423_(k) instanceof NumericTag n ? java.util.Optional.of(n.m_7063_() != 0) : java.util.Optional.empty();
    }

    public static java.util.Optional<CompoundTag> getCompound(CompoundTag t, String k) {
        return t.m_128423_(k) instanceof CompoundTag c ? java.util.Optional.of(c) : java.util.Optional.empty();
    }

    public static java.util.Optional<ListTag> getList(CompoundTag t, String k) {
        return t.m_128423_(k) instanceof ListTag l ? java.util.Optional.of(l) : java.util.Optional.empty();
    }

    /** Tag id 11 is an int array. */
    public static java.util.Optional<int[]> getIntArray(CompoundTag t, String k) {
        return t.m_128425_(k, 11) ? java.util.Optional.of(t.m_128465_(k)) : java.util.Optional.empty();
    }

    // --- ListTag indexed accessors ---

    public static CompoundTag getCompoundOrEmpty(ListTag l, int i) {
        // A negative or too-large index yields a detached empty tag rather than an exception.
        return i >= 0 && i < l.size() && l.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public static String getStringOr(ListTag l, int i, String d) {
        return i >= 0 && i < l.size() && l.get(i) instanceof StringTag s ? s.m_7916_() : d;
    }

    public static int getIntOr(ListTag l, int i, int d) {
        return i >= 0 && i < l.size() && l.get(i) instanceof NumericTag n ? n.m_7047_() : d;
    }

    public static java.util.Optional<Integer> getInt(ListTag l, int i) {
        return i >= 0 && i < l.size() && l.get(i) instanceof NumericTag n ? java.util.Optional.of(n.m_7047_()) : java.util.Optional.empty();
    }

    public static java.util.Optional<CompoundTag> getCompound(ListTag l, int i) {
        return i >= 0 && i < l.size() && l.get(i) instanceof CompoundTag c ? java.util.Optional.of(c) : java.util.Optional.empty();
    }

    public static java.util.Optional<String> getString(ListTag l, int i) {
        return i >= 0 && i < l.size() && l.get(i) instanceof StringTag s ? java.util.Optional.of(s.m_7916_()) : java.util.Optional.empty();
    }

    /** Tag id 12 is a long array. */
    public static java.util.Optional<long[]> getLongArray(CompoundTag t, String k) {
        return t.m_128425_(k, 12) ? java.util.Optional.of(t.m_128467_(k)) : java.util.Optional.empty();
    }

    // --- block removal side effects ---

    /**
     * Sets a block while suppressing the {@link #preRemove} notifications for the duration of
     * the call.
     */
    public static boolean setBlockSkipSideEffects(Level level, BlockPos pos, BlockState state, int flags) {
        // The flag is thread-local, so only preRemove calls made on this thread during this call
        // are skipped. The finally block clears it even when the block update throws.
        SKIP_SIDE_EFFECTS.set(true);
        try {
            return level.m_7731_(pos, state, flags);
        } finally {
            SKIP_SIDE_EFFECTS.set(false);
        }
    }

    /** Set while {@link #setBlockSkipSideEffects} runs on this thread. */
    private static final ThreadLocal<Boolean> SKIP_SIDE_EFFECTS = ThreadLocal.withInitial(() -> false);

    /**
     * On the server, when a block is replaced by a different block and side effects are not
     * suppressed, notifies the outgoing block entity: {@link PreRemove} entities are called
     * directly, other block entities go through {@link #vanillaPreRemove}.
     */
    public static void preRemove(BlockState state, Level level, BlockPos pos, BlockState newState) {
        // Client levels are skipped. Changes that keep the same block, such as a property change,
        // are also skipped, since the block entity stays in place.
        if (level.m_5776_() || state.m_60713_(newState.m_60734_()) || SKIP_SIDE_EFFECTS.get()) return;
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof PreRemove r) {
            r.preRemoveSideEffects(pos, state);
        } else if (be != null) {
            vanillaPreRemove(be, pos);
        }
    }

    /** Drops the contents of a container block entity at the position. */
    public static void vanillaPreRemove(BlockEntity be, BlockPos pos) {
        // A block entity without a level has nowhere to drop its items, so nothing happens.
        if (be instanceof BaseContainerBlockEntity container && be.m_58904_() != null) {
            Containers.m_19002_(be.m_58904_(), pos, container);
        }
    }

    public interface PreRemove {
        /** Called before the block at {@code pos}, in the outgoing {@code state}, is replaced. */
        void preRemoveSideEffects(BlockPos pos, BlockState state);
    }

    /** Client payload handlers, keyed by payload type and looked up on receive. */
    private static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> CLIENT_HANDLERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> void registerClient(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        CLIENT_HANDLERS.put(type, handler);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T extends CustomPacketPayload> void handleClient(T payload, IPayloadContext ctx) {
        // Payload types with no registered handler are ignored without error. Registering a type
        // again replaces its handler.
        IPayloadHandler handler = CLIENT_HANDLERS.get(payload.type());
        if (handler != null) handler.handle(payload, ctx);
    }

    // --- Codec-based SavedData persistence ---

    /** Codec per saved-data class, used when writing. */
    private static final Map<Class<?>, Codec<?>> SAVED_CODECS = new ConcurrentHashMap<>();

    /** Constructor + loader(tag) of a saved data type. */
    public record Factory<T extends SavedData>(Supplier<T> constructor, Function<CompoundTag, T> loader) {
    }

    /**
     * A saved data type: its storage name ({@code <namespace>/<path>}) and a factory built
     * from a Codec.
     */
    public record SavedType<T extends SavedData>(String name, Factory<T> factory) {
        public SavedType(ResourceLocation id, Supplier<T> ctor, Codec<T> codec) {
            // The storage name joins namespace and path with a slash, so "example:stats" becomes
            // "example/stats".
            this(id.m_135827_() + "/" + id.m_135815_(), Port211.factory(ctor, codec));
        }

        /** The last argument is ignored. */
        public SavedType(ResourceLocation id, Supplier<T> ctor, Codec<T> codec, Object ignored) {
            this(id, ctor, codec);
        }

        @SuppressWarnings("unchecked")
        public T get(DimensionDataStorage s) {
            // When nothing is stored under the name, the constructor creates a new instance.
            return (T) s.m_164861_(factory.loader(), factory.constructor(), name);
        }

        @SuppressWarnings("unchecked")
        public T getIfPresent(DimensionDataStorage s) {
            // The result may be null when nothing is stored under the name.
            return (T) s.m_164858_(factory.loader(), name);
        }
    }

    /**
     * The ops all codec (de)serialization here uses: registry-aware NBT ops over the running
     * server's registries, or plain NBT ops when no server is running.
     */
    public static DynamicOps<Tag> nbtOps() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server, codecs that refer to registry entries cannot resolve them.
        if (server == null) return NbtOps.f_128958_;
        return RegistryOps.m_255058_(NbtOps.f_128958_, server.m_206579_());
    }

    /** Registry ops over the given ops and registries; the registries must not be null. */
    public static <V> RegistryOps<V> ops(HolderLookup.Provider registries, DynamicOps<V> ops) {
        // A null registries argument fails here with an exception naming "registries".
        return RegistryOps.m_255058_(ops, Objects.requireNonNull(registries, "registries"));
    }

    /** The running server's registries, or null. */
    public static HolderLookup.Provider registries() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_206579_();
    }

    private static <T extends SavedData> Factory<T> factory(Supplier<T> ctor, Codec<T> codec) {
        try {
            // A throwaway instance is built only to learn the runtime class the codec is stored
            // under. If the constructor throws, the class is recorded later, on load, through
            // remember or rememberCodec.
            SAVED_CODECS.put(ctor.get().getClass(), codec);
        } catch (RuntimeException ignored) {
        }
        Factory<T> f = new Factory<>(ctor, tag -> {
            DynamicOps<Tag> ops = nbtOps();
            Tag v = tag.m_128423_("value");
            // A tag whose only key is "value" may hold a non-compound encoding written by
            // CodecSavedData. It is tried first, and if that decode fails, the whole tag is parsed
            // as usual.
            if (v != null && tag.m_128440_() == 1) {
                Optional<T> r = codec.parse(ops, v).result();
                if (r.isPresent()) return remember(r.get(), codec); // non-compound encoding stored under `value`
            }
            // A decode failure is swallowed and yields a fresh instance from the constructor, so
            // unreadable stored data is replaced by defaults without any log entry.
            return remember(codec.parse(ops, tag).result().orElseGet(ctor), codec);
        });
        // Identity keys keep each factory's codec separate even when two Factory records compare
        // equal.
        FACTORY_CODECS.put(f, codec);
        return f;
    }

    /** Codec per factory, so {@link #rememberCodec} can find a type's codec. */
    private static final Map<Object, Codec<?>> FACTORY_CODECS = Collections.synchronizedMap(new IdentityHashMap<>());

    /** Records a loaded data object's codec by its class and hands the object back. */
    private static <T> T remember(T data, Codec<?> codec) {
        // The first codec recorded for a class wins, and later ones are ignored.
        if (data != null) SAVED_CODECS.putIfAbsent(data.getClass(), codec);
        return data;
    }

    /** Records the codec of the given saved type for the class of {@code sd}. */
    public static void rememberCodec(SavedType<?> type, SavedData sd) {
        // Only types built through factory() have a codec here, so other types record nothing.
        Codec<?> codec = FACTORY_CODECS.get(type.factory());
        if (codec != null && sd != null)
            SAVED_CODECS.putIfAbsent(sd.getClass(), codec);
    }

    /**
     * SavedData base with a {@link Codec}-based {@code m_7176_}; the codec comes from
     * {@link #codec()} or, if that is null, from the codec recorded for the class.
     */
    public static abstract class CodecSavedData extends SavedData {
        /** This data object's codec, or null to use the recorded one. */
        protected Codec<?> codec() {
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            Codec<Object> codec = (Codec<Object>) codec();
            // An override of codec() takes precedence over the recorded codec.
            if (codec == null) codec = (Codec<Object>) SAVED_CODECS.get(getClass());
            if (codec == null) {
                LoggerFactory.getLogger("b7_world/port211").error("No codec for saved data {} - written empty",
                        getClass().getName());
                // The given tag is returned unchanged, so the file gets none of this object's
                // fields.
                return tag;
            }
            // An encode error is dropped, and the tag is then returned as it came in.
            codec.encodeStart(nbtOps(), this).result().ifPresent(t -> {
                    if (t instanceof CompoundTag ct) {
                        // Merge the codec's fields into the given tag.
                        for (String key : ct.m_128431_()) {
                            // Keys from the encoding overwrite keys of the same name already
                            // present in the tag.
                            tag.m_128365_(key, ct.m_128423_(key));
                        }
                    } else {
                        // Non-compound encodings are stored under `value`, as the loader expects.
                        tag.m_128365_("value", (Tag) t);
                    }
                });
            return tag;
        }

        @Override
        public void m_77757_(File file) {
            // Parent directories are created only when m_77764_ holds; otherwise the call goes
            // straight to the superclass.
            if (m_77764_() && file.getParentFile() != null) file.getParentFile().mkdirs();
            super.m_77757_(file);
        }
    }

    /**
     * An {@link ItemStack} with its container slot. The slot is stored as a byte and read back
     * unsigned.
     */
    public record ItemStackWithSlot(int slot, ItemStack stack) {
        /**
         * The slot is written as a signed byte and read back unsigned. Slot 200 is written as -56
         * and read as 200, while slot 300 wraps to 44. A missing "Slot" field reads as slot 0.
         */
        public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(
                instance -> instance.group(
                                Codec.BYTE.fieldOf("Slot").orElse((byte) 0).forGetter(s -> (byte) s.slot()),
                                ItemStack.f_41582_.fieldOf("item").forGetter(ItemStackWithSlot::stack)
                        )
                        .apply(instance, (b, stack) -> new ItemStackWithSlot(Byte.toUnsignedInt(b), stack))
        );

        public boolean isValidInContainer(int containerSize) {
            // Slots at or past containerSize, such as slot 200 in a 27-slot container, fail this
            // check.
            return slot >= 0 && slot < containerSize;
        }
    }

    /** Block interaction with the held item; see {@link #use}. */
    public interface UseItemOn {
        ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                        Player player, InteractionHand hand, BlockHitResult hit);
    }

    /** Block interaction without an item; see {@link #use}. */
    public interface UseWithoutItem {
        InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit);
    }

    // --- DataResult helpers ---

    /** The result value, else throws an {@link IllegalStateException} with the error message. */
    public static <R> R getOrThrow(DataResult<R> result) {
        return getOrThrow(result, IllegalStateException::new);
    }

    /** The result value, else throws the exception built from the error message. */
    public static <R, E extends Throwable> R getOrThrow(DataResult<R> result, Function<String, E> thrower) throws E {
        var error = result.error();
        if (error.isPresent()) throw thrower.apply(error.get().message());
        // With no error present the value is expected, and orElseThrow covers a result carrying
        // neither.
        return result.result().orElseThrow();
    }

    /** The partial (or full) result, else throw. */
    public static <R> R getPartialOrThrow(DataResult<R> result) {
        // Partial results are returned even when an error is present, and the error message is not
        // reported.
        var partial = result.resultOrPartial(message -> { });
        if (partial.isPresent()) return partial.get();
        throw new IllegalStateException(result.error().map(DataResult.PartialResult::message).orElse("no value"));
    }

    /** True when there is no error payload. */
    public static boolean isSuccess(DataResult<?> result) {
        return result.error().isEmpty();
    }

    /** True when there is an error payload. */
    public static boolean isError(DataResult<?> result) {
        return result.error().isPresent();
    }

    /** Runs the consumer with the result value when there is no error; returns the result. */
    public static <R> DataResult<R> ifSuccess(DataResult<R> result, Consumer<? super R> consumer) {
        // A partial value that comes with an error does not reach the consumer.
        if (result.error().isEmpty()) result.result().ifPresent(consumer);
        return result;
    }

    /** Runs the consumer with the error when there is one; returns the result. */
    public static <R> DataResult<R> ifError(DataResult<R> result, Consumer<? super DataResult.PartialResult<R>> consumer) {
        result.error().ifPresent(consumer);
        return result;
    }

    /** Placeholder block codec; block codecs don't exist on 1.20.1, so it throws if ever decoded. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> ctor) {
        // The codec can never decode, so any attempt fails with this exception.
        return Codec.<B>unit(() -> {
            throw new UnsupportedOperationException("Block codecs do not exist on Minecraft 1.20.1");
        }).fieldOf("unused");
    }

    /**
     * Runs the item-on-block then the item-less block interaction. The item hook gets the held
     * stack; a result that consumes the action ends there. If it passes to the default block
     * interaction and the main hand is used, the item-less hook decides; otherwise the item
     * result is returned.
     */
    public static InteractionResult use(BlockState state, Level level, BlockPos pos, Player player,
                                        InteractionHand hand, BlockHitResult hit,
                                        UseItemOn useItemOn, UseWithoutItem useWithoutItem) {
        // A null item hook acts as passing on to the default block interaction.
        ItemInteractionResult itemResult = useItemOn == null ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : useItemOn.useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (itemResult.consumesAction()) return itemResult.result();

        // Only PASS_TO_DEFAULT_BLOCK_INTERACTION with the main hand reaches the item-less hook.
        // The off hand and SKIP_DEFAULT_BLOCK_INTERACTION both fall through to the item result.
        if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                && hand == InteractionHand.MAIN_HAND) {
            // A null item-less hook yields PASS.
            InteractionResult blockResult = useWithoutItem == null ? InteractionResult.PASS
                    : useWithoutItem.useWithoutItem(state, level, pos, player, hit);
            if (blockResult.m_19077_()) {
                return blockResult;
            }
            return blockResult;
        }
        return itemResult.result();
    }

    /** The registry holder for the given id, if present. */
    public static <T> Optional<Holder.Reference<T>> getHolder(Registry<T> registry, ResourceLocation id) {
        return registry.m_203636_(ResourceKey.m_135785_(registry.m_123023_(), id));
    }

    /**
     * Reads gzipped NBT. The stream is buffered, first parsed against the given accounter (so
     * its size limit applies), then read into the returned tag.
     */
    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        // The whole stream is read into memory so it can be parsed twice. The first parse runs
        // only to apply the accounter's size limit, and its result is discarded; if it throws, the
        // second parse never runs. The tag returned comes from the second parse, which does not
        // use the accounter. This method does not close the input stream.
        byte[] bytes = input.readAllBytes();
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes))))) {
            NbtIo.m_128934_(dis, accounter);
        }
        return NbtIo.m_128939_(new ByteArrayInputStream(bytes));
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    /** Data maps don't exist on 1.20.1; always empty. */
    public static Map<ResourceKey<Registry<?>>, Map<ResourceLocation, DataMapType<?, ?>>> dataMaps() {
        return Map.of();
    }

    /** Data maps don't exist on 1.20.1; always empty. */
    public static <R, T> Map<ResourceKey<R>, T> getDataMap(Registry<R> registry, DataMapType<R, T> type) {
        return Map.of();
    }

    /** Whether the registry is synced to clients: Forge-synced registries or the listed datapack registries. */
    public static boolean doesSync(Registry<?> registry) {
        ResourceLocation regName = registry.m_123023_().m_135782_();
        if (RegistryManager.getRegistryNamesForSyncToClient().contains(regName)) return true;
        // The listed datapack registries count as synced only when f_244380_ is non-null.
        return RegistrySynchronization.f_244380_ != null
                && NETWORKED_DATAPACK_REGISTRIES.contains(registry.m_123023_());
    }

    /** Datapack registries treated as synced to the client. */
    private static final Set<ResourceKey<? extends Registry<?>>> NETWORKED_DATAPACK_REGISTRIES = Set.of(
            Registries.f_256952_,
            Registries.f_256873_,
            Registries.f_266063_,
            Registries.f_266076_,
            Registries.f_256787_,
            Registries.f_268580_);

    /** The highest registry id; a fixed value for every registry. */
    public static int getMaxId(Registry<?> registry) {
        // The registry argument is not consulted, so every registry gets the same limit.
        return Integer.MAX_VALUE - 1;
    }

    /** Registry info built from a lookup, used as both owner and getter. */
    public static <T> net.minecraft.resources.RegistryOps.RegistryInfo<T> registryInfo(
            net.minecraft.core.HolderLookup.RegistryLookup<T> lookup) {
        return new net.minecraft.resources.RegistryOps.RegistryInfo<>(lookup, lookup, lookup.m_254883_());
    }

    /** Sets a non-italic custom name on the stack and returns it. */
    public static net.minecraft.world.item.ItemStack setItemName(net.minecraft.world.item.ItemStack stack, net.minecraft.network.chat.Component name) {
        // Custom names render in italics by default, so italic is turned off explicitly.
        stack.m_41714_(name.m_6881_().m_130938_(s -> s.m_131155_(false)));
        return stack;
    }

    /**
     * The pack that supplies {@code resourceId} for the resource: for a delegating pack, the
     * first child that has the resource as server data; otherwise the resource's own pack.
     */
    public static PackResources supplyingPack(Resource resource, ResourceLocation resourceId) {
        PackResources pack = resource.m_247173_();
        if (pack instanceof DelegatingPackResources delegating) {
            for (PackResources child : delegating.getChildren()) {
                // The first child in getChildren order that has the resource wins.
                if (child.m_214146_(PackType.SERVER_DATA, resourceId) != null) return child;
            }
        }
        return pack;
    }

    /** The mod pack id of the supplying pack, else that pack's own id. */
    public static String sourcePackId(Resource resource, ResourceLocation resourceId) {
        PackResources pack = supplyingPack(resource, resourceId);
        String modId = modPackId(pack);
        return modId != null ? modId : pack.m_5542_();
    }

    /** Known-pack info for a resource supplied by a mod file's pack. */
    public static Optional<KnownPack> knownPackInfo(Resource resource, ResourceLocation resourceId) {
        PackResources pack = supplyingPack(resource, resourceId);
        for (IModFileInfo info : ModList.get().getModFiles()) {
            // Mod files without mods are skipped. The pack is matched by identity against the pack
            // of the file's first mod, and that mod's version is reported.
            if (!info.getMods().isEmpty()
                    && ResourcePackLoader.getPackFor(info.getMods().get(0).getModId()).orElse(null) == pack) {
                return Optional.of(new KnownPack("neoforge", modPackId(info),
                        info.getMods().get(0).getVersion().toString()));
            }
        }
        return Optional.empty();
    }

    private static String modPackId(PackResources pack) {
        for (IModFileInfo info : ModList.get().getModFiles()) {
            // Mod files without mods are skipped, and the match is by identity against the first
            // mod's pack.
            if (!info.getMods().isEmpty()
                    && ResourcePackLoader.getPackFor(info.getMods().get(0).getModId()).orElse(null) == pack) {
                return modPackId(info);
            }
        }
        return null;
    }

    /** {@code mod/} followed by the comma-separated mod ids of the file. */
    private static String modPackId(IModFileInfo info) {
        StringBuilder b = new StringBuilder("mod/");
        // A file with mods "a" and "b" gives "mod/a,b".
        for (int i = 0; i < info.getMods().size(); i++) {
            if (i > 0) b.append(',');
            b.append(info.getMods().get(i).getModId());
        }
        return b.toString();
    }

    /** Registry key {@code minecraft:loot_table}. */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<net.minecraft.world.level.storage.loot.LootTable>> LOOT_TABLE =
            net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("minecraft", "loot_table"));

    /** Registries captured from the last {@link AddReloadListenerEvent}. */
    private static volatile RegistryAccess reloadRegistries;

    /** The server's loot table for the key. */
    public static net.minecraft.world.level.storage.loot.LootTable lootTable(net.minecraft.server.MinecraftServer server,
                                                                            net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> key) {
        return server.m_278653_().m_278676_(key.m_135782_());
    }

    /** A list codec that rejects lists shorter than {@code min} or longer than {@code max}. */
    public static <A> com.mojang.serialization.Codec<java.util.List<A>> listOf(
            com.mojang.serialization.Codec<A> codec, int min, int max) {
        java.util.function.Function<java.util.List<A>, com.mojang.serialization.DataResult<java.util.List<A>>> checker = list -> {
            // Both bounds are inclusive. With min 1 and max 3, sizes 0 and 4 fail. The same check
            // runs on both decode and encode.
            if (list.size() < min) return com.mojang.serialization.DataResult.error(() -> "List is too short: " + list.size() + ", expected range [" + min + "-" + max + "]");
            if (list.size() > max) return com.mojang.serialization.DataResult.error(() -> "List is too long: " + list.size() + ", expected range [" + min + "-" + max + "]");
            return com.mojang.serialization.DataResult.success(list);
        };
        return codec.listOf().flatXmap(checker, checker);
    }

    /** The keys of all registries of the provider. */
    public static java.util.stream.Stream<net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<?>>>
            listRegistries(net.minecraft.core.HolderLookup.Provider provider) {
        // Only a RegistryAccess can enumerate its registries here.
        if (provider instanceof net.minecraft.core.RegistryAccess access) {
            // Only a RegistryAccess can list its registries; any other provider reaches the
            // exception below.
            return access.m_206193_().map(entry -> entry.f_206233_());
        }
        throw new IllegalStateException("Registry provider cannot list its registries on 1.20.1: " + provider);
    }

    /** Condition context captured from the last {@link AddReloadListenerEvent}; empty before any. */
    private static volatile ICondition.IContext reloadContext = ICondition.IContext.EMPTY;

    /** Captures the registries and condition context of a reload. */
    public static void captureReloadContext(AddReloadListenerEvent event) {
        // Each reload replaces the values captured by the previous one, and the volatile fields
        // make them visible to other threads.
        reloadRegistries = event.getRegistryAccess();
        reloadContext = event.getConditionContext();
    }

    /** The registries of the last reload; throws if no reload has been seen. */
    public static HolderLookup.Provider reloadRegistryLookup() {
        RegistryAccess registries = reloadRegistries;
        // This holds until the first AddReloadListenerEvent has been captured.
        if (registries == null) {
            throw new IllegalStateException("No reload registry context (AddReloadListenerEvent not seen yet)");
        }
        return registries;
    }

    public static ICondition.IContext reloadContext() {
        return reloadContext;
    }

    /**
     * The id the registry resolves {@code id} to. Keeps {@code id} when the lookup lands on the
     * default key although {@code id} is not the default key.
     */
    public static <T> ResourceLocation resolveAlias(DefaultedRegistry<T> registry, ResourceLocation id) {
        // A null id stays null and never reaches the registry.
        if (id == null) return null;
        // The registry hands back its default value for an unknown id, so the key lookup then
        // yields the default key. For example, an unknown "example:gone" would resolve to the
        // default key, and the id is kept instead.
        ResourceLocation resolved = registry.m_7981_(registry.m_7745_(id));
        if (resolved != null && (!resolved.equals(registry.m_122315_()) || id.equals(registry.m_122315_()))) {
            return resolved;
        }
        return id;
    }
}
