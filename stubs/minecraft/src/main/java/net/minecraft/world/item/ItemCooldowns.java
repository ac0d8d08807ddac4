// Stand-in for net.minecraft.world.item.ItemCooldowns (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns counted in ticks. */
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    /** isOnCooldown */
    public boolean m_41519_(Item item) {
        int[] span = cooldowns.get(item);
        return span != null && tickCount < span[1];
    }

    /** addCooldown */
    public void m_41524_(Item item, int ticks) {
        cooldowns.put(item, new int[] {tickCount, tickCount + ticks});
    }


    /** tick */
    public void m_41518_() {
        tickCount++;
        cooldowns.values().removeIf(span -> tickCount >= span[1]);
    }
}
