// Stand-in for com.mojang.datafixers.DataFixer (outside code that cannot be had here): updates stored data from one data version to another.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

/**
 * Here update takes the type as a String, not DataFixerUpper's DSL.TypeReference, and there is no
 * getSchema.
 */
public interface DataFixer {
    /** Brings data of the named type from {@code version} to {@code newVersion}. */
    <T> Dynamic<T> update(String type, Dynamic<T> input, int version, int newVersion);
}
