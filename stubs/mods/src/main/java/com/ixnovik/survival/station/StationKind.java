// Stand-in for com.ixnovik.survival.station.StationKind (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.station;

import java.util.Locale;

/** Kinds of crafting stations. */
public enum StationKind {
    WORKBENCH, FORGE, CHEMISTRY, COOKING, SEWING;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
