/*
 * Sorts catalogue buildings into usage classes and weights their choice. info builds a record from
 * a building id, category and size; klasse tries keyword patterns on the short id, then on the
 * category, and falls back on the size. gewicht starts from a base weight for the zoning row and
 * usage column, and multiplies it by factors for a main or ring road, the previous building's
 * class and the city's character. The enum order ties the classes to the columns of the weight
 * table.
 */
package de.calsator.stadtbild.plan;

import com.ixnovik.cities.city.v6.V6Character;

import de.calsator.stadtbild.Welt;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Gebäudenutzung: ordnet jedem Katalog-Gebäude nach Id, Kategorie und Größe eine Klasse zu
 * (Wohnen dicht/Haus/Land, Hof, Laden, Dienst, Gewerbe, Industrie, Lager, Klinik, Sonder,
 * Zentrum) und gewichtet die Wahl eines Gebäudes nach der Flächenwidmung der Zelle
 * ({@link Flaechen}), der Lage an Haupt- oder Ringstraße, der Nutzung des vorigen Gebäudes in
 * der Zeile und dem Charakter der Stadt.
 *
 * <p>Abschaltbar mit -Db7.stadtbild.nutzung=false.</p>
 */
public final class Nutzung {

    /**
     * Only the text "false" in any case turns the pass off; an() also needs Welt.AN, so the world
     * switch overrides this one.
     */
    private static final boolean SCHALTER = !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.nutzung"));

    public static boolean an() {
        return SCHALTER && Welt.AN;
    }

    /**
     * The ordinal of each constant is its column in GRUND; adding or reordering constants shifts
     * every weight.
     */
    public enum Klasse {
        WOHN_DICHT,
        WOHN_HAUS,
        WOHN_LAND,
        HOF,
        LADEN,
        DIENST,
        GEWERBE,
        INDUSTRIE,
        LAGER,
        KLINIK,
        SONDER,
        ZENTRUM
    }

    /** Ein Gebäude: Id, kurzer Name, Klasse und größte Seitenlänge. */
    public record Info(String id, String kurz, Klasse klasse, int groesse) {
    }

    /** Schlüsselwörter je Klasse, in Prüfreihenfolge (der erste Treffer gilt). */
    private static final Object[][] REGELN = {
        {Klasse.HOF, Pattern.compile("(barn|farm|(?<!bahn)hof|stall|silo|scheune|bauernhaus)")},
        {Klasse.KLINIK, Pattern.compile("(hospital|klinik|clinic|krankenhaus|arzt|doctor|apotheke|pharmacy|medical)")},
        {Klasse.SONDER, Pattern.compile("(church|kirche|chapel|kapelle|school|schule|police|polizei|fire_?station"
                + "|feuerwehr|rathaus|townhall|town_hall|museum|library|bibliothek|bunker|trafo|bahnhof|(?<!gas_?)station)")},
        {Klasse.ZENTRUM, Pattern.compile("(tower|hochhaus|skyscraper|mall|kaufhaus|hotel|center|centre|zentrum|plaza)")},
        {Klasse.INDUSTRIE, Pattern.compile("(factory|fabrik|industr|plant|kraftwerk|power|saeg|sawmill|mill|werk\\b|werk_)")},
        {Klasse.LAGER, Pattern.compile("(warehouse|lager|storage|depot|hangar|container)")},
        {Klasse.GEWERBE, Pattern.compile("(garage|workshop|werkstatt|gas_?station|tankstelle|autohaus|repair|mechanic)")},
        {Klasse.LADEN, Pattern.compile("(shop|store|laden|market|markt|baecker|bakery|kiosk|imbiss|cafe|restaurant"
                + "|pub\\b|bar\\b|diner|pizza|butcher|metzger)")},
        {Klasse.DIENST, Pattern.compile("(office|buero|bank|post|service|dienst|agentur|praxis|kanzlei|versicherung)")},
        {Klasse.WOHN_DICHT, Pattern.compile("(apartment|flat|wohnblock|plattenbau|tenement|mietshaus|altbau|block)")},
        {Klasse.WOHN_LAND, Pattern.compile("(cottage|cabin|country|hut\\b|huette|landhaus|bungalow|shack)")},
        {Klasse.WOHN_HAUS, Pattern.compile("(house|haus|home|villa|residen|wohn)")},
    };

    /**
     * Grundgewicht je Flächenklasse (Zeile: NONE, ALTSTADT, CITY, INNEN, VORSTADT, VILLEN,
     * INDUSTRIE, LAND, STADTTEIL) und Nutzungsklasse (Spalte in der Reihenfolge von Klasse).
     */
    private static final double[][] GRUND = {
        // WD   WH   WL   HOF  LAD  DIE  GEW  IND  LAG  KLI  SON  ZEN
        {1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0},
        {1.6, 0.8, 0.1, 0.02, 1.8, 1.3, 0.4, 0.05, 0.2, 0.6, 1.0, 1.2},
        {1.2, 0.5, 0.05, 0.02, 1.6, 1.6, 0.6, 0.1, 0.3, 0.8, 0.8, 2.0},
        {1.5, 1.2, 0.2, 0.05, 0.9, 0.8, 0.6, 0.1, 0.3, 0.5, 0.6, 0.4},
        {0.7, 1.8, 0.8, 0.3, 0.5, 0.4, 0.6, 0.2, 0.4, 0.3, 0.4, 0.1},
        {0.3, 2.0, 1.0, 0.1, 0.2, 0.3, 0.1, 0.02, 0.05, 0.2, 0.2, 0.1},
        {0.1, 0.2, 0.1, 0.1, 0.3, 0.3, 1.5, 2.0, 1.8, 0.2, 0.3, 0.1},
        {0.1, 0.6, 1.8, 2.0, 0.1, 0.1, 0.3, 0.1, 0.6, 0.05, 0.2, 0.02},
        {1.4, 1.2, 0.3, 0.05, 1.3, 0.9, 0.6, 0.1, 0.3, 0.5, 0.7, 0.6},
    };

    private Nutzung() {
    }

    /**
     * Der kurze Name eines Gebäudes: ohne Namensraum und Ordner, klein geschrieben. Aus
     * "b7_cities:buildings/Barn01" wird "barn01".
     */
    public static String kurz(String id) {
        if (id == null) {
            return "";
        }
        // An id without ":" or "/" is kept whole, since indexOf and lastIndexOf return −1 and the
        // substring starts at 0.
        String k = id.substring(id.indexOf(':') + 1);
        k = k.substring(k.lastIndexOf('/') + 1);
        return k.toLowerCase(Locale.ROOT);
    }

    public static Info info(String id, String kategorie, int groesse) {
        return new Info(id, kurz(id), klasse(id, kategorie, groesse), groesse);
    }

    /**
     * Die Klasse nach den Schlüsselwörtern der Id, sonst der Kategorie; ohne Treffer entscheidet
     * die Größe: ab 24 Blöcken dichtes Wohnen, sonst ein Wohnhaus.
     */
    public static Klasse klasse(String id, String kategorie, int groesse) {
        // Example: id "x:buildings/Thing" with category null and size 24 matches nothing and
        // becomes WOHN_DICHT; size 23 would give WOHN_HAUS.
        Klasse k = treffer(kurz(id));
        if (k == null && kategorie != null) {
            k = treffer(kategorie.toLowerCase(Locale.ROOT));
        }
        if (k != null) {
            return k;
        }
        return groesse >= 24 ? Klasse.WOHN_DICHT : Klasse.WOHN_HAUS;
    }

    private static Klasse treffer(String text) {
        for (Object[] regel : REGELN) {
            if (((Pattern) regel[1]).matcher(text).find()) {
                return (Klasse) regel[0];
            }
        }
        return null;
    }

    /**
     * Das Gewicht eines Gebäudes an einer Stelle: Grundgewicht der Flächenklasse, mal Lage
     * (Läden, Dienste und Zentrum an Haupt- und Ringstraßen, Höfe und Landhäuser abseits), mal
     * Nachbarschaft (Gleiches zu Gleichem, Industrie nicht neben Wohnen), mal Charakter der Stadt.
     * Immer größer als 0.
     */
    public static double gewicht(Info info, byte ebene, boolean hauptstrasse, Klasse nachbar, V6Character charakter) {
        Klasse k = info.klasse();
        // A zoning byte outside the rows, including a negative one, falls back to row 0.
        int zeile = ebene >= 0 && ebene < GRUND.length ? ebene : 0;
        double w = GRUND[zeile][k.ordinal()];
        if (hauptstrasse) {
            w *= switch (k) {
                case LADEN -> 1.6;
                case ZENTRUM -> 1.5;
                case DIENST -> 1.3;
                case GEWERBE -> 1.2;
                case WOHN_HAUS -> 0.8;
                case WOHN_LAND -> 0.6;
                case HOF -> 0.5;
                default -> 1.0;
            };
        }
        if (nachbar != null) {
            w *= nachbarschaft(k, nachbar);
        }
        if (charakter != null) {
            w *= charakter(k, charakter.name());
        }
        // Big lots fit the centre and industry, small ones the rest.
        if (info.groesse() >= 40) {
            w *= k == Klasse.ZENTRUM || k == Klasse.INDUSTRIE || k == Klasse.LAGER ? 1.3 : 0.8;
        }
        // Example: a shop on a CITY cell (row 2) at a main road after another shop: 1.6 × 1.6 ×
        // 1.4 = 3.584, before the character and size factors. The lower bound keeps the result
        // above 0.
        return Math.max(w, 0.001);
    }

    private static boolean wohnen(Klasse k) {
        return k == Klasse.WOHN_DICHT || k == Klasse.WOHN_HAUS || k == Klasse.WOHN_LAND;
    }

    private static boolean schwer(Klasse k) {
        return k == Klasse.INDUSTRIE || k == Klasse.LAGER;
    }

    /**
     * Equal classes are checked first, so two farms get 1.2 and never the farm penalty below.
     */
    private static double nachbarschaft(Klasse k, Klasse nachbar) {
        if (k == nachbar) {
            return switch (k) {
                case LADEN, DIENST, GEWERBE, INDUSTRIE, LAGER -> 1.4;
                case KLINIK, SONDER, ZENTRUM -> 0.5;
                default -> 1.2;
            };
        }
        // Heavy use next to housing is damped in both directions, so the order of the two
        // buildings does not matter.
        if (schwer(k) && wohnen(nachbar) || wohnen(k) && schwer(nachbar)) {
            return 0.4;
        }
        if (k == Klasse.HOF && !wohnen(nachbar) && nachbar != Klasse.LAGER) {
            return 0.6;
        }
        return 1.0;
    }

    private static double charakter(Klasse k, String charakter) {
        // The name of the city's character picks the case; any other name leaves the weight
        // unchanged.
        return switch (charakter) {
            case "DESERT" -> k == Klasse.HOF ? 0.4 : k == Klasse.WOHN_LAND ? 0.8 : 1.0;
            case "SNOW" -> k == Klasse.WOHN_LAND ? 1.2 : k == Klasse.HOF ? 0.7 : 1.0;
            case "BURNT" -> k == Klasse.SONDER || k == Klasse.KLINIK ? 1.2 : 1.0;
            case "WASTE" -> k == Klasse.INDUSTRIE ? 1.3 : k == Klasse.LAGER ? 1.2 : k == Klasse.HOF ? 0.3 : 1.0;
            case "PINE" -> k == Klasse.HOF || k == Klasse.WOHN_LAND ? 1.2 : 1.0;
            default -> 1.0;
        };
    }
}
