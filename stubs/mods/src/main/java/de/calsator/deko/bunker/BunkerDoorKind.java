// Stand-in for de.calsator.deko.bunker.BunkerDoorKind (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.bunker;

/** Kinds of bunker doors; garage doors roll up instead of swinging. */
public enum BunkerDoorKind {
    HATCH(false), DOOR(false), BLAST_DOOR(false), GARAGE(true);

    private final boolean garage;

    BunkerDoorKind(boolean garage) {
        this.garage = garage;
    }

    public boolean garage() {
        return garage;
    }
}
