// Stand-in for net.minecraft.world.flag.FeatureFlagSet (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.flag;

/** A set of feature flags (a bit mask). */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);

    private final long mask;

    private FeatureFlagSet(long mask) {
        this.mask = mask;
    }

    public static FeatureFlagSet of() { return EMPTY; }
    public static FeatureFlagSet m_246902_() { return of(); }
    public static FeatureFlagSet of(FeatureFlag flag, FeatureFlag... more) {
        long m = 1L << flag.bit;
        for (FeatureFlag f : more) m |= 1L << f.bit;
        return new FeatureFlagSet(m);
    }
    public static FeatureFlagSet m_247091_(FeatureFlag flag) { return of(flag); }

    public boolean isEmpty() { return mask == 0L; }
    public boolean contains(FeatureFlag flag) { return (mask & 1L << flag.bit) != 0L; }
    public boolean m_245372_(FeatureFlag flag) { return contains(flag); }
    /**
     * Only the masks are compared in this stub, unlike Minecraft, whose sets also carry the flag
     * universe they belong to and are not subsets across different universes.
     */
    public boolean isSubsetOf(FeatureFlagSet other) { return (mask & ~other.mask) == 0L; }
    public boolean m_247715_(FeatureFlagSet other) { return isSubsetOf(other); }
    public FeatureFlagSet join(FeatureFlagSet other) { return new FeatureFlagSet(mask | other.mask); }
    public FeatureFlagSet m_247355_(FeatureFlagSet other) { return join(other); }
    public FeatureFlagSet subtract(FeatureFlagSet other) { return new FeatureFlagSet(mask & ~other.mask); }

    @Override public boolean equals(Object o) { return o instanceof FeatureFlagSet s && s.mask == mask; }
    @Override public int hashCode() { return Long.hashCode(mask); }
    @Override public String toString() { return "FeatureFlagSet[" + Long.toBinaryString(mask) + "]"; }
}
