/*
 * Interpolates a piece's road level between its two end samples, using their half-block heights.
 */
package com.ixnovik.roadnetwork.corridor;

/**
 * Road level along a piece. A piece carries whole-block heights only; the level is taken from the
 * half-block heights of its two samples instead, so gentle grades step by half slabs.
 */
final class B7RoadFix {
    private B7RoadFix() {
    }

    /**
     * Level in blocks at parameter {@code t} (clamped to 0..1), rounded to the nearest half block.
     * Example: samples at half heights 130 and 133 give 65.0 at t 0, 65.5 at t 0.5, 66.5 at t 1.
     */
    static double level(CorridorPieceIndex.IndexedPiece piece, double t) {
        CorridorNetwork.Sample a = piece.from();
        CorridorNetwork.Sample b = piece.to();
        // A NaN parameter counts as 0, so it still yields the start level.
        double clamped = Double.isNaN(t) ? 0.0 : Math.max(0.0, Math.min(1.0, t));
        double half = a.halfY() + (b.halfY() - a.halfY()) * clamped;
        // Adding 0.5 and flooring rounds the half height to the nearest integer, with ties going
        // up, before halving to blocks.
        return Math.floor(half + 0.5) / 2.0;
    }
}
