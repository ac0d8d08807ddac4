/*
 * Immutable lookup of connection templates by identity. The constructor sorts the templates by
 * structure id and then by identity root, and rejects a second template with an equal identity.
 * Lookups go through a map keyed by the identity record's equality, and the sorted list gives a
 * stable order that the snapshot root depends on.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Templates by identity; an identity is registered once. */
public final class ReusableStructureTemplateRegistry {
    private final List<ReusableStructureConnectionTemplate> templates;
    private final Map<ReusableStructureTemplateIdentity, ReusableStructureConnectionTemplate> byIdentity;

    public ReusableStructureTemplateRegistry(List<ReusableStructureConnectionTemplate> templates) {
        List<ReusableStructureConnectionTemplate> ordered = new ArrayList<>(templates);
        // The order depends only on the templates' contents, not on the caller's list order, so
        // two registries built from the same set list their templates identically.
        ordered.sort(Comparator.comparing((ReusableStructureConnectionTemplate t) -> t.identity().structureId())
                .thenComparing(t -> t.identity().rootSha256()));
        Map<ReusableStructureTemplateIdentity, ReusableStructureConnectionTemplate> map = new HashMap<>();
        for (ReusableStructureConnectionTemplate template : ordered) {
            // Identities are compared with record equality. Any duplicate throws, naming its
            // structure id, and no registry is built.
            if (map.putIfAbsent(template.identity(), template) != null) {
                throw new IllegalArgumentException("DUPLICATE_REUSABLE_TEMPLATE " + template.identity().structureId());
            }
        }
        this.templates = List.copyOf(ordered);
        this.byIdentity = Collections.unmodifiableMap(map);
    }

    public List<ReusableStructureConnectionTemplate> templates() {
        return templates;
    }

    public Optional<ReusableStructureConnectionTemplate> lookup(ReusableStructureTemplateIdentity identity) {
        // An unknown identity gives an empty Optional, never null.
        return Optional.ofNullable(byIdentity.get(identity));
    }
}
