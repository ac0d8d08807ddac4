/*
 * Maps a world seed, catalog root and city to one licensed catalog entry.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.natural.model.NaturalCity;

/** Chooses the licensed native building that stands at a city's anchor. */
@FunctionalInterface
public interface NativeAssetSelector {
    NativeAssetCatalog.Entry select(long worldSeed, String catalogRootSha256, NaturalCity city);
}
