/*
 * Holds four separate ArtKlasse caches keyed by entity type and class, their one-time messages,
 * and a map of texts per identifier.
 */
package de.calsator.leistung.server;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Je Art und Klasse gemerkte Zombie-Daten sowie gemerkte Texte je Kennung.
 */
public final class ZombieTyp {
    public static final ArtKlasse ADAPTER = new ArtKlasse();
    public static final ArtKlasse DRAUSSEN = new ArtKlasse();
    public static final ArtKlasse BEVOELKERUNG = new ArtKlasse();
    public static final ArtKlasse BLUTMOND = new ArtKlasse();

    public static final Meldung ADAPTER_AKTIV =
            new Meldung("Zombie-Animationsadapter je Art/Klasse gemerkt");
    public static final Meldung PROFIL_AKTIV =
            new Meldung("Zombie-Profil: Art/Klasse-Prüfung gemerkt");
    public static final Meldung TEXT_AKTIV =
            new Meldung("Zombie-Profil: Art-/Dimensionstexte gemerkt");

    private static final ConcurrentHashMap<Identifier, String> TEXTE = new ConcurrentHashMap<>();

    private ZombieTyp() {
    }

    /**
     * null heißt: nicht gemerkt
     */
    public static String text(final Identifier id) {
        return TEXTE.get(id);
    }

    public static void merkeText(final Identifier id, final String wert) {
        // Stops storing at 4096 identifiers, and text then keeps returning null for new ones;
        // putIfAbsent keeps the first text given for an identifier, and a null text throws because
        // ConcurrentHashMap takes no null values.
        if (TEXTE.size() < 4096) {
            TEXTE.putIfAbsent(id, wert);
        }
    }
}
