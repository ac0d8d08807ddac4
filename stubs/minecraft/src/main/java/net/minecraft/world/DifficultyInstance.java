// Stand-in for net.minecraft.world.DifficultyInstance (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world;

/** The difficulty at a place: the base difficulty and the effective value. */
public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        // Inhabited time and moon brightness are ignored here; Minecraft adds both to the value.
        this.effectiveDifficulty = base == Difficulty.PEACEFUL ? 0.0F : 0.75F + (base.m_19028_() - 1) * 0.75F
                + Math.min(1.0F, levelTime / 1_440_000.0F) * 0.25F;
    }

    /** getDifficulty */
    public Difficulty m_19048_() {
        return base;
    }

    /** getEffectiveDifficulty */
    public float m_19056_() {
        return effectiveDifficulty;
    }
}
