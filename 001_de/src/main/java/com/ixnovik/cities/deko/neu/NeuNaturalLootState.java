/*
 * Holds a single flag that turns true once natural loot has been produced or given up. The flag
 * never goes back, except through restoreGenerated when saved data is loaded. Each change method
 * returns true only when it has flipped the flag from false to true.
 */
package com.ixnovik.cities.deko.neu;

/**
 * Ob eine Neudeko-Kiste ihren natuerlichen Loot schon bekommen hat.
 *
 * <p>Eine von der Welt-Generation hingebaute Kiste wird genau einmal befuellt, und zwar erst, wenn
 * ein echter Spieler (kein Zuschauer) sie oeffnet. Eine gesetzte Loot-Table hat Vorrang und
 * verbraucht den natuerlichen Loot. Von Spielerhand gesetzte Kisten bekommen nie etwas.
 * Alle Aenderungsmethoden melden, ob sich der gespeicherte Zustand geaendert hat.
 */
final class NeuNaturalLootState {
    private boolean generated;

    /** Wurde der natuerliche Loot schon erzeugt (oder verworfen)? */
    boolean generated() {
        return generated;
    }

    /** Stellt den gespeicherten Zustand wieder her. */
    void restoreGenerated(boolean generated) {
        this.generated = generated;
    }

    /** Eine explizite Loot-Table wird ausgepackt: der natuerliche Loot entfaellt. */
    boolean markExplicit() {
        if (generated) {
            return false;
        }
        generated = true;
        return true;
    }

    /**
     * Befuellt hoechstens einmal. Nicht natuerliche Kisten werden nur als erledigt vermerkt; eine
     * natuerliche wartet auf einen oeffnenden Spieler und wird dann mit {@code fill} befuellt.
     */
    boolean fillOnce(boolean natural, boolean openedByPlayer, Runnable fill) {
        if (generated) {
            return false;
        }
        // A player-placed crate is finished on the first call, whoever opens it, so it can never
        // be filled later.
        if (!natural) {
            generated = true;
            return true;
        }
        // A natural crate that is not opened by a player stays pending; the call returns false and
        // changes nothing.
        if (!openedByPlayer) {
            return false;
        }
        // Vor dem Fuellen gesetzt: auch ein fehlschlagender Fill wird nicht wiederholt.
        generated = true;
        fill.run();
        return true;
    }
}
