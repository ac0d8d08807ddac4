/*
 * Checks whether the optional material texture and two custom fonts exist, and applies the fonts
 * to text components. Each public method calls available with its own bit of a three-bit mask. The
 * result of each probe is cached in inspectedMask and availableMask, and both masks are cleared
 * whenever Minecraft returns a different resource manager instance. body and heading restyle a
 * component only when both its font definition and its font file are present.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Feature-detects the Trader Frontend resources. A missing font leaves the
 * component unstyled, so a missing texture/font reference is never drawn.
 */
final class TraderFrontendAssets {
    static final ResourceLocation WEATHERED_STEEL =
            ResourceLocation.fromNamespaceAndPath("b7_survival",
                    "textures/gui/materials/weathered_steel_v2.png");
    // Pixel size of the weathered steel texture.
    static final int MATERIAL_SIZE = 1254;

    /**
     * Each font needs its JSON definition and its TTF file; the FONT ids are the names set on the
     * style, not file paths.
     */
    private static final ResourceLocation BODY_DEFINITION =
            ResourceLocation.fromNamespaceAndPath("b7_survival", "font/frontend_body.json");
    private static final ResourceLocation HEADING_DEFINITION =
            ResourceLocation.fromNamespaceAndPath("b7_survival", "font/frontend_heading.json");
    private static final ResourceLocation BODY_BINARY =
            ResourceLocation.fromNamespaceAndPath("b7_survival", "font/barlow_medium.ttf");
    private static final ResourceLocation HEADING_BINARY =
            ResourceLocation.fromNamespaceAndPath("b7_survival", "font/barlow_condensed_semibold.ttf");
    private static final ResourceLocation BODY_FONT =
            ResourceLocation.fromNamespaceAndPath("b7_survival", "frontend_body");
    private static final ResourceLocation HEADING_FONT =
            ResourceLocation.fromNamespaceAndPath("b7_survival", "frontend_heading");

    /**
     * One bit per resource: inspectedMask records which have been probed, and availableMask which
     * of those were found.
     */
    private static final int MATERIAL = 0b001;
    private static final int BODY = 0b010;
    private static final int HEADING = 0b100;

    /**
     * The manager the two masks belong to, compared by reference.
     */
    private static ResourceManager inspectedResources;
    private static int inspectedMask;
    private static int availableMask;

    private TraderFrontendAssets() {
    }

    static boolean hasWeatheredSteel() {
        return available(MATERIAL, WEATHERED_STEEL, null);
    }

    static Component body(Component original) {
        return available(BODY, BODY_DEFINITION, BODY_BINARY) ? withFont(original, BODY_FONT) : original;
    }

    static Component heading(Component original) {
        return available(HEADING, HEADING_DEFINITION, HEADING_BINARY) ? withFont(original, HEADING_FONT) : original;
    }

    private static boolean available(int resourceBit, ResourceLocation definition, ResourceLocation binary) {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        // A different manager instance discards both masks, so every resource is probed again
        // against it.
        if (resources != inspectedResources) {
            inspectedResources = resources;
            inspectedMask = 0;
            availableMask = 0;
        }
        // The bit is marked as inspected before probing, so a missing resource is cached as absent
        // and is not looked up again for this manager.
        if ((inspectedMask & resourceBit) == 0) {
            inspectedMask |= resourceBit;
            boolean present = resources.m_213713_(definition).isPresent()
                    && (binary == null || resources.m_213713_(binary).isPresent());
            if (present) {
                availableMask |= resourceBit;
            }
        }
        return (availableMask & resourceBit) != 0;
    }

    private static Component withFont(Component original, ResourceLocation font) {
        // Only components whose m_131192_ value equals Style.f_131100_ are restyled; any other
        // component is returned as the same instance.
        if (!Style.f_131100_.equals(original.m_7383_().m_131192_())) {
            return original;
        }
        return original.m_6881_().m_130938_(style -> style.m_131150_(font));
    }
}
