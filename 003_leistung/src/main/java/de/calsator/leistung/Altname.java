/*
 * Rewrites the block name in a template's block-state tag to the key the block registry gives for
 * that block, when that key differs from the stored name. Each decision is cached per old name in
 * a shared concurrent map, so the registry is consulted about once per name. Names in the
 * minecraft namespace or without a colon pass through untouched, and any failure returns the input
 * tag.
 */
package de.calsator.leistung;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Ersetzt beim Lesen von Vorlagen alte Blocknamen durch den Namen, unter dem der Block heute registriert ist.
 */
public final class Altname {

    private Altname() {}

    /** Ziel je alter Blockname; der leere Name bedeutet "nicht ersetzen". */
    private static final ConcurrentHashMap<String, String> ZIEL = new ConcurrentHashMap<>();
    /**
     * Counts names that received a replacement; used only to throttle logging to the first five
     * and the 50th, 200th and 500th.
     */
    private static final AtomicInteger ERSETZT = new AtomicInteger();
    /**
     * Counts lookups of unregistered names, so only the first twelve are logged.
     */
    private static final AtomicInteger UNBEKANNT = new AtomicInteger();

    /** Den Namen im Bild ersetzen, falls es ein alter Name ist; sonst das Bild unveraendert zurueckgeben. */
    public static CompoundTag block(CompoundTag bild) {
        try {
            if (bild == null || !bild.m_128425_("Name", 8)) {
                return bild;
            }
            String alt = bild.m_128461_("Name");
            if (alt.startsWith("minecraft:") || alt.indexOf(':') < 0) {
                return bild; // Vanilla-Name oder ohne Namensraum: nichts zu tun
            }
            // A cached empty string means the name needs no change or is unknown, which skips the
            // registry on later calls.
            String neu = ZIEL.get(alt);
            if (neu == null) {
                neu = "";
                ResourceLocation der = ResourceLocation.m_135820_(alt);
                IForgeRegistry<Block> regs = ForgeRegistries.BLOCKS;
                if (der != null && regs.containsKey(der)) {
                    Block was = regs.getValue(der);
                    // If the block's own key differs from the parsed name, the parsed name is an
                    // alias; air or a null block gives no target.
                    ResourceLocation wahrer = was == null || was == Blocks.f_50016_ ? null : regs.getKey(was);
                    if (wahrer != null && !wahrer.equals(der)) {
                        neu = wahrer.toString();
                    }
                } else if (der != null && UNBEKANNT.incrementAndGet() <= 12) {
                    B7Leistung.LOGGER.info("B7LEISTUNG Vorlagen: Block {} ist nicht registriert (bleibt Luft)", alt);
                }
                // Only the thread whose putIfAbsent stores the entry first counts and logs it, so
                // concurrent callers with the same name don't count it twice.
                if (ZIEL.putIfAbsent(alt, neu) == null && !neu.isEmpty()) {
                    int n = ERSETZT.incrementAndGet();
                    if (n <= 5 || n == 50 || n == 200 || n == 500) {
                        B7Leistung.LOGGER.info("B7LEISTUNG Vorlagen: alter Blockname {} -> {} ({} Namen bisher)", alt, neu, n);
                    }
                }
            }
            if (neu.isEmpty()) {
                return bild;
            }
            // The new name goes into the tag returned by m_6426_ rather than into bild.
            CompoundTag reiseBild = bild.m_6426_();
            reiseBild.m_128359_("Name", neu);
            return reiseBild;
        } catch (Throwable t) {
            return bild;
        }
    }
}
