/*
 * Draws a speech-bubble panel above the hatch in the current ClientTraderHatchReplyState entry,
 * holding the trader's name and a fixed translated message. captureLevelMatrices runs on the Forge
 * client event bus and stores the combined projection and pose matrix at the AFTER_LEVEL stage.
 * render, called with a GuiGraphics, projects the hatch point through that stored matrix into GUI
 * coordinates, then sizes and clamps the panel and draws it with a tail pointing at the hatch.
 * render draws nothing until a capture has happened, and skips any frame where the point or the
 * panel does not fit on screen.
 */
package de.quavero.settlements.runtime.client;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * World-space reply bubble shown above a locked trader hatch.
 */
@Mod.EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT)
public final class TraderHatchReplyRenderer {
    public static final String MESSAGE_KEY = "message.b7_settlements.safezone.hatch_locked";
    /**
     * captureLevelMatrices writes this and render reads it, so a bubble can only appear after the
     * first capture; CLIP is a reused scratch vector for the projected point.
     */
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static final Vector4f CLIP = new Vector4f();
    private static boolean captured;

    @SubscribeEvent
    public static void captureLevelMatrices(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // The projection is multiplied by the pose matrix on its right, so a transformed point
        // goes through the pose first and then through the projection.
        VIEW_PROJECTION.set(event.getProjectionMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
        captured = true;
    }

    private TraderHatchReplyRenderer() {
    }

    public static void render(GuiGraphics graphics) {
        ClientTraderHatchReplyState.Entry reply = ClientTraderHatchReplyState.current();
        if (reply == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_) {
            return;
        }
        Camera camera = minecraft.f_91063_.m_109153_();
        if (!camera.m_90593_()) {
            return;
        }
        BlockPos hatch = reply.payload.hatchPos();
        if (!captured) {
            return;
        }
        Vec3 cameraPosition = camera.m_90583_();
        // The target is the block's horizontal centre, 1.15 blocks above its base, taken relative
        // to the camera position, with w = 1 so it transforms as a point.
        CLIP.set((float) (hatch.m_123341_() + 0.5 - cameraPosition.f_82479_),
                (float) (hatch.m_123342_() + 1.15 - cameraPosition.f_82480_),
                (float) (hatch.m_123343_() + 0.5 - cameraPosition.f_82481_), 1.0F);
        VIEW_PROJECTION.transform(CLIP);
        // Rejects non-finite results, points with w at or below 0.05, and points outside the -w..w
        // range on x or y.
        if (!onScreen(CLIP.x, CLIP.y, CLIP.w)) {
            return;
        }

        // x/w and y/w lie in -1..1 and map onto 0..width and 0..height, with y flipped so +1 is
        // the top; x/w = 0 lands at half the GUI width.
        int anchorX = Math.round((CLIP.x / CLIP.w + 1.0F) * graphics.m_280182_() / 2.0F);
        int anchorY = Math.round((1.0F - CLIP.y / CLIP.w) * graphics.m_280206_() / 2.0F);
        // Text wraps at 218 px or at the GUI width less 24, whichever is smaller; under 40 px,
        // meaning a GUI narrower than 64, nothing is drawn.
        int maxWidth = Math.min(218, graphics.m_280182_() - 24);
        if (maxWidth < 40) {
            return;
        }
        Font font = minecraft.f_91062_;
        List<FormattedCharSequence> body = font.m_92923_(Component.m_237115_(MESSAGE_KEY), maxWidth);
        FormattedCharSequence name = Language.m_128107_().m_5536_(
                font.m_92854_(reply.payload.traderName(), maxWidth));
        int panelWidth = font.m_92724_(name);
        for (FormattedCharSequence line : body) {
            panelWidth = Math.max(panelWidth, font.m_92724_(line));
        }
        // Adds 8 px of padding on each side; text is drawn at left + 8.
        panelWidth += 16;
        // One row for the name plus one per body line, each the line height plus 2, with 12 for
        // padding: two body lines at a 9 px line height give 3 * 11 + 12 = 45.
        int panelHeight = ((body.size() + 1) * (font.f_92710_ + 2)) + 12;
        // Centred on the anchor, then kept 4 px from the right edge; the outer max is applied
        // last, so a panel wider than the screen is pinned 4 px from the left.
        int left = Math.max(4, Math.min(graphics.m_280182_() - panelWidth - 4, anchorX - panelWidth / 2));
        // The 9 px gap above the anchor leaves room for the 6-row tail. The panel never starts
        // above y = 4, and if that pushes the panel and tail past the bottom, the frame is
        // skipped.
        int top = Math.max(4, anchorY - panelHeight - 9);
        if (top + panelHeight + 7 > graphics.m_280206_()) {
            return;
        }

        // Theme border, tail and translucent dark fill.
        graphics.m_280509_(left - 1, top - 1, left + panelWidth + 1, top + panelHeight + 1, 0xFF968E7E);
        graphics.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xEB161513);
        // The apex is kept 6 px inside the left edge and 7 px inside the right, so the 11 px first
        // row of the tail stays under the panel. The rows then narrow by one pixel per side, from
        // apex - 5..apex + 6 at row 0 to apex..apex + 1 at row 5.
        int tailApex = Math.max(left + 6, Math.min(left + panelWidth - 7, anchorX));
        for (int row = 0; row < 6; row++) {
            graphics.m_280509_(tailApex - 5 + row, top + panelHeight + row,
                    tailApex + 6 - row, top + panelHeight + row + 1, 0xFF968E7E);
        }

        graphics.m_280649_(font, name, left + 8, top + 6, 0xFFD4CAB6, false);
        // Body lines start one step below the name and advance by line height plus 2, matching the
        // height reserved in panelHeight.
        int line = top + 6 + font.f_92710_ + 2;
        for (FormattedCharSequence text : body) {
            graphics.m_280649_(font, text, left + 8, line, 0xFFE8E2D6, false);
            line += font.f_92710_ + 2;
        }
    }

    static boolean onScreen(float clipX, float clipY, float clipW) {
        return Float.isFinite(clipX) && Float.isFinite(clipY) && Float.isFinite(clipW)
                && clipW > 0.05F && clipX >= -clipW && clipX <= clipW && clipY >= -clipW && clipY <= clipW;
    }
}
