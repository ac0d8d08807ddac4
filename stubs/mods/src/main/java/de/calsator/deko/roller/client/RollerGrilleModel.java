// Stand-in for de.calsator.deko.roller.client.RollerGrilleModel (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.roller.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/** Client model of roller grilles: grilles at marked positions show warning stripes. */
public final class RollerGrilleModel {
    private static final Set<BlockPos> MARKED = ConcurrentHashMap.newKeySet();

    private RollerGrilleModel() {}

    public static void mark(BlockPos pos, boolean marked) {
        if (marked) MARKED.add(pos.immutable());
        else MARKED.remove(pos);
    }

    public static boolean marked(BlockPos pos) {
        return pos != null && MARKED.contains(pos);
    }
}
