/*
 * Three write phases, declared in the order their comment gives them.
 */
package com.ixnovik.roadnetwork.materialization;

/** When a prepared block write runs within a chunk: support first, then the surface, then excavation. */
public enum WritePhase {
    SUPPORT,
    SURFACE,
    EXCAVATE
}
