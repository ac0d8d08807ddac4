/*
 * Lets a noise chunk hand out its own Streifen of surface heights; callers must handle null.
 */
package de.calsator.leistung;

/**
 * Ein Rauschchunk, der den Streifen seiner Oberflaechenhoehen traegt (null, solange keiner
 * zugeordnet ist, etwa bei Mischung).
 */
public interface FlaecheTraeger {

    Streifen b7leistung$flaeche();
}
