package de.calsator.stadtbild;

/**
 * Marke an einer Chunk-Implementierung.
 */
public interface Marke {

    /**
     * @return Kellerdachhöhen (Ocean Floor) der Spalten des Chunks ({@code z<<4|x})
     *         oder {@code null}
     */
    int[] b7stadtbild$boden();

    /**
     * Setzt das Spaltenfeld oder gibt es frei.
     *
     * @param feld das Feld oder {@code null}
     */
    void b7stadtbild$setzeBoden(int[] feld);

    /**
     * @return die am Chunk gemerkte Vormaske oder {@code null}
     */
    Object b7stadtbild$vorMaske();

    /**
     * Setzt die Vormaske oder gibt sie frei.
     *
     * @param maske die Maske oder {@code null}
     */
    void b7stadtbild$setzeVorMaske(Object maske);
}
