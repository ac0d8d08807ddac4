// Stand-in for net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;

/** Weighted elements a jigsaw picks from, and the pool to fall back to. */
public class StructureTemplatePool {
    /** DIRECT_CODEC. */
    public static final Codec<StructureTemplatePool> f_210554_ = Codec.lazyInitialized(StructureTemplatePool::directCodec);

    private final List<Pair<StructurePoolElement, Integer>> f_210559_;
    private final List<StructurePoolElement> f_210560_;
    private final Holder<StructureTemplatePool> fallback;

    /** How elements meet the terrain: kept rigid, or following the ground. */
    public enum Projection {
        /**
         * Neither projection carries processors in this stub, while Minecraft's terrain_matching
         * adds a gravity processor to the pieces that use it.
         */
        TERRAIN_MATCHING("terrain_matching"),
        RIGID("rigid");

        private final String name;

        Projection(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getSerializedName() {
            return name;
        }
    }

    public StructureTemplatePool(Holder<StructureTemplatePool> fallback,
            List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.fallback = fallback;
        this.f_210559_ = List.copyOf(rawTemplates);
        List<StructurePoolElement> expanded = new ArrayList<>();
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
            for (int i = 0; i < entry.getSecond(); ++i) {
                expanded.add(entry.getFirst());
            }
        }
        this.f_210560_ = List.copyOf(expanded);
    }

    /** CODEC: a pool by id from the registries. */
    public static final Codec<Holder<StructureTemplatePool>> f_210555_ = Codec.lazyInitialized(
            () -> reference(Registries.f_256948_, StructureTemplatePool.EMPTY));

    static final ResourceLocation EMPTY_ID = ResourceLocation.withDefaultNamespace("empty");
    /** The pool named minecraft:empty: no elements, no fallback. */
    static final StructureTemplatePool EMPTY = new StructureTemplatePool(null, List.of());

    /** {"fallback": pool id, "elements": [{"weight": n, "element": {...}}]}. */
    private static Codec<StructureTemplatePool> directCodec() {
        Codec<Pair<StructurePoolElement, Integer>> entry = RecordCodecBuilder.create(instance -> instance.group(
                StructurePoolElement.f_210468_.fieldOf("element").forGetter(Pair::getFirst),
                Codec.intRange(1, 150).fieldOf("weight").forGetter(Pair::getSecond))
                .apply(instance, Pair::of));
        return RecordCodecBuilder.create(instance -> instance.group(
                reference(Registries.f_256948_, EMPTY).fieldOf("fallback").forGetter(StructureTemplatePool::m_254935_),
                entry.listOf().fieldOf("elements").forGetter(pool -> pool.f_210559_))
                .apply(instance, StructureTemplatePool::new));
    }

    /**
     * A registry entry by id, looked up through the registries of the ops; the empty pool may be
     * named without being registered.
     */
    static <E> Codec<Holder<E>> reference(ResourceKey<? extends Registry<E>> registryKey, E emptyValue) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
                // Only an id string decodes here. Minecraft's reference codecs also take the
                // element written inline.
                return ops.getStringValue(input).flatMap(id -> {
                    ResourceLocation location = ResourceLocation.m_135820_(id);
                    if (location == null) {
                        return DataResult.error(() -> "Not a valid id: " + id);
                    }
                    Optional<Holder.Reference<E>> found = ops instanceof RegistryOps<T> registryOps
                            ? registryOps.<E>getter(registryKey).flatMap(getter -> getter.get(ResourceKey.create(registryKey, location)))
                            : Optional.empty();
                    if (found.isPresent()) {
                        return DataResult.success(Pair.of(found.get(), input));
                    }
                    // minecraft:empty resolves here even when it is not registered. In Minecraft
                    // the empty pool and the empty processor list are registered entries.
                    if (emptyValue != null && location.equals(EMPTY_ID)) {
                        return DataResult.success(Pair.of(Holder.direct(emptyValue), input));
                    }
                    return DataResult.error(() -> "Missing element " + location + " in " + registryKey);
                });
            }

            @Override
            public <T> DataResult<T> encode(Holder<E> holder, DynamicOps<T> ops, T prefix) {
                if (holder.unwrapKey().isPresent()) {
                    return ops.mergeToPrimitive(prefix, ops.createString(holder.unwrapKey().get().location().toString()));
                }
                // A direct holder that is not the empty value fails to encode in this stub, where
                // Minecraft writes the element inline.
                if (emptyValue != null && holder.value() == emptyValue) {
                    return ops.mergeToPrimitive(prefix, ops.createString(EMPTY_ID.toString()));
                }
                return DataResult.error(() -> "A direct " + registryKey + " entry has no id");
            }
        };
    }

    /** size: the number of entries counted with their weights. */
    public int m_210590_() {
        return f_210560_.size();
    }

    /** getFallback. */
    public Holder<StructureTemplatePool> m_254935_() {
        return fallback;
    }

    /** getRandomTemplate. */
    public StructurePoolElement m_227363_(RandomSource random) {
        return f_210560_.get(random.m_188503_(f_210560_.size()));
    }

    /** getShuffledTemplates. */
    public List<StructurePoolElement> m_227362_(RandomSource random) {
        List<StructurePoolElement> shuffled = new ArrayList<>(f_210560_);
        for (int i = shuffled.size() - 1; i > 0; --i) {
            Collections.swap(shuffled, i, random.m_188503_(i + 1));
        }
        return shuffled;
    }

    public List<Pair<StructurePoolElement, Integer>> rawTemplates() {
        return f_210559_;
    }
}
