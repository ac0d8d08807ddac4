/*
 * Describes one kind of per-holder data: how its default value is made from the holder, whether
 * and how it is turned into an NBT Tag and back, whether it is kept across player death, and
 * whether and to whom it is sent. Instances come only from Builder.build. bind then gives each one
 * a single id and enters it in a global map that byId and all read. write and read pick one of
 * three serialization paths in a fixed order, so a type configured with several uses only the
 * first.
 */
package de.calsator.world.port201;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.INBTSerializable;

import org.slf4j.Logger;

/**
 * Port of NeoForge's AttachmentType onto Forge: an Object-keyed data type
 * with optional serialization, copy-on-death and sync settings.
 */
public final class AttachmentType<T> implements Supplier<AttachmentType<T>> {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Global id-to-type map shared by every instance, filled only by bind, where putIfAbsent is
     * what rejects a second type with the same id.
     */
    private static final Map<ResourceLocation, AttachmentType<?>> BY_ID = new ConcurrentHashMap<>();
    static final BiPredicate<Object, ServerPlayer> SEND_TO_ALL = (holder, player) -> true;

    /**
     * Null until bind runs, so id() and the log messages show null for a type that was built but
     * never registered.
     */
    private ResourceLocation id;
    final Function<Object, T> defaultValue;
    final Codec<T> codec;
    final Predicate<? super T> shouldSerialize;
    final boolean nbtSerializable;
    final boolean copyOnDeath;
    final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
    final BiPredicate<Object, ServerPlayer> syncPredicate;
    final IAttachmentSerializer<Tag, T> serializer;

    /**
     * The builder keeps the serializer with a wildcard tag type, and it is cast here to a
     * Tag-typed one, which is why the warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    private AttachmentType(Builder<T> b) {
        this.defaultValue = b.defaultValue;
        this.codec = b.codec;
        this.shouldSerialize = b.shouldSerialize;
        this.nbtSerializable = b.nbtSerializable;
        this.copyOnDeath = b.copyOnDeath;
        this.syncCodec = b.syncCodec;
        this.syncPredicate = b.syncPredicate;
        this.serializer = (IAttachmentSerializer<Tag, T>) b.serializer;
    }

    // === builder entry points (mirroring NeoForge's overloads) ===

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        // The holder passed to the default function is ignored, and every holder gets a fresh
        // defaultValue.get() result.
        return new Builder<>(holder -> defaultValue.get());
    }

    public static <T> Builder<T> builderWithHolder(Function<Object, T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /**
     * Types made here take the INBTSerializable path: write calls serializeNBT on the value, and
     * read deserializes into a freshly created default.
     */
    public static <S extends INBTSerializable<? extends Tag>> Builder<S> serializable(Supplier<S> defaultValue) {
        Builder<S> b = new Builder<>(holder -> defaultValue.get());
        b.nbtSerializable = true;
        return b;
    }

    // === registry ===

    public static AttachmentType<?> byId(ResourceLocation id) {
        return BY_ID.get(id);
    }

    public static Collection<AttachmentType<?>> all() {
        // Read-only view over the live map values, so types bound later also appear in it.
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    @Override
    public AttachmentType<T> get() {
        return this;
    }

    public ResourceLocation id() {
        return id;
    }

    /**
     * Rejects binding the same instance twice, then rejects an id already held by a different type
     * in BY_ID.
     */
    void bind(ResourceLocation id) {
        if (this.id != null) {
            throw new IllegalStateException("[port201] attachment type registered twice: " + this.id + " / " + id);
        }
        this.id = Objects.requireNonNull(id);
        if (BY_ID.putIfAbsent(id, this) != null)
            throw new IllegalStateException("[port201] duplicate attachment id " + id);
    }

    public boolean isSerializable() {
        // True for any of the three paths, even when a codec's shouldSerialize predicate would
        // make write return null for a given value.
        return serializer != null || codec != null || nbtSerializable;
    }

    public boolean isSynced() {
        return syncCodec != null;
    }

    public boolean shouldSendTo(Object holder, ServerPlayer player) {
        // A type without a sync codec is never sent, whatever its predicate says.
        return syncCodec != null && syncPredicate.test(holder, player);
    }

    // === storage plumbing (used by Attachments) ===

    T createDefault(Object holder) {
        return defaultValue.apply(holder);
    }

    /**
     * Tries the explicit serializer, then INBTSerializable, then the codec, and the first
     * configured one decides. A null result means nothing to store: either no path applies, the
     * predicate declined the value, or the serializer or encoding failed and this was logged.
     */
    Tag write(T value, Object holder) {
        if (serializer != null) {
            try {
                return serializer.write(value, Attachments.provider(holder));
            } catch (RuntimeException e) {
                LOGGER.error("[port201] attachment {}: cannot serialize {}", id, value, e);
                return null;
            }
        }
        if (nbtSerializable) {
            return ((INBTSerializable<?>) value).serializeNBT();
        }
        if (codec != null && shouldSerialize.test(value)) {
            DataResult<Tag> r = codec.encodeStart((DynamicOps<Tag>) NbtOps.f_128958_, value);
            Optional<Tag> res = r.result();
            if (res.isEmpty())
                LOGGER.error("[port201] attachment {}: cannot encode {}: {}", id, value,
                        r.error().map(e -> e.message()).orElse("?"));
            return res.orElse(null);
        }
        return null;
    }

    /**
     * Uses the same order as write, and failures on the serializer or codec paths are logged and
     * yield null instead of throwing.
     */
    T read(Object holder, Tag tag) {
        if (serializer != null) {
            try {
                return serializer.read(holder, tag, Attachments.provider(holder));
            } catch (RuntimeException e) {
                LOGGER.error("[port201] attachment {}: cannot deserialize {}", id, tag, e);
                return null;
            }
        }
        if (nbtSerializable) {
            // The default is built from the holder first so the stored tag can overwrite its state
            // in place.
            T v = createDefault(holder);
            @SuppressWarnings("unchecked")
            INBTSerializable<Tag> s = (INBTSerializable<Tag>) v;
            s.deserializeNBT(tag);
            return v;
        }
        if (codec != null) {
            DataResult<T> r = codec.parse((DynamicOps<Tag>) NbtOps.f_128958_, tag);
            Optional<T> res = r.result();
            if (res.isEmpty())
                LOGGER.warn("[port201] attachment {}: invalid stored data {} ({}), ignored", id, tag,
                        r.error().map(e -> e.message()).orElse("?"));
            return res.orElse(null);
        }
        return null;
    }

    @Override
    public String toString() {
        return "AttachmentType[" + id + "]";
    }

    public static final class Builder<T> {
        final Function<Object, T> defaultValue;
        Codec<T> codec;
        /**
         * By default every value is serialized once a codec is set, and synced values go to every
         * player.
         */
        Predicate<? super T> shouldSerialize = value -> true;
        boolean nbtSerializable;
        boolean copyOnDeath;
        StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
        BiPredicate<Object, ServerPlayer> syncPredicate = SEND_TO_ALL;
        IAttachmentSerializer<?, T> serializer;

        Builder(Function<Object, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Codec<T> codec) {
            return serialize(codec, value -> true);
        }

        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        public <S extends Tag> Builder<T> serialize(IAttachmentSerializer<S, T> serializer) {
            this.serializer = Objects.requireNonNull(serializer);
            return this;
        }

        /** Marks the value to be copied over when the player dies; needs a serializer. */
        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        /** Syncs the value to all players with the given codec. */
        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            return sync(SEND_TO_ALL, codec);
        }

        public Builder<T> sync(BiPredicate<Object, ServerPlayer> syncPredicate,
                               StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            this.syncPredicate = Objects.requireNonNull(syncPredicate);
            this.syncCodec = Objects.requireNonNull(codec);
            return this;
        }

        public AttachmentType<T> build() {
            // Checks the same three paths as isSerializable. For example, builder(() ->
            // 0).copyOnDeath().build() throws, while adding serialize(codec) before build passes.
            if (copyOnDeath && serializer == null && codec == null && !nbtSerializable)
                throw new IllegalStateException("[port201] copyOnDeath needs a serializer");
            return new AttachmentType<>(this);
        }
    }
}
