// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParamSet (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.LinkedHashSet;
import java.util.Set;

/** Which parameters a kind of loot roll must and may have. */
public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;
    private final Set<LootContextParam<?>> all;

    LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
        // Set.copyOf leaves the iteration order unspecified, so getRequired and getAllowed may
        // list parameters in any order, unlike the game's sets, which keep the order in which the
        // builder received them.
        this.required = Set.copyOf(required);
        Set<LootContextParam<?>> a = new LinkedHashSet<>(required);
        a.addAll(optional);
        this.all = Set.copyOf(a);
    }

    public Set<LootContextParam<?>> getRequired() { return required; }
    public Set<LootContextParam<?>> m_81394_() { return required; }
    public Set<LootContextParam<?>> getAllowed() { return all; }
    public Set<LootContextParam<?>> m_81399_() { return all; }
    public boolean isAllowed(LootContextParam<?> p) { return all.contains(p); }

    /** Builds a parameter set. */
    public static class Builder {
        private final Set<LootContextParam<?>> required = new LinkedHashSet<>();
        private final Set<LootContextParam<?>> optional = new LinkedHashSet<>();

        public Builder required(LootContextParam<?> p) {
            if (optional.contains(p)) throw new IllegalArgumentException("Parameter " + p.getName() + " is already optional");
            required.add(p);
            return this;
        }
        public Builder m_81406_(LootContextParam<?> p) { return required(p); }
        public Builder optional(LootContextParam<?> p) {
            if (required.contains(p)) throw new IllegalArgumentException("Parameter " + p.getName() + " is already required");
            optional.add(p);
            return this;
        }
        public Builder m_81408_(LootContextParam<?> p) { return optional(p); }
        public LootContextParamSet build() { return new LootContextParamSet(required, optional); }
        public LootContextParamSet m_81405_() { return build(); }
    }
}
