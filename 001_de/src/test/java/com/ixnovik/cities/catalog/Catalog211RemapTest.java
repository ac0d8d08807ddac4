/*
 * Checks that Catalog211Remap.convertStructure reads a structure template written in the newer
 * layout as 1.20.1 data. The test builds a two-entry palette and one barrel block. The barrel's
 * inventory holds one renamed item stack with a lowercase "count" and a "components" compound. The
 * test converts the structure, then walks the result through its palette, its block list and the
 * item list. It also checks that the palette list handed in still holds the newer name, so the
 * conversion does not edit its input in place.
 */
package com.ixnovik.cities.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;

/**
 * A catalog template written in the newer format is read as 1.20.1 data: renamed blocks get their old ids,
 * stacks their "Count" and "tag", and the data version is stamped down; the input stays as it was.
 */
class Catalog211RemapTest {
    /**
     * A minimal palette entry: one compound with the block name under "Name" and nothing else.
     */
    private static CompoundTag state(String name) {
        CompoundTag state = new CompoundTag();
        state.m_128359_("Name", name);
        return state;
    }

    @Test
    void readsANewerTemplateAsTheOlderFormat() {
        CompoundTag stack = new CompoundTag();
        stack.m_128359_("id", "minecraft:short_grass");
        stack.m_128405_("count", 3);
        CompoundTag components = new CompoundTag();
        components.m_128359_("minecraft:custom_name", "{\"text\":\"Saatgut\"}");
        stack.m_128365_("components", components);
        ListTag items = new ListTag();
        items.add(stack);
        CompoundTag barrel = new CompoundTag();
        barrel.m_128359_("id", "minecraft:barrel");
        barrel.m_128365_("Items", items);
        CompoundTag block = new CompoundTag();
        ListTag pos = new ListTag();
        pos.add(IntTag.m_128679_(0));
        pos.add(IntTag.m_128679_(0));
        pos.add(IntTag.m_128679_(0));
        block.m_128365_("pos", pos);
        // Index 1 points at the barrel entry of the palette, so the block entity under "nbt"
        // belongs to the barrel. Index 0, the renamed chain, is checked on its own below.
        block.m_128405_("state", 1);
        block.m_128365_("nbt", barrel);
        ListTag blocks = new ListTag();
        blocks.add(block);
        ListTag palette = new ListTag();
        palette.add(state("minecraft:iron_chain"));
        palette.add(state("minecraft:barrel"));
        CompoundTag structure = new CompoundTag();
        // This data version differs from TARGET_DATA_VERSION. The assertion below only needs the
        // result to carry the target, whatever the input said.
        structure.m_128405_("DataVersion", 4440);
        structure.m_128365_("palette", palette);
        structure.m_128365_("blocks", blocks);

        CompoundTag converted = Catalog211Remap.convertStructure(structure);

        assertEquals(Catalog211Remap.TARGET_DATA_VERSION, converted.m_128451_("DataVersion"));
        assertEquals("minecraft:chain", converted.m_128437_("palette", Tag.TAG_COMPOUND).m_128728_(0).m_128461_("Name"));
        // The path down to the converted item: the first block, its "nbt" compound, then the first
        // entry of its "Items" list.
        CompoundTag item = converted.m_128437_("blocks", Tag.TAG_COMPOUND).m_128728_(0).m_128469_("nbt")
                .m_128437_("Items", Tag.TAG_COMPOUND).m_128728_(0);
        assertEquals("minecraft:grass", item.m_128461_("id"));
        assertEquals(3, item.m_128445_("Count"));
        // Both newer keys must be removed, not merely joined by the older "Count" and "tag".
        assertFalse(item.m_128441_("count") || item.m_128441_("components"));
        // The custom name moves from the components compound to tag.display.Name. Only its text is
        // checked, not the exact JSON around it.
        assertTrue(item.m_128469_("tag").m_128469_("display").m_128461_("Name").contains("Saatgut"));
        // The template as read stays in the newer format.
        assertEquals("minecraft:iron_chain", ((StringTag) palette.m_128728_(0).m_128423_("Name")).m_7916_());
    }
}
