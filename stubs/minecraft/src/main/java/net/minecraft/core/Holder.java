// Stand-in for net.minecraft.core.Holder (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A value, possibly with the registry key it is registered under and the tags it carries. */
public interface Holder<T> {
    T value();
    boolean isBound();
    boolean is(ResourceLocation id);
    boolean is(ResourceKey<T> key);
    boolean is(Predicate<ResourceKey<T>> predicate);
    boolean is(TagKey<T> tag);
    Stream<TagKey<T>> tags();
    Optional<ResourceKey<T>> unwrapKey();
    Kind kind();
    boolean canSerializeIn(HolderOwner<T> owner);

    default T m_203334_() { return value(); }
    default boolean m_203633_() { return isBound(); }
    default boolean m_203373_(ResourceLocation id) { return is(id); }
    default boolean m_203565_(ResourceKey<T> key) { return is(key); }
    default boolean m_203425_(Predicate<ResourceKey<T>> predicate) { return is(predicate); }
    default boolean m_203656_(TagKey<T> tag) { return is(tag); }
    default Stream<TagKey<T>> m_203616_() { return tags(); }
    default Optional<ResourceKey<T>> m_203543_() { return unwrapKey(); }
    default Kind m_203376_() { return kind(); }
    default boolean m_203401_(HolderOwner<T> owner) { return canSerializeIn(owner); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }
    static <T> Holder<T> m_205709_(T value) { return direct(value); }

    enum Kind {
        REFERENCE, DIRECT
    }

    /** A value with no registry behind it. */
    record Direct<T>(T value) implements Holder<T> {
        public T f_205722_() { return value; }
        @Override public boolean isBound() { return true; }
        @Override public boolean is(ResourceLocation id) { return false; }
        @Override public boolean is(ResourceKey<T> key) { return false; }
        @Override public boolean is(Predicate<ResourceKey<T>> predicate) { return false; }
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public Stream<TagKey<T>> tags() { return Stream.of(); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public Kind kind() { return Kind.DIRECT; }
        @Override public boolean canSerializeIn(HolderOwner<T> owner) { return true; }
        @Override public String toString() { return "Direct{" + value + "}"; }
    }

    /** A registered value: its key, its value once bound, and its tags. */
    class Reference<T> implements Holder<T> {
        private final HolderOwner<T> owner;
        private Set<TagKey<T>> tags = Set.of();
        private final Type type;
        private ResourceKey<T> key;
        private T value;

        protected Reference(Type type, HolderOwner<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.type = type;
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) {
            return new Reference<>(Type.STAND_ALONE, owner, key, null);
        }
        public static <T> Reference<T> m_254896_(HolderOwner<T> owner, ResourceKey<T> key) { return createStandAlone(owner, key); }
        public static <T> Reference<T> createIntrusive(HolderOwner<T> owner, T value) {
            return new Reference<>(Type.INTRUSIVE, owner, null, value);
        }
        public static <T> Reference<T> m_254947_(HolderOwner<T> owner, T value) { return createIntrusive(owner, value); }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            return key;
        }
        public ResourceKey<T> m_205785_() { return key(); }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }

        /**
         * With no key bound, these key tests give false here, where Minecraft's reference calls
         * key() and throws IllegalStateException.
         */
        @Override public boolean is(ResourceLocation id) { return key != null && key.location().equals(id); }
        @Override public boolean is(ResourceKey<T> k) { return key == k || key != null && key.equals(k); }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public boolean is(Predicate<ResourceKey<T>> predicate) { return key != null && predicate.test(key); }
        @Override public boolean canSerializeIn(HolderOwner<T> other) { return owner.canSerializeIn(other); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        @Override public Kind kind() { return Kind.REFERENCE; }
        @Override public boolean isBound() { return key != null && value != null; }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }

        public void bindKey(ResourceKey<T> k) {
            if (key != null && !k.equals(key)) throw new IllegalStateException("Can't change holder key: existing=" + key + ", new=" + k);
            this.key = k;
        }
        public void bindValue(T v) {
            if (type == Type.INTRUSIVE && value != v) throw new IllegalStateException("Can't change holder " + key + " value: existing=" + value + ", new=" + v);
            this.value = v;
        }
        public void bindTags(Collection<TagKey<T>> newTags) { this.tags = Set.copyOf(newTags); }
        public void m_246870_(ResourceKey<T> k) { bindKey(k); }
        public void m_247654_(T v) { bindValue(v); }
        public void m_205769_(Collection<TagKey<T>> newTags) { bindTags(newTags); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }

        enum Type {
            STAND_ALONE, INTRUSIVE
        }
    }
}
