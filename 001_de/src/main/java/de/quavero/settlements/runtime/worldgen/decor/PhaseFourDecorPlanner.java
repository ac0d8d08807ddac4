/*
 * Picks up to two deterministic decor spots per chunk from the world seed and chunk coordinates.
 * localPosition places a slot inside the chunk, away from its edges. candidate adds a weighted
 * palette entry and a facing to that spot. Both draw their values from PhaseThreeNoise.bounded,
 * each with its own salt, so the same inputs always give the same Candidate.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeNoise;

/** Seeded deterministic decor slots and sample-time local positions. */
public final class PhaseFourDecorPlanner {
    static final long SLOT_SALT = 5784945547256546371L;
    private PhaseFourDecorPlanner() {}

    public record Candidate(int slot, int localX, int localZ, int entryIndex, int facingIndex) {
        public Candidate {
            // Uses the same 2..13 bounds as LocalPosition; facing must be one of four values,
            // 0..3.
            if (localX < 2 || localX > 13 || localZ < 2 || localZ > 13 || entryIndex < 0
                    || facingIndex < 0 || facingIndex > 3) throw new IllegalArgumentException("invalid decor candidate");
        }
    }

    public static LocalPosition localPosition(long seed, int chunkX, int chunkZ, int slot) {
        // Slots are capped at two here, whatever a palette's attemptsPerChunk allows.
        if (slot < 0 || slot >= 2)
            throw new IllegalArgumentException("decor slot is outside the frozen work budget");
        // The X and Z draws use different per-slot salts (31 and 47) and swapped chunk arguments,
        // so the two axes do not repeat each other.
        int localX = 2 + PhaseThreeNoise.bounded(seed, SLOT_SALT + slot * 31L,
                chunkX, chunkZ, 12);
        int localZ = 2 + PhaseThreeNoise.bounded(seed, SLOT_SALT + slot * 47L,
                chunkZ, chunkX, 12);
        return new LocalPosition(localX, localZ);
    }

    public record LocalPosition(int localX, int localZ) {
        public LocalPosition {
            // Rejects any position that 2 plus a bounded result outside 0..11 would produce.
            if (localX < 2 || localX > 13 || localZ < 2 || localZ > 13)
                throw new IllegalArgumentException("invalid decor local position");
        }
    }

    public static Candidate candidate(long seed, int chunkX, int chunkZ, int slot, PhaseFourDecorDocument.Palette palette) {
        // The slot must pass both this palette limit and the two-slot limit in localPosition.
        if (slot < 0 || slot >= palette.attemptsPerChunk()) throw new IllegalArgumentException("decor slot is outside palette attempts");
        LocalPosition position = localPosition(seed, chunkX, chunkZ, slot);
        int localX = position.localX();
        int localZ = position.localZ();
        int totalWeight = 0; for (PhaseFourDecorDocument.Entry entry : palette.entries()) totalWeight += entry.weight();
        // Multiplication binds before ^, so the salt is the constant XOR slot*2654435769.
        int roll = PhaseThreeNoise.bounded(seed, 0x5048415345344443L ^ slot * 2654435769L,
                chunkX, chunkZ, totalWeight);
        int cumulative = 0; int entry = palette.entries().size() - 1;
        // Weighted pick: with weights 3,1 the total is 4, so rolls 0..2 choose entry 0 and roll 3
        // chooses entry 1; the last entry is used if no break happens.
        for (int i = 0; i < palette.entries().size(); i++) { cumulative += palette.entries().get(i).weight(); if (roll < cumulative) { entry = i; break; } }
        // Facing is keyed to absolute block coordinates, e.g. chunkX -1 with localX 5 gives -11;
        // the exact arithmetic throws ArithmeticException on int overflow.
        int facing = PhaseThreeNoise.bounded(seed, 0x50480712067d0a04L ^ slot,
                Math.addExact(Math.multiplyExact(chunkX, 16), localX), Math.addExact(Math.multiplyExact(chunkZ, 16), localZ), 4);
        return new Candidate(slot, localX, localZ, entry, facing);
    }
}
