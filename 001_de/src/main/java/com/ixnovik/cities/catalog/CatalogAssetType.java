/*
 * Names the four asset kinds an index entry can carry, splits them into NBT template kinds and
 * JSON document kinds, and maps each kind to the name its document declares.
 */
package com.ixnovik.cities.catalog;

/** The four kinds of asset a catalog index lists. */
public enum CatalogAssetType {
    /**
     * Declaration order matters: the root digest sorts entries by ordinal, so reordering or
     * inserting constants changes every catalog root.
     */
    BUILDING,
    BUILDING_TEMPLATE,
    ROAD_SCENE,
    ROAD_TEMPLATE;

    /** JSON assets carry a definition document; templates carry gzip NBT. */
    public boolean isTemplate() {
        return this == BUILDING_TEMPLATE || this == ROAD_TEMPLATE;
    }

    /**
     * The value an asset document names in its "asset_type" field: the asset type the building and
     * road definition decoder (DtcJson.decodeAssetDefinition) reads the same document under.
     */
    public String documentName() {
        return switch (this) {
            case BUILDING -> "BUILDING";
            // A ROAD_SCENE entry must hold a document whose asset_type is "ROAD", not
            // "ROAD_SCENE".
            case ROAD_SCENE -> "ROAD";
            case BUILDING_TEMPLATE, ROAD_TEMPLATE -> name();
        };
    }
}
