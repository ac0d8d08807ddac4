/*
 * Draws a trail radar strip from TrailRadarApi.view() and returns its height so the caller can
 * place what follows beneath it. It draws nothing and returns 0 when minecraft.f_91074_ is null,
 * the phase is HIDDEN, or the view's dimension string differs from the client's. The non-tracking
 * phases draw a 13 px strip with a single label. TRACKING draws a 23 px strip with one paw per
 * marker, each offset from the centre by CompassMath, plus a second line naming the nearest
 * marker's species and distance.
 */
package de.quavero.settlements.runtime.client;

import de.ixvenia.dtccore.api.TrailRadarApi;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Trail radar strip with paw markers and the nearest trail. */
final class TrailRadarLayer {
    static final int COLOR = TraderUiTheme.GOOD;
    private static final String[] PAW = {
        "010010", "111111", "010010", "001100", "011110", "111111", "011110"
    };

    private TrailRadarLayer() {
    }

    static int draw(GuiGraphics graphics, Minecraft minecraft, int x, int y, int width) {
        TrailRadarApi.View trail = TrailRadarApi.view();
        if (minecraft.f_91074_ == null || trail.phase() == TrailRadarApi.Phase.HIDDEN
                || !trail.dimension().equals(minecraft.f_91074_.m_9236_().m_46472_().m_135782_().toString())) {
            return 0;
        }
        boolean tracking = trail.phase() == TrailRadarApi.Phase.TRACKING;
        int height = tracking ? 23 : 13;
        // The fill and outline use height - 1, leaving a 1 px gap below the strip inside the
        // returned height.
        graphics.m_280509_(x, y, x + width, y + height - 1, ClientRadarState.PANEL_DEEP);
        graphics.m_280637_(x, y, width, height - 1, TraderUiTheme.PANEL_BORDER);

        if (!tracking) {
            Component text = trail.phase() == TrailRadarApi.Phase.SEARCHING
                    ? Component.m_237110_("radar.b7_settlements.trail.searching",
                    (trail.remainingTicks() + 19) / 20)
                    : Component.m_237115_("radar.b7_settlements.trail.none");
            label(graphics, minecraft, text.getString(), x + 4, y + 3, width - 8);
            return height;
        }

        int centerX = x + width / 2;
        // The compass radius leaves 8 px at each side; the paw uses radius - 3 and shifts left 3
        // px to centre its 6 px width.
        int compassRadius = width / 2 - 8;
        TrailRadarApi.Marker nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (TrailRadarApi.Marker marker : (List<TrailRadarApi.Marker>) (List) trail.markers()) {
            double dx = marker.x() - minecraft.f_91074_.m_20185_();
            double dz = marker.z() - minecraft.f_91074_.m_20189_();
            // Distance is horizontal only, built from the x and z differences.
            double distance = Math.sqrt(dx * dx + dz * dz);
            double relative = CompassMath.relativeDegrees(
                    minecraft.f_91074_.m_20185_(), minecraft.f_91074_.m_20189_(),
                    minecraft.f_91074_.m_146908_(), marker.x(), marker.z());
            paw(graphics, centerX + CompassMath.compassOffset(relative, compassRadius - 3) - 3, y + 2);
            // The strict comparison keeps the first marker among equally distant ones.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = marker;
            }
        }
        if (nearest != null) {
            // A species id such as a:b becomes the translation key entity.a.b.
            String species = Component.m_237115_("entity."
                    + nearest.species().replace(':', '.')).getString();
            label(graphics, minecraft,
                    Component.m_237110_("radar.b7_settlements.trail.nearest", species,
                            Math.round(nearestDistance)).getString(), x + 4, y + 13, width - 8);
        }
        return height;
    }

    private static void paw(GuiGraphics graphics, int left, int top) {
        // Each '1' in the pattern fills one pixel, giving a 6x7 marker whose top sits 2 px below
        // the strip.
        for (int y = 0; y < PAW.length; y++) {
            for (int x = 0; x < PAW[y].length(); x++) {
                if (PAW[y].charAt(x) == '1') {
                    graphics.m_280509_(left + x, top + y, left + x + 1, top + y + 1, COLOR);
                }
            }
        }
    }

    private static void label(GuiGraphics graphics, Minecraft minecraft, String text,
                              int x, int y, int width) {
        final float scale = 0.65F;
        // The pose stack is saved, translated and scaled to 65%, then restored after the text is
        // drawn so the transform does not reach later drawing.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        graphics.m_280614_(minecraft.f_91062_,
                Component.m_237113_(ClientRadarState.fit(minecraft.f_91062_,
                        text, (int) (width / scale))), 0, 0, TrailRadarLayer.COLOR, false);
        graphics.m_280168_().m_85849_();
    }
}
