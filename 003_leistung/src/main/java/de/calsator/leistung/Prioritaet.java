/*
 * tick takes a running counter. Every call forwards it to StartAufgaben and Lastregler. Every 40th
 * call also runs the regulators and pool resizing, then walks all live threads and sets priorities
 * for three groups of threads, matched by name.
 */
package de.calsator.leistung;

final class Prioritaet {
    private Prioritaet() {}

    /**
     * Counts dtc- priority changes so that only the first 20 are logged.
     */
    static int gesetzt;
    /**
     * Reused between rounds and doubled when it fills.
     */
    private static Thread[] puffer = new Thread[512];


    static void tick(final int stand) {
        StartAufgaben.tick(stand);
        Lastregler.prologTakt(stand);

        // Runs at 0, 40, 80 and so on.
        if (stand%40 == 0) {
            Lastregler.serverTakt();
            Lastregler.vorrangTakt(Lastregler.AN && Lastregler.spielLaeuft && !Vorbereitung.volleKraft());
            Pools.nachfuehren(false);

            int prio;
            // Falls back to 3 while the config is not ready. Full power raises it to 5; a running
            // game caps it at 2, so a configured 4 becomes 2.
            try { prio = B7Leistung.WELTGEN_PRIORITAET.get(); } catch (final RuntimeException frueh) { prio = 3; }
            if (Vorbereitung.volleKraft()) prio = Thread.NORM_PRIORITY;
            else if (Lastregler.AN && Lastregler.spielLaeuft) prio = Math.min(prio, Thread.MIN_PRIORITY + 1);

            Drossel.anpassen(Vorbereitung.volleKraft() || !Lastregler.spielLaeuft);
            final int nebenlaufPrio = Drossel.prioritaet();

            java.lang.Thread wurzelfaden = java.lang.Thread.currentThread();
            java.lang.ThreadGroup topfgruppe = wurzelfaden.getThreadGroup();
            while (topfgruppe.getParent() != null) topfgruppe = topfgruppe.getParent();
            final int anzahl = topfgruppe.enumerate(puffer, true);
            // A full buffer may have missed threads: grow it and try again next round.
            if (anzahl >= puffer.length) {
                puffer = new java.lang.Thread[puffer.length * 2];
            } else for (int stelle = 0; stelle < anzahl; stelle++) {
                final java.lang.Thread faden = puffer[stelle];
                // Clearing the slot keeps the buffer from holding finished threads.
                puffer[stelle] = null;
                if (faden != null && faden.getName().startsWith("b7-weltgen-") && faden.getPriority() != nebenlaufPrio) {
                    faden.setPriority(nebenlaufPrio);
                } else if (faden != null && Lastregler.AN && "CullThread".equals(faden.getName())) {
                    // CullThread gets 3 while a game runs and 5 otherwise.
                    final int cullPrio = Lastregler.spielLaeuft ? Thread.NORM_PRIORITY - 2 : Thread.NORM_PRIORITY;
                    if (faden.getPriority() != cullPrio) faden.setPriority(cullPrio);
                } else if (faden != null && faden.getName().startsWith("dtc-")
                        && faden.getPriority() != prio
                        && (faden.getPriority() > prio
                            || Vorbereitung.volleKraft()
                            || (faden.getPriority() < prio && prio == Thread.NORM_PRIORITY))) {
                    faden.setPriority(prio);
                    if (gesetzt++ < 20)
                        B7Leistung.LOGGER.info("B7LEISTUNG Priorität {} -> {}", faden.getName(), prio);
                }
            }
        }
    }
}
