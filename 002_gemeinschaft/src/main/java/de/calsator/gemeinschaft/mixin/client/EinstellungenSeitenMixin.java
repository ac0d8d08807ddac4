/*
 * Extends the settings screen when B7Regeln.SEITEN holds more than three pages. After m_7856_
 * builds the widgets, the existing page tabs are narrowed and moved onto an even grid, and one new
 * tab is added for each extra page. The other widgets are re-added after these tabs. Redirected
 * GuiGraphics.m_280509_ calls in m_88315_ move the active-tab marker onto the same grid. Around
 * codeAnwenden, the values of this mod's own rules are saved at HEAD and written back at TAIL.
 */
package de.calsator.gemeinschaft.mixin.client;

import com.ixnovik.survival.xp.B7Regeln;

import de.calsator.gemeinschaft.Regeln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Erweitert den Einstellungsbildschirm um weitere Seitenreiter, sobald es mehr als drei Seiten gibt, passt die
 * Markierung des aktiven Reiters an und schuetzt die Werte der eigenen Regeln beim Anwenden eines Codes.
 */
@Mixin(targets = "com.ixnovik.survival.xp.client.CreateGameSettingsScreen")
public abstract class EinstellungenSeitenMixin extends Screen
{
    protected EinstellungenSeitenMixin(Component titel)
    {
        super(titel);
    }

    @Shadow private int seite;
    @Shadow private int breite;
    @Shadow private int links;
    @Shadow private int reiterY;
    @Shadow @Final private Map<String, Integer> regeln;

    /**
     * Holds the rule values saved at the start of codeAnwenden; it is null outside that call.
     */
    @Unique private Map<String, Integer> b7g$vorher;

    /** Die Breite jedes Reiters, damit alles bequem in einer Reihe passt. */
    @Unique
    private int b7g$breite(int anzahl)
    {
        // Splits breite into anzahl tabs with gaps of 4, rounding down: with breite 300 and 5
        // tabs, (300 - 16) / 5 = 56.
        return (breite - 4 * (anzahl - 1)) / anzahl;
    }

    /**
     * Verkleinert und verschiebt die vorhandenen Reiter, fuegt Reiter fuer die weiteren Seiten hinzu und haengt die
     * uebrigen Widgets danach wieder an.
     */
    @Inject(method = "m_7856_", at = @At("TAIL"))
    private void b7g$reiter(CallbackInfo ci)
    {
        int n = B7Regeln.SEITEN.size();
        // With three pages or fewer, the screen's own layout is kept and nothing is added.
        if (n <= 3)
        {
            return;
        }

        int b = b7g$breite(n);
        List<AbstractWidget> keineReiter = new ArrayList<>();
        for (var gd : List.copyOf(m_6702_()))
        {
            if (!(gd instanceof AbstractWidget w))
            {
                continue;
            }
            // A tab is recognized by a translatable label key with the page prefix, and the number
            // after it is its page index; for example, page 2 moves to links + 2 * (b + 4).
            if (w instanceof Button btn
                    && btn.m_6035_().m_214077_() instanceof TranslatableContents tc
                    && tc.m_237508_().startsWith("b7_survival.world_settings.page."))
            {
                int z;
                try
                {
                    z = Integer.parseInt(tc
                            .m_237508_().substring("b7_survival.world_settings.page.".length()));
                }
                catch (NumberFormatException uebrig)
                {
                    // A key with the prefix but no numeric suffix is not a tab and is handled like
                    // any other widget.
                    keineReiter.add(w);
                    continue;
                }
                btn.m_252865_(links + z * (b + 4));
                btn.m_93674_(b);
            }
            else
            {
                keineReiter.add(w);
            }
        }
        for (AbstractWidget w : keineReiter)
        {
            // Removing the non-tab widgets here is the first half of the reordering that ends
            // after the new tabs are added.
            m_169411_(w);
        }
        for (int i = 3; i < n; i++)
        {
            // The click lambda needs an effectively final copy of the loop index.
            final int iI = i;
            // The last tab takes the remaining width, so the row ends exactly at breite: with
            // breite 300 and n = 5, tabs 0 to 3 are 56 wide and tab 4 gets 300 - 4 * 60 = 60. A
            // click sets seite and calls m_232761_ only if the page actually changes.
            m_142416_(Button.m_253074_(Component.m_237115_("b7_gemeinschaft.world_settings.page." + i), knopf ->
            {
                if (seite != iI)
                {
                    seite = iI;
                    m_232761_();
                }
            }).m_252987_(links + i * (b + 4), reiterY,
                    i == n - 1 ? breite - (n - 1) * (b + 4) : b, 20).m_253136_());
        }
        // Uebrige Widgets wieder anhaengen, damit sie nach den neuen Reitern folgen.
        for (AbstractWidget w : keineReiter)
        {
            m_142416_(w);
        }
    }

    /**
     * Verschiebt die Markierungslinien des aktiven Reiters auf dessen neue Position und Breite.
     */
    @Redirect(method = "m_88315_", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V"))
    private void b7g$markierung(GuiGraphics g, int x1, int y1, int x2, int y2, int farbe)
    {
        int n = B7Regeln.SEITEN.size();
        // Only calls whose bottom edge is reiterY + 20 and whose top is reiterY or reiterY + 19
        // count as marker lines; all other calls pass through untouched.
        if (n > 3 && y2 == reiterY + 20 && (y1 == reiterY || y1 == reiterY + 19))
        {
            int b = b7g$breite(n);
            int start = links + seite * (b + 4);
            // The local breite hides the field; this.breite is the full row width, and the
            // last-tab rule matches the one in b7g$reiter.
            int breite = seite == n - 1 ? this.breite - (n - 1) * (b + 4) : b;
            // The line at reiterY becomes a strip 3 wide at the tab start; the line at reiterY +
            // 19 spans from start + 3 to the tab's right edge.
            if (y1 == reiterY)
            {
                x1 = start;
                x2 = start + 3;
            }
            else
            {
                x1 = start + 3;
                x2 = start + breite;
            }
        }
        g.m_280509_(x1, y1, x2, y2, farbe);
    }

    /** Merkt sich die Werte der eigenen Regeln, damit das Anwenden eines Codes sie nicht ueberschreibt. */
    @Inject(method = "codeAnwenden", at = @At("HEAD"))
    private void b7g$codeVor(CallbackInfo ci)
    {
        b7g$vorher = new HashMap<>();
        for (Regeln.Regel r : Regeln.ALLE)
        {
            // Only keys already present in regeln are saved, so a rule missing before the call
            // keeps whatever the code sets.
            Integer alt = regeln.get(r.key());
            if (alt != null)
            {
                b7g$vorher.put(r.key(), alt);
            }
        }
    }

    @Inject(method = "codeAnwenden", at = @At("TAIL"))
    private void b7g$codeNach(CallbackInfo ci)
    {
        if (b7g$vorher != null)
        {
            // The saved values overwrite whatever codeAnwenden put under the same keys; all other
            // rules keep the values from the code.
            regeln.putAll(b7g$vorher);
        }
        // Reset so that a later call does not restore values from this one.
        b7g$vorher = null;
    }
}
