package de.calsator.world.port201;

import com.google.common.collect.MapMaker;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NeoForge-style data attachments on Forge: typed values per holder (chunk, entity, level),
 * created from the type's default on first {@link #getData}, saved with the holder and, for
 * synced types, sent to the players who see the holder.
 * <ul>
 * <li>Chunks: written into and read from the chunk NBT of {@link ChunkDataEvent.Save} /
 * {@link ChunkDataEvent.Load}. Data of a chunk that is not yet a {@link LevelChunk} (a chunk in
 * generation) is kept in {@link #PROTO_STORES} and moves to the level chunk made from it.</li>
 * <li>Entities: mirrored into the entity's Forge persistent data on each change and read from
 * there on first access; on player respawn copy-on-death types are copied to the new player, and
 * on a return from the End all serializable types. Synced values go to a player who starts to
 * track the entity, and to a player again when it respawns or changes dimension.</li>
 * <li>Server levels: kept in a saved data file of the level, written when the level saves.</li>
 * </ul>
 */
public final class Attachments {
    private static final Logger LOGGER = LoggerFactory.getLogger("b7_world/port201");

    /** Key of the attachments compound in chunk NBT, entity persistent data and level data. */
    static final String NBT_KEY = "port201:attachments";
    private static final String LEVEL_DATA_NAME = "b7_world_attachments";

    /** Stores of chunks that are not level chunks (generation), until a level chunk adopts them. */
    static final Map<ChunkAccess, Store> PROTO_STORES = Collections.synchronizedMap(new WeakHashMap<>());
    /** Stores of all other holders, by identity (entities equal by id); dropped with the holder. */
    private static final Map<Object, Store> STORES = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());

    private static boolean installed;
    private static CustomPacketPayload.Type<SyncPayload> syncType;

    private Attachments() {
    }

    // === set-up ===

    /**
     * Installs the save, load, copy and sync listeners once, and registers the sync payload as
     * {@code <namespace>:attachment_sync} on the given registrar (a new one when null). Later
     * calls, from any mod, do nothing.
     */
    public static synchronized void init(String namespace, IEventBus modBus, PayloadRegistrar registrar) {
        Objects.requireNonNull(namespace, "namespace");
        install();
        if (syncType == null) {
            syncType = new CustomPacketPayload.Type<>(new ResourceLocation(namespace, "attachment_sync"));
            PayloadRegistrar reg = registrar != null ? registrar : PayloadRegistrar.create(namespace, "1");
            reg.playToClient(syncType, SyncPayload.CODEC);
            if (PortSides.isClientDist()) {
                PayloadRegistrar.setClientHandler(syncType, Attachments::receiveSync);
            }
        }
    }

    /** Installs the save, load and copy listeners once; the mod bus needs nothing from here. */
    public static synchronized void registerCapability(IEventBus modBus) {
        install();
    }

    private static void install() {
        if (installed) return;
        installed = true;
        MinecraftForge.EVENT_BUS.addListener(Attachments::onChunkSave);
        MinecraftForge.EVENT_BUS.addListener(Attachments::onChunkDataLoad);
        MinecraftForge.EVENT_BUS.addListener(Attachments::onChunkLoad);
        MinecraftForge.EVENT_BUS.addListener(Attachments::onPlayerClone);
        MinecraftForge.EVENT_BUS.addListener(Attachments::onChunkWatch);
        MinecraftForge.EVENT_BUS.addListener(Attachments::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(Attachments::onStartTracking);
        MinecraftForge.EVENT_BUS.addListener(Attachments::onPlayerRespawn);
        MinecraftForge.EVENT_BUS.addListener(Attachments::onPlayerChangedDimension);
    }

    // === data access ===

    /** The value, created from the type's default and attached when the holder has none. */
    public static <T> T getData(Object holder, AttachmentType<T> type) {
        Store store = store(holder, true);
        T value;
        boolean created = false;
        synchronized (store) {
            value = store.get(type);
            if (value == null) {
                value = Objects.requireNonNull(type.createDefault(holder), "default of " + type);
                store.put(type, value);
                created = true;
            }
        }
        changed(holder, store, type, created ? value : null, created);
        return value;
    }

    /** The value, or null when the holder has none. */
    public static <T> T getExistingDataOrNull(Object holder, AttachmentType<T> type) {
        Store store = store(holder, false);
        if (store == null) return null;
        synchronized (store) {
            return store.get(type);
        }
    }

    public static boolean hasData(Object holder, AttachmentType<?> type) {
        return getExistingDataOrNull(holder, type) != null;
    }

    /** Attaches the value; returns the previous one or null. */
    public static <T> T setData(Object holder, AttachmentType<T> type, T value) {
        Objects.requireNonNull(value, "value");
        Store store = store(holder, true);
        T previous;
        synchronized (store) {
            previous = store.get(type);
            store.put(type, value);
        }
        changed(holder, store, type, value, true);
        return previous;
    }

    /** Detaches the value; returns it, or null when there was none. */
    public static <T> T removeData(Object holder, AttachmentType<T> type) {
        Store store = store(holder, false);
        if (store == null) return null;
        T previous;
        synchronized (store) {
            previous = store.remove(type);
        }
        if (previous != null) changed(holder, store, type, null, true);
        return previous;
    }

    /**
     * The registries values of the holder are (de)serialized with: those of the holder's level,
     * else those of the running server, else null.
     */
    public static HolderLookup.Provider provider(Object holder) {
        Level level = levelOf(holder);
        if (level != null) return level.m_9598_();
        return Port211.registries();
    }

    // === stores ===

    private static Store store(Object holder, boolean create) {
        Objects.requireNonNull(holder, "holder");
        if (holder instanceof ChunkAccess chunk && !(chunk instanceof LevelChunk)) {
            synchronized (PROTO_STORES) {
                Store store = PROTO_STORES.get(chunk);
                if (store == null && create) {
                    store = new Store();
                    PROTO_STORES.put(chunk, store);
                }
                return store;
            }
        }
        Store store;
        synchronized (STORES) {
            store = STORES.get(holder);
            if (store != null || !create && !(holder instanceof Entity) && !(holder instanceof LevelChunk)
                    && !(holder instanceof ServerLevel)) {
                return store;
            }
        }
        // First access: gather what the holder already has saved or generated.
        Store fresh = holder instanceof ServerLevel level ? levelData(level).store : new Store();
        if (holder instanceof Entity entity) {
            CompoundTag saved = entity.getPersistentData().m_128469_(NBT_KEY);
            fresh.load(holder, saved);
        } else if (holder instanceof LevelChunk chunk) {
            Store proto = takeProtoStore(chunk);
            if (proto != null) fresh = proto;
        }
        synchronized (STORES) {
            store = STORES.get(holder);
            if (store == null) {
                if (!create && fresh.isEmpty()) return null;
                store = fresh;
                STORES.put(holder, store);
            }
            return store;
        }
    }

    /**
     * The store of the generation chunk this level chunk was made from: same position and the
     * same section objects, or else the only generation chunk at that position with the same
     * height range.
     */
    private static Store takeProtoStore(LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        LevelChunkSection[] sections = chunk.m_7103_();
        synchronized (PROTO_STORES) {
            ChunkAccess match = null;
            List<ChunkAccess> sameRange = new ArrayList<>();
            for (ChunkAccess proto : PROTO_STORES.keySet()) {
                if (!pos.equals(proto.m_7697_())) continue;
                LevelChunkSection[] protoSections = proto.m_7103_();
                if (sections.length > 0 && protoSections.length == sections.length && protoSections[0] == sections[0]) {
                    match = proto;
                    break;
                }
                if (proto.m_141937_() == chunk.m_141937_() && proto.m_141928_() == chunk.m_141928_()) {
                    sameRange.add(proto);
                }
            }
            if (match == null && sameRange.size() == 1) match = sameRange.get(0);
            return match == null ? null : PROTO_STORES.remove(match);
        }
    }

    private static Level levelOf(Object holder) {
        if (holder instanceof Level level) return level;
        if (holder instanceof LevelChunk chunk) return chunk.m_62953_();
        if (holder instanceof Entity entity) return entity.m_9236_();
        return null;
    }

    /** Marks the holder for saving, mirrors entity data and sends synced values. */
    private static void changed(Object holder, Store store, AttachmentType<?> type, Object value, boolean modified) {
        if (!modified) return;
        if (holder instanceof ChunkAccess chunk) {
            chunk.m_8092_(true);
        } else if (holder instanceof Entity entity) {
            if (type.isSerializable()) {
                CompoundTag saved;
                synchronized (store) {
                    saved = store.save(holder);
                }
                entity.getPersistentData().m_128365_(NBT_KEY, saved);
            }
        } else if (holder instanceof ServerLevel level) {
            levelData(level).m_77762_();
        }
        if (type.isSynced()) sendSync(holder, type, value);
    }

    /** The values of one holder, plus stored tags of types not registered (kept as they were). */
    static final class Store {
        private final Map<AttachmentType<?>, Object> values = new LinkedHashMap<>();
        private final Map<String, Tag> unknown = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        <T> T get(AttachmentType<T> type) {
            return (T) values.get(type);
        }

        void put(AttachmentType<?> type, Object value) {
            values.put(type, value);
        }

        @SuppressWarnings("unchecked")
        <T> T remove(AttachmentType<T> type) {
            return (T) values.remove(type);
        }

        boolean isEmpty() {
            return values.isEmpty() && unknown.isEmpty();
        }

        /** The serializable values by type id; values a type declines to write are left out. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        CompoundTag save(Object holder) {
            CompoundTag tag = new CompoundTag();
            unknown.forEach(tag::m_128365_);
            for (Map.Entry<AttachmentType<?>, Object> entry : values.entrySet()) {
                AttachmentType type = entry.getKey();
                if (type.id() == null || !type.isSerializable()) continue;
                Tag written = type.write(entry.getValue(), holder);
                if (written != null) tag.m_128365_(type.id().toString(), written);
            }
            return tag;
        }

        /** Replaces the serializable values with those stored in the tag. */
        void load(Object holder, CompoundTag tag) {
            values.keySet().removeIf(AttachmentType::isSerializable);
            unknown.clear();
            for (String key : tag.m_128431_()) {
                Tag stored = tag.m_128423_(key);
                ResourceLocation id = ResourceLocation.m_135820_(key);
                AttachmentType<?> type = id == null ? null : AttachmentType.byId(id);
                if (type == null) {
                    LOGGER.warn("[port201] unknown attachment type {} kept as stored", key);
                    unknown.put(key, stored);
                    continue;
                }
                Object value = type.read(holder, stored);
                if (value != null) values.put(type, value);
            }
        }

        /** Copies serializable values of the chosen types by writing and reading them for the new holder. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        void copyTo(Object from, Object to, Store target, boolean onlyCopyOnDeath) {
            for (Map.Entry<AttachmentType<?>, Object> entry : values.entrySet()) {
                AttachmentType type = entry.getKey();
                if (!type.isSerializable() || onlyCopyOnDeath && !type.copyOnDeath) continue;
                Tag written = type.write(entry.getValue(), from);
                if (written == null) continue;
                Object copy = type.read(to, written);
                if (copy != null) target.values.put(type, copy);
            }
        }
    }

    // === chunks ===

    private static void onChunkSave(ChunkDataEvent.Save event) {
        Store store = store(event.getChunk(), false);
        if (store == null) return;
        CompoundTag saved;
        synchronized (store) {
            saved = store.save(event.getChunk());
        }
        if (!saved.m_128456_()) event.getData().m_128365_(NBT_KEY, saved);
    }

    private static void onChunkDataLoad(ChunkDataEvent.Load event) {
        CompoundTag data = event.getData();
        // Tag type 10 is a compound.
        if (!data.m_128425_(NBT_KEY, 10)) return;
        Store store = store(event.getChunk(), true);
        synchronized (store) {
            store.load(event.getChunk(), data.m_128469_(NBT_KEY));
        }
    }

    /** A chunk that became a level chunk takes over the data of its generation chunk. */
    private static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getChunk() instanceof LevelChunk chunk) store(chunk, false);
    }

    // === entities ===

    /**
     * A respawned player gets the copy-on-death values of the old one; a player returning from
     * the End gets all serializable values.
     */
    private static void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player player = event.getEntity();
        Store from = store(original, false);
        if (from == null) return;
        Store to = store(player, true);
        synchronized (from) {
            synchronized (to) {
                from.copyTo(original, player, to, event.isWasDeath());
                player.getPersistentData().m_128365_(NBT_KEY, to.save(player));
            }
        }
    }

    // === levels ===

    private static LevelData levelData(ServerLevel level) {
        return level.m_8895_().m_164861_(tag -> {
            LevelData data = new LevelData(level);
            data.store.load(level, tag.m_128469_(NBT_KEY));
            return data;
        }, () -> new LevelData(level), LEVEL_DATA_NAME);
    }

    /** The attachments of a server level, saved in the level's data folder. */
    static final class LevelData extends SavedData {
        private final ServerLevel level;
        final Store store = new Store();

        LevelData(ServerLevel level) {
            this.level = level;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            synchronized (store) {
                tag.m_128365_(NBT_KEY, store.save(level));
            }
            return tag;
        }
    }

    // === sync ===

    /** Sends the value (null: removed) of a synced type to the players the type allows. */
    private static void sendSync(Object holder, AttachmentType<?> type, Object value) {
        if (syncType == null || type.id() == null) return;
        if (holder instanceof LevelChunk chunk && chunk.m_62953_() instanceof ServerLevel level) {
            SyncPayload payload = SyncPayload.forChunk(chunk.m_7697_(), type, value);
            for (ServerPlayer player : level.m_6907_()) {
                if (type.shouldSendTo(holder, player)) PacketDistributor.sendToPlayer(player, payload);
            }
        } else if (holder instanceof Entity entity && entity.m_9236_() instanceof ServerLevel level) {
            SyncPayload payload = SyncPayload.forEntity(entity.m_19879_(), type, value);
            for (ServerPlayer player : level.m_6907_()) {
                if (type.shouldSendTo(holder, player)) PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /** A player who starts to see a chunk gets its synced values. */
    private static void onChunkWatch(ChunkWatchEvent.Watch event) {
        Store store = store(event.getChunk(), false);
        if (store != null) sendAll(event.getChunk(), store, event.getPlayer());
    }

    /** A player who logs in gets the synced values of their own entity. */
    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Store store = store(player, false);
        if (store != null) sendAll(player, store, player);
    }

    /** A player who starts to track an entity gets its synced values. */
    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Store store = store(event.getTarget(), false);
        if (store != null) sendAll(event.getTarget(), store, player);
    }

    /** A respawned player is a new entity on its client: it gets the synced values of its own entity again. */
    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        resendOwn(event.getEntity());
    }

    /** So does a player who changed dimension. */
    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        resendOwn(event.getEntity());
    }

    private static void resendOwn(Player entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        Store store = store(player, false);
        if (store != null) sendAll(player, store, player);
    }

    private static void sendAll(Object holder, Store store, ServerPlayer player) {
        if (syncType == null) return;
        List<SyncPayload> payloads = new ArrayList<>();
        synchronized (store) {
            for (Map.Entry<AttachmentType<?>, Object> entry : store.values.entrySet()) {
                AttachmentType<?> type = entry.getKey();
                if (!type.isSynced() || type.id() == null || !type.shouldSendTo(holder, player)) continue;
                payloads.add(holder instanceof LevelChunk chunk
                        ? SyncPayload.forChunk(chunk.m_7697_(), type, entry.getValue())
                        : SyncPayload.forEntity(((Entity) holder).m_19879_(), type, entry.getValue()));
            }
        }
        for (SyncPayload payload : payloads) PacketDistributor.sendToPlayer(player, payload);
    }

    /** Applies a received value on the client, to the chunk or entity of the player's level. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void receiveSync(SyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null) return;
            Level level = player.m_9236_();
            Object holder = payload.chunk()
                    ? level.m_7726_().m_7131_(ChunkPos.m_45592_(payload.target()), ChunkPos.m_45602_(payload.target()))
                    : level.m_6815_((int) payload.target());
            if (holder == null) return;
            AttachmentType type = payload.attachment();
            if (payload.value() == null) removeData(holder, type);
            else setData(holder, type, payload.value());
        });
    }

    /** One synced value (null: removed) of a chunk (packed position) or an entity (id). */
    record SyncPayload(boolean chunk, long target, AttachmentType<?> attachment, Object value) implements CustomPacketPayload {
        static SyncPayload forChunk(ChunkPos pos, AttachmentType<?> type, Object value) {
            return new SyncPayload(true, pos.m_45588_(), type, value);
        }

        static SyncPayload forEntity(int entityId, AttachmentType<?> type, Object value) {
            return new SyncPayload(false, entityId, type, value);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC = StreamCodec.ofMember(
                (payload, buffer) -> {
                    buffer.writeBoolean(payload.chunk());
                    buffer.writeLong(payload.target());
                    buffer.m_130085_(payload.attachment().id());
                    buffer.writeBoolean(payload.value() != null);
                    if (payload.value() != null) ((StreamCodec) payload.attachment().syncCodec).encode(buffer, payload.value());
                },
                buffer -> {
                    boolean chunk = buffer.readBoolean();
                    long target = buffer.readLong();
                    ResourceLocation id = buffer.m_130281_();
                    AttachmentType<?> type = AttachmentType.byId(id);
                    if (type == null || !type.isSynced()) {
                        throw new IllegalStateException("[port201] unknown synced attachment type " + id);
                    }
                    Object value = buffer.readBoolean() ? ((StreamCodec) type.syncCodec).decode(buffer) : null;
                    return new SyncPayload(chunk, target, type, value);
                });

        @Override
        public CustomPacketPayload.Type<SyncPayload> type() {
            return syncType;
        }
    }
}
