/*
 * Captures System.err and calls Stats.add until a B7_SHOPS line appears, then checks that the
 * B7_OVERGROWTH line has every counter field and a chunk count that is a multiple of 1024. Stats
 * keeps its counts across calls, so the loop stops at the first report rather than counting
 * exactly 1024 calls.
 */
package de.ixvenia.b7overgrowth.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The pass's telemetry: every 1024th chunk the overgrowth counters and the shop and decor figures go to the log. */
class StatsTest {
    @Test
    void everyThousandTwentyFourthChunkLogsTheCountersAndTheShopAndDecorLine() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush sends each line to the buffer at once, so the loop's contains check sees a
        // report as soon as it is printed.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // At most 1024 calls always reach the next multiple of 1024, whatever count earlier
            // calls in the run left behind.
            for (int i = 0; i < 1024 && !log.toString(StandardCharsets.UTF_8).contains("B7_SHOPS"); i++) {
                Stats.add(1, 2, 3, 4, 5, 6, 7, 8);
            }
        } finally {
            // Restores the real stream even if Stats.add throws.
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        Matcher line = Pattern.compile("B7_OVERGROWTH chunks=(\\d+) changes=\\d+ weeds=\\d+ moss=\\d+ cracks=\\d+"
                + " bushes=\\d+ trees=\\d+ vines=\\d+ roofs=\\d+ treeTries=\\d+").matcher(text);
        assertTrue(line.find(), text);
        // Only a report chunk is logged, so chunks= reads 1024, 2048 and so on.
        assertEquals(0, Long.parseLong(line.group(1)) % 1024, line.group());
        assertTrue(text.contains("B7_SHOPS decided="), text);
        assertTrue(text.contains(" decorfix cams="), text);
    }
}
