package com.ixnovik.cities.catalog;

import java.util.Locale;

/** The four kinds of asset a catalog index lists. */
public enum CatalogAssetType {
    BUILDING,
    BUILDING_TEMPLATE,
    ROAD_SCENE,
    ROAD_TEMPLATE;

    /** JSON assets carry a definition document; templates carry gzip NBT. */
    public boolean isTemplate() {
        return this == BUILDING_TEMPLATE || this == ROAD_TEMPLATE;
    }

    /** The value an asset document names in its "asset_type" field. */
    public String documentName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
