package de.quavero.settlements.runtime.api;

/** Named world anchor; a missing ID becomes empty and a missing facing becomes NORTH. */
public record WorldAnchor(String anchorId, WorldPoint position, String facing) {

    public WorldAnchor {
        // anchorId and facing are never null afterwards. facing is not checked against any set of
        // directions.
        anchorId = anchorId == null ? "" : anchorId;
        facing = facing == null ? "NORTH" : facing;
    }
}
