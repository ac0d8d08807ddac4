/*
 * Checks the decay overlay end to end. A shipped template's bytes are wrapped in a
 * BuildingNbtTemplate whose digest is the SHA-256 of those same bytes. ZerfallOverlay turns that
 * template into a compressed payload, and readCompressed decodes the payload back into a structure
 * tag. The tests then compare the palette block names of that tag. A covered part must come back
 * decayed; an uncovered part must keep its palette, and foreign bytes under a covered path must
 * pass through variant unchanged.
 */
package com.ixnovik.cities.zerfall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.catalog.CatalogAssetType;
import com.ixnovik.cities.catalog.CatalogSignatures;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/**
 * A catalog part the decay overlay covers is read as its decayed variant, but only while the catalog bytes are
 * exactly those the overlay was made from; parts it does not cover, and changed bytes, are read unchanged.
 */
class ZerfallOverlayTest {
    private static byte[] shipped(String path) throws IOException {
        // Reads from the test classpath. A missing resource makes getResourceAsStream return null,
        // so the test then fails with a NullPointerException rather than an IOException.
        try (InputStream in = ZerfallOverlayTest.class.getResourceAsStream("/data/b7_cities/catalog/templates/" + path)) {
            return in.readAllBytes();
        }
    }

    /** The part as the template writer reads it: the overlay records the template, then decodes its payload. */
    private static CompoundTag load(String path, byte[] bytes) throws IOException {
        // Strips the ".nbt" suffix, so "wohnhaus_klein/main.nbt" gives the id
        // b7_cities:wohnhaus_klein/main. Every path passed in must therefore end in ".nbt".
        String name = path.substring(0, path.length() - ".nbt".length());
        // The digest is computed from the very bytes passed in, so the template always matches its
        // own content; whether the overlay applies then depends only on which bytes these are.
        BuildingNbtTemplate template = new BuildingNbtTemplate(new ResourceLocation("b7_cities", name),
                new ResourceLocation("b7_cities", "catalog/templates/" + path), CatalogAssetType.BUILDING_TEMPLATE,
                CatalogSignatures.sha256(bytes), bytes, List.of(1, 1, 1));
        return ZerfallOverlay.readCompressed(new ByteArrayInputStream(ZerfallOverlay.compressedPayload(template)),
                NbtAccounter.unlimitedHeap());
    }

    private static Set<String> blocks(CompoundTag structure) {
        Set<String> names = new HashSet<>();
        // Collects the Name of every palette entry. Only the palette is read, so a block counts as
        // present even if no position uses it.
        for (Tag state : structure.m_128437_("palette", Tag.TAG_COMPOUND)) {
            names.add(((CompoundTag) state).m_128461_("Name"));
        }
        return names;
    }

    @Test
    void servesTheDecayedVariantOfACoveredPart() throws IOException {
        Set<String> decayed = blocks(load("wohnhaus_klein/main.nbt", shipped("wohnhaus_klein/main.nbt")));
        assertTrue(decayed.contains("minecraft:mossy_cobblestone") && decayed.contains("minecraft:cobweb"), decayed.toString());
        // The absence of plain cobblestone and glass panes shows that those palette entries were
        // swapped out, not merely joined by decayed ones.
        assertFalse(decayed.contains("minecraft:glass_pane") || decayed.contains("minecraft:cobblestone"), decayed.toString());
    }

    @Test
    void readsUncoveredPartsAndChangedBytesUnchanged() throws IOException {
        // haendler1 is not covered by the overlay, so its palette still holds glass panes.
        assertTrue(blocks(load("haendler1/main.nbt", shipped("haendler1/main.nbt"))).contains("minecraft:glass_pane"));
        byte[] other = shipped("haendler1/main.nbt");
        // Bytes of another part under the covered part's name: their digest is not the one the overlay was made from.
        assertArrayEquals(other, ZerfallOverlay.variant("b7_cities:catalog/templates/wohnhaus_klein/main.nbt", other));
    }
}
