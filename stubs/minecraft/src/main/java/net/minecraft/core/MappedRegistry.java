// Stand-in for net.minecraft.core.MappedRegistry (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Lifecycle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** The registry: entries in registration order, by id, by key, by value; tags bound on load. */
public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Lifecycle> lifecycles = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders;
    private Lifecycle registryLifecycle;
    private boolean frozen;
    private final RegistryLookupImpl lookup = new RegistryLookupImpl();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this(key, lifecycle, false);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle, boolean intrusiveHolders) {
        this.key = key;
        this.registryLifecycle = lifecycle;
        this.unregisteredIntrusiveHolders = intrusiveHolders ? new IdentityHashMap<>() : null;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public String toString() { return "Registry[" + key + " (" + registryLifecycle + ")]"; }

    private void validateWrite(ResourceKey<T> k) {
        if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + k + ")");
    }

    @Override
    public synchronized Holder.Reference<T> registerMapping(int id, ResourceKey<T> k, T value, Lifecycle lifecycle) {
        validateWrite(k);
        Objects.requireNonNull(k);
        Objects.requireNonNull(value);
        if (byLocation.containsKey(k.location())) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref;
        if (unregisteredIntrusiveHolders != null) {
            ref = unregisteredIntrusiveHolders.remove(value);
            if (ref == null) ref = Holder.Reference.createIntrusive(lookup, value);
            ref.bindKey(k);
        } else {
            ref = byKey.computeIfAbsent(k, kk -> Holder.Reference.createStandAlone(lookup, kk));
        }
        byKey.put(k, ref);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        while (byId.size() <= id) byId.add(null);
        byId.set(id, ref);
        toId.put(value, id);
        lifecycles.put(value, lifecycle);
        registryLifecycle = registryLifecycle.add(lifecycle);
        ref.bindValue(value);
        return ref;
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> k, T value, Lifecycle lifecycle) {
        return registerMapping(byId.size(), k, value, lifecycle);
    }

    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? null : r.key().location();
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }
    @Override public int getId(T value) { Integer i = toId.get(value); return i == null ? -1 : i; }
    @Override public T get(ResourceKey<T> k) { return value(byKey.get(k)); }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? value(byId.get(id)) : null; }
    @Override public Optional<Holder.Reference<T>> getHolder(int id) {
        return id >= 0 && id < byId.size() ? Optional.ofNullable(byId.get(id)) : Optional.empty();
    }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        Holder.Reference<T> r = byKey.get(k);
        return r != null && r.isBound() ? Optional.of(r) : Optional.empty();
    }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }
    @Override public int size() { return byLocation.size(); }
    @Override public Lifecycle lifecycle(T value) { return lifecycles.getOrDefault(value, Lifecycle.stable()); }
    @Override public Lifecycle registryLifecycle() { return registryLifecycle; }
    @Override public Iterator<T> iterator() {
        return byId.stream().filter(Objects::nonNull).filter(Holder.Reference::isBound).map(Holder.Reference::value).iterator();
    }
    @Override public T get(ResourceLocation id) { return value(byLocation.get(resolve(id))); }
    /** Forge's registry aliases (set through its registry): a lookup of the old name leads to the current one. */
    public void addAlias(ResourceLocation from, ResourceLocation to) { aliases.put(from, to); }
    @Override public ResourceLocation resolve(ResourceLocation id) {
        ResourceLocation current = id;
        for (int guard = 0; current != null && !byLocation.containsKey(current) && aliases.containsKey(current) && guard < 100; guard++) {
            current = aliases.get(current);
        }
        return current;
    }
    private static <T> T value(Holder.Reference<T> r) { return r != null && r.isBound() ? r.value() : null; }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> keys = new LinkedHashSet<>();
        byKey.forEach((k, r) -> { if (r.isBound()) keys.add(k); });
        return Collections.unmodifiableSet(keys);
    }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Map.Entry<ResourceKey<T>, Holder.Reference<T>> e : byKey.entrySet()) {
            if (e.getValue().isBound()) m.put(e.getKey(), e.getValue().value());
        }
        return Collections.unmodifiableSet(m.entrySet());
    }
    @Override public Stream<Holder.Reference<T>> holders() { return byId.stream().filter(Objects::nonNull); }
    @Override public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        return tags.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
    }
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public synchronized HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, t -> HolderSet.emptyNamed(lookup, t));
    }
    @Override public Stream<TagKey<T>> getTagNames() { return tags.keySet().stream(); }
    @Override public boolean isEmpty() { return byKey.isEmpty(); }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { return byKey.containsKey(k); }

    @Override
    public Registry<T> freeze() {
        if (frozen) return this;
        this.frozen = true;
        List<ResourceLocation> unbound = new ArrayList<>();
        for (Map.Entry<ResourceKey<T>, Holder.Reference<T>> e : byKey.entrySet()) {
            if (!e.getValue().isBound()) unbound.add(e.getKey().location());
        }
        if (!unbound.isEmpty()) throw new IllegalStateException("Unbound values in registry " + key + ": " + unbound);
        if (unregisteredIntrusiveHolders != null && !unregisteredIntrusiveHolders.isEmpty()) {
            throw new IllegalStateException("Some intrusive holders were not registered: " + unregisteredIntrusiveHolders.values());
        }
        return this;
    }

    @Override
    public synchronized Holder.Reference<T> createIntrusiveHolder(T value) {
        // Minecraft's registry sets its intrusive-holder map to null when it freezes, so a call
        // after freezing fails here with the "can't create intrusive holders" message. This stub
        // keeps the map, so such a call fails one line later in validateWrite with the "already
        // frozen" message instead. Both throw IllegalStateException.
        if (unregisteredIntrusiveHolders == null) throw new IllegalStateException("This registry can't create intrusive holders");
        validateWrite(null);
        return unregisteredIntrusiveHolders.computeIfAbsent(value, v -> Holder.Reference.createIntrusive(lookup, v));
    }

    @Override
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        Map<Holder.Reference<T>, List<TagKey<T>>> byHolder = new IdentityHashMap<>();
        byKey.values().forEach(r -> byHolder.put(r, new ArrayList<>()));
        newTags.forEach((tag, holders) -> {
            for (Holder<T> h : holders) {
                if (!(h instanceof Holder.Reference<T> r) || !byHolder.containsKey(r)) {
                    throw new IllegalStateException("Can't create named set " + tag + " containing value " + h + " from outside registry " + this);
                }
                byHolder.get(r).add(tag);
            }
        });
        Set<TagKey<T>> removed = new LinkedHashSet<>(tags.keySet());
        removed.removeAll(newTags.keySet());
        Map<TagKey<T>, HolderSet.Named<T>> next = new LinkedHashMap<>(tags);
        newTags.forEach((tag, holders) -> next.computeIfAbsent(tag, t -> HolderSet.emptyNamed(lookup, t)).bind(holders));
        for (TagKey<T> t : removed) next.get(t).bind(List.of());
        byHolder.forEach(Holder.Reference::bindTags);
        tags.clear();
        tags.putAll(next);
    }

    @Override
    public void resetTags() {
        tags.values().forEach(s -> s.bind(List.of()));
        byKey.values().forEach(r -> r.bindTags(Set.of()));
    }

    @Override public HolderGetter<T> createRegistrationLookup() { return lookup; }
    @Override public HolderOwner<T> holderOwner() { return lookup; }
    @Override public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }

    /** The lookup view: holders by key (created on demand before freezing) and tags. */
    private final class RegistryLookupImpl implements HolderLookup.RegistryLookup<T> {
        @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
        @Override public Lifecycle registryLifecycle() { return registryLifecycle; }
        @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) {
            synchronized (MappedRegistry.this) {
                return getLocked(k);
            }
        }

        private Optional<Holder.Reference<T>> getLocked(ResourceKey<T> k) {
            Holder.Reference<T> r = byKey.get(k);
            if (r == null && !frozen) {
                r = Holder.Reference.createStandAlone(this, k);
                byKey.put(k, r);
            }
            return Optional.ofNullable(r);
        }
        @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
            return frozen ? getTag(tag) : Optional.of(getOrCreateTag(tag));
        }
        @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
        @Override public Stream<HolderSet.Named<T>> listTags() { return tags.values().stream(); }
        @Override public String toString() { return "Lookup(" + key + ")"; }
    }
}
