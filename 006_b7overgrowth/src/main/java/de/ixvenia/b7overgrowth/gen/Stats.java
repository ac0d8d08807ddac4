/*
 * Each call to add counts one chunk in slot 0 of a shared atomic array and adds its deltas to the
 * named slots after it. The thread whose chunk count reaches the reporting interval writes two log
 * lines: the overgrowth totals with Overgrow's tree counters, then the shop, decor and timing
 * figures.
 */
package de.ixvenia.b7overgrowth.gen;

import de.ixvenia.b7overgrowth.B7Overgrowth;

import java.util.concurrent.atomic.AtomicLongArray;

// Overgrowth counters, logged together with the shop and decor telemetry every
// 1024 chunks (every 64 when verbose).
public final class Stats {
    /**
     * True unless the quiet property is "true"; add itself does not check it.
     */
    public static final boolean ENABLED = !Boolean.getBoolean("b7.overgrowth.quiet");
    static final boolean VERBOSE = Boolean.getBoolean("b7.overgrowth.verbose");
    private static final AtomicLongArray COUNTS = new AtomicLongArray(9); // chunks,changes,weeds,moss,cracks,bushes,trees,vines,roofs
    private static final String[] NAMES = {"chunks", "changes", "weeds", "moss", "cracks", "bushes", "trees", "vines", "roofs"};

    private Stats() {}

    static void add(long... delta) {
        // incrementAndGet hands each caller a distinct count, so only one thread sees each
        // multiple of the interval and logs it.
        long chunks = COUNTS.incrementAndGet(0);
        // delta[i] goes to slot i+1, so deltas follow the NAMES order after "chunks"; more than
        // eight throw IndexOutOfBoundsException, fewer leave later slots untouched.
        for (int i = 0; i < delta.length; i++) COUNTS.addAndGet(i + 1, delta[i]);
        // The chunk count rises before the deltas are added, so a report may lack deltas from
        // calls still running.
        if (chunks % (VERBOSE ? 64 : 1024) == 0) {
            var sb = new StringBuilder("B7_OVERGROWTH");
            for (int i = 0; i < NAMES.length; i++) sb.append(' ').append(NAMES[i]).append('=').append(COUNTS.get(i));
            sb.append(" treeTries=").append(Overgrow.TREE_TRIES.get())
                    .append(" edge=").append(Overgrow.TREE_EDGE.get())
                    .append(" area=").append(Overgrow.TREE_AREA.get())
                    .append(" air=").append(Overgrow.TREE_AIR.get())
                    .append(" growFail=").append(Overgrow.TREE_GROW.get());
            B7Overgrowth.LOG.info(sb.toString());
            // Math.max(1, ...) avoids dividing by zero before any chunk is timed; for example
            // 2,048,000 ns over 1024 chunks prints 2.0 µs. Locale.ROOT keeps a dot as the decimal
            // separator.
            B7Overgrowth.LOG.info("B7_SHOPS " + ShopKinds.stats()
                    + " decorfix cams=" + DecorFix.CAMS.get()
                    + " dropped=" + DecorFix.DROPPED.get()
                    + " removed=" + DecorFix.REMOVED.get()
                    + " floating=" + DecorFix.FLOATING.get()
                    + " floatingUsPerChunk=" + String.format(java.util.Locale.ROOT, "%.1f",
                            DecorFix.FLOATING_NS.get() / 1000.0 / Math.max(1, DecorFix.FLOATING_CHUNKS.get()))
                    + " overgrowUsPerChunk=" + String.format(java.util.Locale.ROOT, "%.1f",
                            Overgrow.PASS_NS.get() / 1000.0 / Math.max(1, COUNTS.get(0)))
                    // Absolute numbers next to the rates.
                    + " floatingNs=" + DecorFix.FLOATING_NS.get()
                    + " floatingChunks=" + DecorFix.FLOATING_CHUNKS.get()
                    + " passNs=" + Overgrow.PASS_NS.get());
        }
    }

}
