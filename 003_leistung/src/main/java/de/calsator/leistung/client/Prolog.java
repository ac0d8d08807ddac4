package de.calsator.leistung.client;

import de.calsator.leistung.mixin.PrologueChoiceClientAccessor;

import net.neoforged.fml.ModList;

/** Zugriff auf die Startwahl des Prolog-Mods, falls er geladen ist. */
final class Prolog
{
    private Prolog() { }

    /** Ob der Prolog-Mod geladen ist. Ohne ihn gibt es nichts zu wählen. */
    static boolean vorhanden()
    {
        // Guards against a missing mod list before calling isLoaded.
        return ModList.get() != null && ModList.get().isLoaded("b7_prologue");
    }

    /** Die gewählte Startart — null, solange noch nichts gewählt ist; false ohne Prolog-Mod. */
    static Boolean gewaehlt()
    {
        if (!vorhanden())
            return false;

        try
        {
            // Null while nothing is chosen.
            return PrologueChoiceClientAccessor.b7leistung$getSelectedStart();
        }
        catch (RuntimeException | LinkageError fehler)
        {
            // An incompatible mod yields false, which counts as a choice, so bereit does not block
            // on it.
            return false;
        }
    }

    /** Legt die Wahl ab. Tut nichts ohne den Prolog-Mod. */
    static void waehle(final boolean start)
    {
        if (!vorhanden())
            return;

        try
        {
            PrologueChoiceClientAccessor.b7leistung$setSelectedStart(start);
        }
        catch (RuntimeException | LinkageError fehler)
        {
            // Passt der Prolog-Mod nicht, bleibt die Wahl ungesetzt.
        }
    }
}
