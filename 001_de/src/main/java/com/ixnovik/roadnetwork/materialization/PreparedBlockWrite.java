package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;

/** One block a chunk slice writes: the world position, the palette slot and the phase it runs in. */
public record PreparedBlockWrite(int x, int y, int z, MaterialSlot materialSlot, WritePhase phase) {

    public PreparedBlockWrite {
        Objects.requireNonNull(materialSlot, "materialSlot");
        Objects.requireNonNull(phase, "phase");
    }

    public MaterialRole materialRole() {
        return materialSlot.role();
    }

    public MaterialVariant materialVariant() {
        return materialSlot.variant();
    }
}
