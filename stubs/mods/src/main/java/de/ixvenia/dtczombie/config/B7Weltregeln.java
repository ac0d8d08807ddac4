// Stand-in for de.ixvenia.dtczombie.config.B7Weltregeln (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.config;

import de.ixvenia.dtccore.B7CoreRegeln;

/** World rules as the zombie mod reads them; the world clock comes from the core. */
public final class B7Weltregeln {
    private B7Weltregeln() {}

    /** Linear world time (24000 per day) for a level's day time. */
    public static long linear(long dayTime) {
        return B7CoreRegeln.linear(dayTime);
    }
}
