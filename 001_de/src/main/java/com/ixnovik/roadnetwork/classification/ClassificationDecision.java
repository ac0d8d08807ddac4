/*
 * Pairs a chosen road class with its reason. Both are required, so a decision is never half
 * filled.
 */
package com.ixnovik.roadnetwork.classification;

import com.ixnovik.roadnetwork.model.RoadClass;

import java.util.Objects;

/** A road class with the reason it was chosen. */
public record ClassificationDecision(RoadClass roadClass, ClassificationReason reason) {
    public ClassificationDecision {
        Objects.requireNonNull(roadClass, "roadClass");
        Objects.requireNonNull(reason, "reason");
    }
}
