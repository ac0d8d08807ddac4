/*
 * Read-only lookup of profiles keyed by structure id, built once from a list and sorted by the
 * id's string order through a TreeMap. A second profile for the same id stops construction with an
 * exception naming that id, so each id maps to exactly one profile.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** Profiles by structure id; one profile per structure. */
public final class StructureProfileRegistry {
    private final Map<ResourceId, StructureConnectionProfile> byStructure;

    public StructureProfileRegistry(List<StructureConnectionProfile> profiles) {
        Map<ResourceId, StructureConnectionProfile> map = new TreeMap<>();
        for (StructureConnectionProfile profile : profiles) {
            if (map.putIfAbsent(profile.structureId(), profile) != null) {
                throw new IllegalArgumentException("DUPLICATE_STRUCTURE_PROFILE " + profile.structureId());
            }
        }
        this.byStructure = Collections.unmodifiableMap(map);
    }

    public Optional<StructureConnectionProfile> lookup(ResourceId structureId) {
        return Optional.ofNullable(byStructure.get(structureId));
    }

    /** Profiles ordered by structure id. */
    public List<StructureConnectionProfile> profiles() {
        // Returns a fresh list in id order, so callers cannot change the registry through it.
        return List.copyOf(byStructure.values());
    }
}
