package de.quavero.settlements.runtime.api;

/** Rally anchor position, facings and activation settings. */
public record WorldRallyAnchor(String anchorId, WorldPoint position,
        String blockFacing, String signFacing, double activationRadius, boolean primary,
        String entranceId) {}
