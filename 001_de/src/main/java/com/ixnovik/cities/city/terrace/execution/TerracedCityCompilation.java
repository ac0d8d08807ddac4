/*
 * Bundles one city's execution plan, native payload plan and part-call directory with the world
 * pin, and refuses the bundle unless the parts agree. Agreement is checked through their canonical
 * roots: the plan's world root must equal the pin's root, and the directory's payload root must
 * equal the payload plan's root. Each plan chunk must also have native calls exactly when it
 * carries a native tile action.
 */
package com.ixnovik.cities.city.terrace.execution;

import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;

import java.util.Objects;

/**
 * One compiled terraced city: the world pin it was compiled against, its V5 execution plan, its
 * native payload plan and the part-call directory derived from that payload. The parts must name
 * each other: the plan names the pin's root, the directory names the payload's root.
 */
public record TerracedCityCompilation(
        TerracedWorldPinIdentity worldPinIdentity,
        TerracedCityExecutionPlanV5 plan,
        TerracedNativePayloadPlan payloads,
        TerracedNativePartCallPlanV2 calls) {
    public TerracedCityCompilation {
        Objects.requireNonNull(worldPinIdentity, "compiler world pin");
        Objects.requireNonNull(plan, "V5 execution plan");
        Objects.requireNonNull(payloads, "native payload plan");
        Objects.requireNonNull(calls, "native part-call directory");
        // A plan compiled for another world has a different world root string, so it fails even
        // when its chunks are identical.
        if (!plan.identity().worldIdentityRootSha256().equals(worldPinIdentity.canonicalRootSha256())) {
            throw new IllegalArgumentException("V5 plan was compiled against another world pin");
        }
        if (!calls.payloadPlanRootSha256().equals(payloads.rootSha256())) {
            throw new IllegalArgumentException("Native part-call directory belongs to another payload plan");
        }
        // Example: chunk (3, -2) with one tile action but no directory entry at (3, -2) fails, and
        // so does a recipe-only chunk that has directory calls. The loop only walks the plan's
        // chunks.
        for (TerracedCityExecutionPlanV5.ChunkExecution chunk : plan.chunks()) {
            boolean nativeTile = !chunk.nativeTileActions().isEmpty();
            if (nativeTile != calls.chunk(chunk.position().x(), chunk.position().z()).isPresent()) {
                throw new IllegalArgumentException("V5 chunk " + chunk.position() + " and its native calls disagree");
            }
        }
    }

    public String cityId() {
        return plan.identity().cityId();
    }
}
