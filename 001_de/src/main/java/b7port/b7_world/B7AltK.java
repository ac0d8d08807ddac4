package b7port.b7_world;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Gebündelte Client/GUI-Hilfsmethoden. */
public final class B7AltK {
    private B7AltK() {}

    /** Mausposition in skalierten GUI-Koordinaten. */
    public static double getScaledXPos(MouseHandler m, Window w) {
        // The calculation is done in double to avoid integer division; for example, 800 times 400
        // divided by 1600 gives 200.
        return m.m_91589_() * (double) w.m_85445_() / w.m_85443_();
    }

    /** Mausposition in skalierten GUI-Koordinaten. */
    public static double getScaledYPos(MouseHandler m, Window w) {
        return m.m_91594_() * (double) w.m_85446_() / w.m_85444_();
    }

    /** Lineare Suche nach der Tastenbelegung mit diesem Namen; nichts gefunden ⇒ null. */
    public static KeyMapping keyGet(String keyTransName) {
        Minecraft mc = Minecraft.m_91087_();
        // Before the client or its options exist, the result is null.
        if (mc == null || mc.f_91066_ == null || keyTransName == null) return null;
        for (KeyMapping m : mc.f_91066_.f_92059_)
            if (keyTransName.equals(m.m_90860_())) return m;
        return null;
    }

    /** Push/Pop, Verschieben und Skalieren geben den Stack fuer Verkettung zurueck. */
    public static PoseStack pushMatrix(PoseStack pose) { pose.m_85836_(); return pose; }
    public static PoseStack popMatrix(PoseStack pose) { pose.m_85849_(); return pose; }
    public static PoseStack translate(PoseStack pose, float x, float y) {
        // Z stays 0 and the scale keeps z at 1, so depth is unchanged.
        pose.m_252880_(x, y, 0.0f); return pose;
    }
    public static PoseStack scale(PoseStack pose, float sx, float sy) {
        pose.m_85841_(sx, sy, 1.0f); return pose;
    }

    /** Breite und Hoehe werden nicht gebraucht. */
    public static void extractImage(ClientTooltipComponent c, Font font, int x, int y, int w, int h, GuiGraphics gfx) {
        c.m_183452_(font, x, y, gfx);
    }

    /** Zeichnet den Text mit der aktuellen Pose-Matrix und dem Puffer der GuiGraphics. */
    public static void extractText(ClientTooltipComponent c, GuiGraphics gfx, Font font, int x, int y) {
        // The pose on top of the stack at call time is used, so earlier push, translate or scale
        // calls affect placement.
        c.m_142440_(font, x, y, gfx.m_280168_().m_85850_().m_252922_(), gfx.m_280091_());
    }

    /** Rendert alle Renderables des Screens. */
    public static void widgets(Screen screen, GuiGraphics gfx, int mouseX, int mouseY, float delta) {
        for (Renderable w : screen.f_169369_) w.m_88315_(gfx, mouseX, mouseY, delta);
    }

    /** Mit Schatten. */
    public static void textWithWordWrap(GuiGraphics gfx, Font font, FormattedText text, int x, int y, int maxWidth, int color) {
        textWithWordWrap(gfx, font, text, x, y, maxWidth, color, true);
    }

    /** Zeilenumbruch auf {@code maxWidth}, je Zeile 9 Pixel tiefer. */
    public static void textWithWordWrap(GuiGraphics gfx, Font font, FormattedText text, int x, int y, int maxWidth, int color, boolean shadow) {
        for (FormattedCharSequence line : font.m_92923_(text, maxWidth)) {
            gfx.m_280649_(font, line, x, y, color, shadow);
            // The step is a fixed 9 pixels, whatever the font's line height.
            y += 9;
        }
    }

    /**
     * This is x plus width, the first pixel to the right of the widget.
     */
    public static int getRight(AbstractWidget w) { return w.m_252754_() + w.m_5711_(); }
    public static int getBottom(AbstractWidget w) { return w.m_252907_() + w.m_93694_(); }

    /** Setzt Breite, Hoehe, x und y in dieser Reihenfolge. */
    public static void setRectangle(AbstractWidget w, int width, int height, int x, int y) {
        w.m_93674_(width);
        w.setHeight(height);
        w.m_252865_(x);
        w.m_253211_(y);
    }
}
