/*
 * Draws a compass strip of recovery markers. Markers in the player's dimension become backpack
 * icons placed by bearing, the nearest horizontal distance is printed on the right, and a
 * dimension icon flags markers elsewhere. draw returns the height it used, or 0 when it drew
 * nothing, so a caller can stack this strip under other content.
 */
package de.quavero.settlements.runtime.client;

import de.ixvenia.dtccore.api.RecoveryRadarApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Strip showing local recovery markers as backpack icons on a compass, with the nearest distance. */
final class RecoveryRadarLayer {

  static final int HEIGHT = 13;
  /**
   * Each string is one pixel row of the 9-wide, 10-tall icon; '1', '2' and '3' pick OUTLINE,
   * CANVAS and HIGHLIGHT, and any other character leaves that pixel undrawn.
   */
  static final String[] BACKPACK = {
      "000111000",
      "001000100",
      "011333110",
      "122222221",
      "123333321",
      "122111221",
      "122131221",
      "122111221",
      "012222210",
      "001111100"
  };
  static final int OUTLINE = 0xFF0D0C0B;
  static final int CANVAS = 0xFFD4CAB6;
  static final int HIGHLIGHT = 0xFFE8E2D6;

  private RecoveryRadarLayer() {
  }

  static int draw(GuiGraphics graphics, Minecraft minecraft, int left, int top, int width) {
    var markers = RecoveryRadarApi.markers();
    if (markers.isEmpty() || minecraft.f_91074_ == null) {
      return 0;
    }
    graphics.m_280509_(left, top, left + width, top + HEIGHT - 1, ClientRadarState.PANEL_DEEP);
    graphics.m_280637_(left, top, width, 12, 0xFF6C675C);
    String playerDimension = minecraft.f_91074_.m_9236_().m_46472_().m_135782_().toString();
    // For width 100, iconLeft is left + 36 and halfSpan is 28, so compassOffset receives a span of
    // 24.
    int iconLeft = left + (width - 28) / 2;
    int halfSpan = (width - 28) / 2 - 8;
    double nearest = Double.POSITIVE_INFINITY;
    boolean foreign = false;
    for (var marker : markers) {
      if (!playerDimension.equals(marker.dimension())) {
        foreign = true;
        continue;
      }
      int offset = CompassMath.compassOffset(CompassMath.relativeDegrees(minecraft.f_91074_.m_20185_(),
          minecraft.f_91074_.m_20189_(), minecraft.f_91074_.m_146908_(), marker.x() + 0.5D, marker.z() + 0.5D),
          halfSpan - 4);
      drawIcon(graphics, iconLeft + offset - 4, top + 1);
      // Distance is measured to the block centre (+0.5) in X and Z only, the same point used for
      // the bearing.
      double deltaX = minecraft.f_91074_.m_20185_() - (marker.x() + 0.5D);
      double deltaZ = minecraft.f_91074_.m_20189_() - (marker.z() + 0.5D);
      nearest = Math.min(nearest, Math.sqrt(deltaX * deltaX + deltaZ * deltaZ));
    }
    // If every marker is in another dimension, nearest stays infinite: the text reads "--" and one
    // icon is drawn at the zero-offset position.
    String distance = Double.isFinite(nearest)
        ? Math.round(nearest) + "m"
        : "--";
    if (!Double.isFinite(nearest)) {
      drawIcon(graphics, iconLeft - 4, top + 1);
    }
    if (foreign) {
      DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.DIMENSION, left + 3, top + 2, 1, HIGHLIGHT);
    }
    int distanceWidth = DtcTinyFont.width(distance);
    DtcTinyFont.draw(graphics, distance, left + width - distanceWidth - 3, top + 4, HIGHLIGHT);
    return HEIGHT;
  }

  private static void drawIcon(GuiGraphics graphics, int left, int top) {
    for (int y = 0; y < BACKPACK.length; y++) {
      for (int x = 0; x < BACKPACK[y].length(); x++) {
        int color = switch (BACKPACK[y].charAt(x)) {
          case '1' -> OUTLINE;
          case '2' -> CANVAS;
          case '3' -> HIGHLIGHT;
          default -> 0;
        };
        if (color != 0) {
          graphics.m_280509_(left + x, top + y, left + x + 1, top + y + 1, color);
        }
      }
    }
  }
}
