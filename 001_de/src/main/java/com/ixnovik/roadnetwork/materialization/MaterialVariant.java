/*
 * Shapes a write can take; a BOTTOM_SLAB tops out half a block below FULL_BLOCK.
 */
package com.ixnovik.roadnetwork.materialization;

/** The shape a material is written in. */
public enum MaterialVariant {
    FULL_BLOCK,
    BOTTOM_SLAB
}
