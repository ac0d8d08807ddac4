// Stand-in for net.minecraft.world.level.storage.loot.LootTable (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;

/**
 * A loot table as pools of weighted item entries; each pool rolls its count of entries. (Conditions and
 * functions of data-pack tables are not evaluated here.)
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    public static final LootTable f_79105_ = EMPTY;

    private final List<Pool> pools;

    public LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    public List<Pool> pools() { return pools; }

    /** Rolls every pool with a random seeded by the seed, handing each stack to the output. */
    public void getRandomItems(LootParams params, long seed, Consumer<ItemStack> output) {
        Random random = new Random(seed);
        for (Pool pool : pools) pool.roll(random, params.getLuck(), output);
    }

    /**
     * Stacks pass through unsplit, so a count above the item's stack limit gives one oversized
     * stack; the game's getRandomItems splits such stacks.
     */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        getRandomItems(params, seed, out::add);
        return out;
    }
    public ObjectArrayList<ItemStack> m_287214_(LootParams params, long seed) { return getRandomItems(params, seed); }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) { return getRandomItems(params, new Random().nextLong()); }
    public ObjectArrayList<ItemStack> m_287195_(LootParams params) { return getRandomItems(params); }

    /** Rolls the table and puts the stacks into random empty slots of the container. */
    public void fill(net.minecraft.world.Container container, LootParams params, long seed) {
        List<ItemStack> items = getRandomItems(params, seed);
        Random random = new Random(seed ^ 0x5DEECE66DL);
        java.util.List<Integer> empty = new java.util.ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) {
            if (container.m_8020_(i).m_41619_()) empty.add(i);
        }
        java.util.Collections.shuffle(empty, random);
        // Each rolled stack goes whole into one empty slot; the game's fill first splits some
        // stacks into smaller ones to spread them over the spare empty slots.
        for (ItemStack s : items) {
            if (empty.isEmpty()) break;
            container.m_6836_(empty.remove(empty.size() - 1), s);
        }
    }
    public void m_287188_(net.minecraft.world.Container container, LootParams params, long seed) { fill(container, params, seed); }

    /** A pool: rolls between minRolls and maxRolls entries, each picked by weight (plus quality times luck). */
    public record Pool(int minRolls, int maxRolls, List<Entry> entries) {
        void roll(Random random, float luck, Consumer<ItemStack> output) {
            int rolls = minRolls + (maxRolls > minRolls ? random.nextInt(maxRolls - minRolls + 1) : 0);
            for (int r = 0; r < rolls; r++) {
                int total = 0;
                for (Entry e : entries) total += e.weight(luck);
                if (total <= 0) return;
                int pick = random.nextInt(total);
                for (Entry e : entries) {
                    pick -= e.weight(luck);
                    if (pick < 0) {
                        if (e.stack() != null && !e.stack().m_41619_()) {
                            ItemStack s = e.stack().m_41777_();
                            s.m_41764_(e.minCount() + (e.maxCount() > e.minCount() ? random.nextInt(e.maxCount() - e.minCount() + 1) : 0));
                            output.accept(s);
                        }
                        break;
                    }
                }
            }
        }
    }

    /** One entry: a stack to copy (null for an empty entry), its count range and weight. */
    public record Entry(ItemStack stack, int minCount, int maxCount, int weight, int quality) {
        int weight(float luck) { return Math.max((int) Math.floor(weight + quality * luck), 0); }
    }
}
