/*
 * Models one ledger entry tying a source to an outcome, with factories that fill in the optional
 * parts each outcome needs and a total order for sorting records.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.model.RoadClass;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/**
 * One ledger line: a source (city, gateway or section), its outcome, the road class and node it
 * connects through, and a reason code for anything not plainly connected. Ordered by source id,
 * then outcome, then node id.
 */
public record ConnectionRecord(String sourceId, ConnectionOutcome outcome, Optional<RoadClass> roadClass,
                               Optional<String> nodeId, Optional<String> reasonCode)
        implements Comparable<ConnectionRecord> {
    public static final String CONSTRUCTION_REASON = "CONSTRUCTION_SECTION";
    public static final String INTERRUPTION_REASON = "BRIDGE_RUIN_INTERRUPTION";
    /**
     * Outcome compares by enum declaration order. An absent node, reason or class compares as "",
     * which sorts before any present value.
     */
    private static final Comparator<ConnectionRecord> ORDER = Comparator.comparing(ConnectionRecord::sourceId)
            .thenComparing(ConnectionRecord::outcome)
            .thenComparing(record -> record.nodeId().orElse(""))
            .thenComparing(record -> record.reasonCode().orElse(""))
            .thenComparing(record -> record.roadClass().map(Enum::name).orElse(""));

    public ConnectionRecord {
        Objects.requireNonNull(sourceId, "sourceId");
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(roadClass, "roadClass");
        Objects.requireNonNull(nodeId, "nodeId");
        Objects.requireNonNull(reasonCode, "reasonCode");
        // Besides a non-blank source, two rules tie the optionals to the outcome: a node id is
        // absent exactly for SKIPPED, and a reason code is absent exactly for CONNECTED. So a
        // SKIPPED record with a node, or a CONNECTED one with a reason, is rejected; the road
        // class is not checked.
        if (sourceId.isBlank() || (outcome == ConnectionOutcome.SKIPPED) != nodeId.isEmpty()
                || (outcome == ConnectionOutcome.CONNECTED) == reasonCode.isPresent()) {
            throw new IllegalArgumentException("INVALID_CONNECTION_RECORD");
        }
    }

    public static ConnectionRecord connected(String sourceId, RoadClass roadClass, String nodeId) {
        // Optional.of throws on a null class or node, so a connected record always names both.
        return new ConnectionRecord(sourceId, ConnectionOutcome.CONNECTED, Optional.of(roadClass),
                Optional.of(nodeId), Optional.empty());
    }

    public static ConnectionRecord skipped(String sourceId, String reasonCode) {
        // A skipped record carries neither class nor node, only the reason.
        return new ConnectionRecord(sourceId, ConnectionOutcome.SKIPPED, Optional.empty(), Optional.empty(),
                Optional.of(reasonCode));
    }

    public static ConnectionRecord constructionSection(String sourceId, String nodeId) {
        // Construction and interruption records always carry the MAIN class, a node and their
        // fixed reason code.
        return new ConnectionRecord(sourceId, ConnectionOutcome.UNDER_CONSTRUCTION, Optional.of(RoadClass.MAIN),
                Optional.of(nodeId), Optional.of(CONSTRUCTION_REASON));
    }

    public static ConnectionRecord interrupted(String sourceId, String nodeId) {
        return new ConnectionRecord(sourceId, ConnectionOutcome.INTERRUPTED, Optional.of(RoadClass.MAIN),
                Optional.of(nodeId), Optional.of(INTERRUPTION_REASON));
    }

    @Override
    public int compareTo(ConnectionRecord other) {
        return ORDER.compare(this, other);
    }
}
