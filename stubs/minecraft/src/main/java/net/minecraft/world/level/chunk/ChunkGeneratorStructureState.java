// Stand-in for net.minecraft.world.level.chunk.ChunkGeneratorStructureState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * The structure sets a level can generate (those with a structure whose biomes the biome source
 * can give), with the seed and random state they are placed with.
 */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;
    private final Map<ConcentricRingsStructurePlacement, List<ChunkPos>> ringPositions = new ConcurrentHashMap<>();

    private ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
            List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    /** createForNormal. */
    public static ChunkGeneratorStructureState m_255297_(RandomState randomState, long seed, BiomeSource biomeSource,
            HolderLookup<StructureSet> structureSets) {
        Set<Holder<Biome>> biomes = biomeSource.m_207840_();
        List<Holder<StructureSet>> possible = structureSets.m_214062_()
                .filter(set -> set.m_203334_().f_210003_().stream().anyMatch(entry -> {
                    for (Holder<Biome> biome : entry.f_210026_().m_203334_().m_226559_()) {
                        if (biomes.contains(biome)) {
                            return true;
                        }
                    }
                    return false;
                }))
                .collect(Collectors.toList());
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, possible);
    }

    /** getLevelSeed. */
    public long m_254887_() {
        return levelSeed;
    }

    /** randomState. */
    public RandomState m_255046_() {
        return randomState;
    }

    public BiomeSource biomeSource() {
        return biomeSource;
    }

    /** possibleStructureSets. */
    public List<Holder<StructureSet>> m_255252_() {
        return possibleStructureSets;
    }

    /** getPlacementsForStructure: the placements of the possible sets that hold the structure. */
    public List<StructurePlacement> m_255260_(Holder<net.minecraft.world.level.levelgen.structure.Structure> structure) {
        List<StructurePlacement> placements = new ArrayList<>();
        for (Holder<StructureSet> set : possibleStructureSets) {
            for (StructureSet.StructureSelectionEntry entry : set.m_203334_().f_210003_()) {
                if (entry.f_210026_().m_203334_() == structure.m_203334_()) {
                    placements.add(set.m_203334_().f_210004_());
                    break;
                }
            }
        }
        return placements;
    }

    /**
     * getRingPositionsFor: count chunk positions on rings around the origin, spread per ring,
     * rings distance chunks apart, each angle jittered by the level seed.
     */
    public List<ChunkPos> m_255182_(ConcentricRingsStructurePlacement placement) {
        return ringPositions.computeIfAbsent(placement, this::computeRings);
    }

    /**
     * Positions here come only from angle and radius, with the same number of positions on every
     * ring; the game's version also widens the spread on each outer ring and moves each position
     * toward a nearby biome from the placement's preferred biomes, so these can differ from the
     * game's.
     */
    private List<ChunkPos> computeRings(ConcentricRingsStructurePlacement placement) {
        int count = placement.m_204963_();
        int spread = Math.max(1, placement.m_204962_());
        int distance = placement.m_204958_();
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.m_190058_(levelSeed, 0, 0, placement.m_227075_());
        List<ChunkPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            int ring = i / spread;
            double angle = (i % spread) * (Math.PI * 2.0 / spread) + random.m_188500_() * Math.PI / spread;
            double radius = distance * (2 * ring + 1) + random.m_188500_() * distance;
            positions.add(new ChunkPos((int) Math.round(Math.cos(angle) * radius),
                    (int) Math.round(Math.sin(angle) * radius)));
        }
        return positions;
    }

    /** hasStructureChunkInRange: a chunk of the set lies within range chunks. */
    public boolean m_223141_(Holder<StructureSet> set, int chunkX, int chunkZ, int range) {
        StructurePlacement placement = set.m_203334_().f_210004_();
        for (int x = chunkX - range; x <= chunkX + range; ++x) {
            for (int z = chunkZ - range; z <= chunkZ + range; ++z) {
                if (placement.m_255071_(this, x, z)) {
                    return true;
                }
            }
        }
        return false;
    }
}
