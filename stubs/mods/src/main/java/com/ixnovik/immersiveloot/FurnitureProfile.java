// Stand-in for com.ixnovik.immersiveloot.FurnitureProfile (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.util.List;
import java.util.Objects;

/** How a furniture block holds loot: its compartments, each with a loot profile and slot count. */
public record FurnitureProfile(String id, List<Compartment> compartments) {
    public record Compartment(String name, String lootProfile, int slots) {
        public Compartment {
            Objects.requireNonNull(name, "name");
            if (slots < 1) throw new IllegalArgumentException("A compartment needs a slot");
        }
    }

    public FurnitureProfile {
        Objects.requireNonNull(id, "id");
        compartments = List.copyOf(compartments);
    }
}
