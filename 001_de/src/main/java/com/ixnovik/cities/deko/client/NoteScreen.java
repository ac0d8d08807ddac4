/*
 * Shows a note as a centred paper card. The variant passed in picks the Paper layout and, through
 * NoteStories, the title and body translation keys. m_7856_ wraps title and body into titleLines
 * and bodyLines, which m_88315_ then draws over the card sprite along with a hint beneath it. Both
 * lists are empty until m_7856_ runs. A mouse click or the key tested in m_7933_ closes the
 * screen.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.NoteStories;

import de.calsator.world.port211.client.GuiPort;
import de.calsator.world.port211.client.KeyEvent;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Small on-screen paper card that reveals the full note text. */
@OnlyIn(Dist.CLIENT)
public final class NoteScreen extends Screen {
    /** Native art and text layout for every paper sprite. */
    private enum Paper {
        /**
         * Arguments in order: sprite name, w, h, text offset from the card's corner (textX,
         * textY), wrap width, line step, ink colour and handwritten flag.
         */
        LINED("lined", 180, 220, 30, 22, 136, 11, 0xFF1D2A5C, true),
        GRID("grid", 180, 216, 22, 24, 140, 10, 0xFF363636, true),
        ENVELOPE("envelope", 184, 214, 22, 30, 140, 10, 0xFF2A2440, true),
        STICKY("sticky", 168, 168, 16, 18, 134, 10, 0xFF151515, true),
        CHILD("child", 196, 172, 18, 20, 160, 11, 0xFFB0303A, false),
        FORM("form", 180, 224, 20, 46, 140, 10, 0xFF202020, false);

        final ResourceLocation texture;
        final int w;
        final int h;
        final int textX;
        final int textY;
        final int textW;
        final int lineH;
        final int ink;
        final boolean handwritten;

        Paper(String name, int w, int h, int textX, int textY, int textW, int lineH, int ink,
              boolean handwritten) {
            // For example, "lined" becomes b7_cities:textures/gui/deko/note_lined.png.
            this.texture = ResourceLocation.fromNamespaceAndPath(
                "b7_cities", "textures/gui/deko/note_" + name + ".png");
            this.w = w;
            this.h = h;
            this.textX = textX;
            this.textY = textY;
            this.textW = textW;
            this.lineH = lineH;
            this.ink = ink;
            this.handwritten = handwritten;
        }
    }

    private final int variant;
    private final Paper paper;
    private List<FormattedCharSequence> titleLines = List.of();
    private List<FormattedCharSequence> bodyLines = List.of();

    public NoteScreen(final int variant) {
        super(Component.m_237115_(NoteStories.titleKey(variant)));
        this.variant = variant;
        // Maps by ordinal, so the constants here must stay in the same order as the enum that
        // NoteStories.paper returns; a mismatch picks the wrong layout or throws.
        this.paper = Paper.values()[NoteStories.paper(variant).ordinal()];
    }

    public static void open(final int variant) {
        Minecraft.m_91087_().m_91152_(new NoteScreen(variant));
    }

    @Override
    protected void m_7856_() {
        final Style body = Style.f_131099_.m_131155_(paper.handwritten);
        final Style title = paper == Paper.FORM
            ? body.m_131136_(true)
            : body.m_131162_(true);
        // FORM titles wrap at w - 60, which is 120 for FORM's 180, because they are drawn from
        // left() + 40 in their own strip. Body text always wraps at textW.
        final int wrapWidth = paper == Paper.FORM ? paper.w - 60 : paper.textW;
        this.titleLines = this.f_96547_.m_92923_(
            Component.m_237115_(NoteStories.titleKey(variant)).m_130948_(title), wrapWidth);
        this.bodyLines = this.f_96547_.m_92923_(
            Component.m_237115_(NoteStories.bodyKey(variant)).m_130948_(body), paper.textW);
    }

    /**
     * Centres the card horizontally; e.g. 480 minus 180 halves to 150.
     */
    private int left() { return (this.f_96543_ - paper.w) / 2; }

    /**
     * Centres vertically, then raises the card by 6 but never above 4. For example, 270 and 220
     * give 19, while 200 and 220 give -16, which is clamped to 4.
     */
    private int top() { return Math.max(4, (this.f_96544_ - paper.h) / 2 - 6); }

    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY,
                                 final float partialTick) {
        this.m_280273_(graphics);
        GuiPort.blitTextured(graphics, paper.texture, left(), top(), 0.0F, 0.0F,
            paper.w + 3, paper.h + 3, paper.w + 3, paper.h + 3, 256, 256, -1);
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY,
                         final float partialTick) {
        // The background is drawn before super and before any text, so the text lands on top of
        // the card.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        int tx = left() + paper.textX;
        // ty is shared: the title advances it, and the body continues from where the title left
        // it.
        int ty = top() + paper.textY;

        // The form paper draws its title in a fixed strip near the top.
        if (paper == Paper.FORM) {
            // The FORM title uses fixed offsets, a fixed colour and a 9-pixel step, and leaves ty
            // untouched. The body therefore starts at FORM's textY of 46, below this strip.
            int formTitleY = top() + 19;
            for (final FormattedCharSequence line : titleLines) {
                graphics.m_280649_(this.f_96547_, line, left() + 40, formTitleY, 0xFF2F4F7A, false);
                formTitleY += 9;
            }
        } else {
            for (final FormattedCharSequence line : titleLines) {
                graphics.m_280649_(this.f_96547_, line, tx, ty + 1, paper.ink, false);
                ty += paper.lineH;
            }
            ty += paper.lineH;  // gap under title
        }

        // Draw body lines only within the paper's text area.
        final int bodyEnd = top() + paper.h - 10;
        for (final FormattedCharSequence line : bodyLines) {
            if (ty + 8 > bodyEnd) {
                break;
            }
            graphics.m_280649_(this.f_96547_, line, tx, ty + 1, paper.ink, false);
            ty += paper.lineH;
        }

        final MutableComponent hint = Component.m_237115_("gui.b7_cities.note.hint");
        // The hint sits 8 below the card but is clamped to 12 above the screen bottom. For
        // example, 19 + 220 + 8 = 247 against 270 - 12 = 258 gives 247.
        graphics.m_280653_(this.f_96547_, hint, this.f_96543_ / 2,
            Math.min(this.f_96544_ - 12, top() + paper.h + 8), 0xFFBFBFBF);
    }

    @Override
    public Component m_142562_() {
        // Combines the title with the full body text through CommonComponents.m_178396_,
        // unaffected by the clipping in m_88315_.
        return CommonComponents.m_178396_(this.m_96636_(),
            Component.m_237115_(NoteStories.bodyKey(variant)));
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // Any click on the card closes it.
        this.m_7379_();
        // Reports the click as handled whatever the button or position.
        return true;
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        final KeyEvent event = new KeyEvent(keyCode, scanCode, modifiers);
        // Only a key matching the f_92092_ mapping closes the card here. Every other key goes to
        // Screen's own handling.
        if (this.f_96541_.f_91066_.f_92092_.m_90832_(event.key(), event.scancode())) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }

    public boolean isInGameUi() { return true; }
}
