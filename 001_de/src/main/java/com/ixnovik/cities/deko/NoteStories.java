/*
 * Maps note indices 0 to 63 onto twelve stories and six paper styles, picks a random note within a
 * story, and builds the translation keys for a note's title and body. Each story owns a contiguous
 * range of indices, the ranges do not overlap, and together they cover 0 to 63. PAPER gives one
 * paper style per index in the same numbering.
 */
package com.ixnovik.cities.deko;

import net.minecraft.util.RandomSource;

public final class NoteStories {
    public enum Story {
        FLIGHT(0, 7),
        LAST_STAND(8, 15),
        PREPPER(16, 23),
        OLD_LADY(24, 31),
        QUARANTINE(32, 39),
        LOOTERS(40, 43),
        DOCTOR(44, 47),
        STUDENTS(48, 51),
        HUNTER(52, 53),
        BIRTHDAY(54, 55),
        RADIO(56, 59),
        SURVIVORS(60, 63);

        public final int first;
        public final int last;

        Story(int first, int last) {
            this.first = first;
            this.last = last;
        }

        /**
         * Both bounds are inclusive, so FLIGHT(0, 7) counts 8 notes and HUNTER(52, 53) counts 2.
         */
        public int count() {
            return last - first + 1;
        }
    }

    public enum Paper {
        LINED, GRID, ENVELOPE, STICKY, CHILD, FORM
    }

    /**
     * These one-letter aliases keep the PAPER table below readable.
     */
    private static final Paper L = Paper.LINED;
    private static final Paper G = Paper.GRID;
    private static final Paper E = Paper.ENVELOPE;
    private static final Paper S = Paper.STICKY;
    private static final Paper C = Paper.CHILD;
    private static final Paper F = Paper.FORM;

    /**
     * Indexed by note number, with 64 entries: one for each index in the stories' combined range 0
     * to 63.
     */
    private static final Paper[] PAPER = {
            L, S, E, L, G, S, L, C,
            G, G, G, G, L, G, G, L,
            G, G, S, L, G, G, F, S,
            L, E, L, S, L, E, L, L,
            F, F, L, S, L, F, G, C,
            G, S, L, G, F, L, F, S,
            S, G, S, L, G, G, C, E,
            G, F, G, S, S, L, G, S,
    };

    private NoteStories() {
    }

    public static Paper paper(int index) {
        // floorMod wraps any int, including negative ones, into 0 to 63, so index 64 reads entry 0
        // and -1 reads entry 63, and this lookup never throws.
        return PAPER[Math.floorMod(index, PAPER.length)];
    }

    /**
     * Stories are scanned in declaration order, and at most one matches because the ranges do not
     * overlap; indices outside 0 to 63, such as 64 or -1, fall back to FLIGHT rather than wrapping
     * as paper does.
     */
    public static Story story(int index) {
        for (Story story : Story.values()) {
            if (index >= story.first && index <= story.last) {
                return story;
            }
        }
        return Story.FLIGHT;
    }

    public static int pick(Story story, RandomSource random) {
        // Adds the value random gives for the story's count to first; if that value lies in 0 to
        // count-1, the result stays inside the story, for example 40 to 43 for LOOTERS.
        return story.first + random.m_188503_(story.count());
    }

    /**
     * Index 5 gives note.b7_cities.5.title; the index is not range-checked.
     */
    public static String titleKey(int index) {
        return "note." + DtcDeko.MOD_ID + "." + index + ".title";
    }

    public static String bodyKey(int index) {
        return "note." + DtcDeko.MOD_ID + "." + index + ".body";
    }
}
