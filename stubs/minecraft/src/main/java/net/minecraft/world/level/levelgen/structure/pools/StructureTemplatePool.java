// Stand-in for net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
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

    // TODO: decode fallback and processor references through the registries once the registry
    // stand-in offers lookups.
    private static Codec<StructureTemplatePool> directCodec() {
        throw new IllegalStateException("no registry lookups for template pools yet");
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
