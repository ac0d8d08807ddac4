package de.calsator.stadtbild;

import de.calsator.stadtbild.plan.StadtTyp;

/**
 * Stadttyp an der Chunk-Implementierung.
 */
public interface TypTraeger {

    /**
     * @return Stadttyp des Chunks
     */
    StadtTyp b7stadtbild$typ();

    /**
     * Merkt den Stadttyp am Chunk.
     *
     * @param typ der Stadttyp
     */
    void b7stadtbild$setzeTyp(StadtTyp typ);
}
