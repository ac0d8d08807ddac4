// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldSelectionList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.LevelSummary;

/** The rows of the world list, one per saved world. */
public class WorldSelectionList {
    private final List<WorldListEntry> entries = new ArrayList<>();

    public WorldListEntry add(LevelSummary summary) {
        WorldListEntry entry = new WorldListEntry(summary);
        entries.add(entry);
        return entry;
    }

    public List<WorldListEntry> entries() {
        return List.copyOf(entries);
    }

    /** One saved world in the list. */
    public static final class WorldListEntry {
        final LevelSummary f_101695_;

        WorldListEntry(LevelSummary summary) {
            this.f_101695_ = summary;
        }

        public LevelSummary summary() {
            return f_101695_;
        }
    }
}
