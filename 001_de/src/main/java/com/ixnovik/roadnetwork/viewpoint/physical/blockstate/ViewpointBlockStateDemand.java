/*
 * Builds an unmodifiable, palette-ordered list of probe requirements and a cached root over the
 * palette and those requirements. The constructor rejects duplicate requirements. It reorders the
 * rest by the palette's key order, keeping input order within a key, and rejects any requirement
 * whose key is not in the palette.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * What a viewpoint asks of its palette: the distinct material forms it needs, each tied to a key
 * of the palette. Forms are kept in palette key order, and within a key in the order given.
 */
public final class ViewpointBlockStateDemand {
    private final ViewpointBlockStatePalette palette;
    private final List<ViewpointBlockStateProbeRequirement> requirements;
    private final String rootSha256;

    public ViewpointBlockStateDemand(ViewpointBlockStatePalette palette,
            List<ViewpointBlockStateProbeRequirement> requirements) {
        this.palette = Objects.requireNonNull(palette, "palette");
        List<ViewpointBlockStateProbeRequirement> supplied = List.copyOf(requirements);
        // Uses record equality, so the same key with the same material form counts as a duplicate.
        if (new HashSet<>(supplied).size() != supplied.size()) {
            throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_MATERIAL_FORM");
        }
        // Example: palette keys [deck, stair] and input [stair:a, deck:b, stair:c] give [deck:b,
        // stair:a, stair:c].
        List<ViewpointBlockStateProbeRequirement> ordered = new ArrayList<>(supplied.size());
        for (ViewpointBlockStatePalette.Key key : palette.keys()) {
            supplied.stream().filter(requirement -> requirement.paletteKey().equals(key)).forEach(ordered::add);
        }
        // The loop never copies a requirement whose key the palette lacks, so a shorter list means
        // at least one such key.
        if (ordered.size() != supplied.size()) {
            throw new IllegalArgumentException("VIEWPOINT_FORM_OUTSIDE_PALETTE");
        }
        this.requirements = List.copyOf(ordered);
        // Hashing the palette root first ties this root to that exact palette, not only to the
        // requirements.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:viewpoint-block-state-demand:v1")
                .put(palette.rootSha256()).put(this.requirements.size());
        this.requirements.forEach(requirement -> root.put(requirement.rootSha256()));
        this.rootSha256 = root.finish();
    }

    public ViewpointBlockStatePalette palette() {
        return palette;
    }

    public List<ViewpointBlockStateProbeRequirement> requirements() {
        return requirements;
    }

    /** The forms of one key, in demand order. */
    public List<ViewpointBlockStateProbeRequirement> requirements(ViewpointBlockStatePalette.Key key) {
        // Linear scan over the ordered list; a key with no forms yields an empty list.
        return requirements.stream().filter(requirement -> requirement.paletteKey().equals(key)).toList();
    }

    public int formCount() {
        return requirements.size();
    }

    public String rootSha256() {
        return rootSha256;
    }
}
