// Stand-in for com.ixnovik.survival.xp.client.CreateGameSettingsScreen (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.xp.client;

import com.ixnovik.survival.xp.B7Regeln;
import com.ixnovik.survival.xp.WorldCreationSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The world-rule settings of the create-world screen: one tab per page of {@link B7Regeln#SEITEN},
 * a button per rule of the page cycling through its values, and a settings code that can be
 * pasted in ("key=value" pairs separated by ';'). Done hands the values to the world being created.
 */
public class CreateGameSettingsScreen extends Screen {
    private final Screen parent;
    private final Map<String, Integer> regeln = new LinkedHashMap<>();
    private int seite;
    private int breite = 300;
    private int links;
    private int reiterY = 32;
    private String code = "";

    public CreateGameSettingsScreen(Screen parent, Map<String, Integer> start) {
        super(Component.m_237115_("b7_survival.world_settings.title"));
        this.parent = parent;
        for (B7Regeln.Regel regel : B7Regeln.ALLE) regeln.put(regel.key(), regel.standard());
        if (start != null) regeln.putAll(start);
    }

    public Map<String, Integer> regeln() {
        return Map.copyOf(regeln);
    }

    public Screen parent() {
        return parent;
    }

    @Override
    protected void m_7856_() {
        links = (this.f_96543_ - breite) / 2;
        int pages = Math.min(3, B7Regeln.SEITEN.size());
        int tab = (breite - 4 * (pages - 1)) / pages;
        for (int i = 0; i < pages; i++) {
            final int page = i;
            m_142416_(Button.m_253074_(Component.m_237115_("b7_survival.world_settings.page." + i), button -> {
                if (seite != page) {
                    seite = page;
                    m_232761_();
                }
            }).m_252987_(links + i * (tab + 4), reiterY, i == pages - 1 ? breite - (pages - 1) * (tab + 4) : tab, 20).m_253136_());
        }
        List<String> keys = seite < B7Regeln.SEITEN.size() ? B7Regeln.SEITEN.get(seite) : List.of();
        int y = reiterY + 28;
        for (String key : keys) {
            B7Regeln.Regel regel = B7Regeln.regel(key);
            if (regel == null || !regel.sichtbar()) continue;
            m_142416_(Button.m_253074_(label(regel), button -> {
                next(regel);
                m_232761_();
            }).m_252987_(links, y, breite, 20).m_253136_());
            y += 24;
        }
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(links, this.f_96544_ - 28, breite, 20).m_253136_());
    }

    /** Done (or closing): the values go to the world being created, and the parent screen returns. */
    @Override
    public void m_7379_() {
        WorldCreationSettings.choose(regeln);
        this.f_96541_.m_91152_(parent);
    }

    private Component label(B7Regeln.Regel regel) {
        return Component.m_237110_("b7_survival.world_settings.rule." + regel.key(),
                new Object[]{regeln.getOrDefault(regel.key(), regel.standard())});
    }

    private void next(B7Regeln.Regel regel) {
        List<Integer> values = regel.werte();
        if (values.isEmpty()) return;
        int index = values.indexOf(regeln.getOrDefault(regel.key(), regel.standard()));
        regeln.put(regel.key(), values.get((index + 1) % values.size()));
    }

    /** Draws the active tab's markers: a strip at its left edge and a bar along its bottom. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int pages = Math.min(3, B7Regeln.SEITEN.size());
        int tab = (breite - 4 * (pages - 1)) / pages;
        int start = links + seite * (tab + 4);
        int width = seite == pages - 1 ? breite - (pages - 1) * (tab + 4) : tab;
        graphics.m_280509_(start, reiterY, start + 3, reiterY + 20, 0xFFC8792E);
        graphics.m_280509_(start + 3, reiterY + 19, start + width, reiterY + 20, 0xFFC8792E);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void setCode(String value) {
        code = value == null ? "" : value;
    }

    /** Applies the settings code: every known key with an allowed value takes it. */
    private void codeAnwenden() {
        for (String pair : code.split(";")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            String key = pair.substring(0, equals).trim();
            B7Regeln.Regel regel = B7Regeln.regel(key);
            if (regel == null) continue;
            try {
                int value = Integer.parseInt(pair.substring(equals + 1).trim());
                if (regel.werte().isEmpty() || regel.werte().contains(value)) regeln.put(key, value);
            } catch (NumberFormatException ignored) {
                // Not a number: the pair is skipped.
            }
        }
    }

    /** Applies the current code and rebuilds the widgets. */
    public void applyCode() {
        codeAnwenden();
        m_232761_();
    }
}
