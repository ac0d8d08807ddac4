/*
 * Renders one generated town area as a PNG: a b×t pixel map plus a 40-pixel caption strip
 * underneath. Callers set the thread-local origin and building classes on the same thread before
 * calling schreiben. Layers are painted in a fixed order (district cells, filler areas, lots,
 * streets, then the 100-unit grid), so each later layer covers the earlier ones. Any failure while
 * drawing or writing is caught and logged, never thrown to the caller.
 */
package de.calsator.stadtbild.plan;

import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import de.calsator.stadtbild.B7Stadtbild;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Die erzeugte Stadt wird als Bild aufgeschrieben – nicht hübsch, sondern zum
 * Lesen. Jedes Viertel bekommt seinen Farbton, jedes Haus seine Nutzungsfarbe
 * (Laden rot, Dienst blau, Gewerbe rosa, Industrie und Lager grau, Wohnen
 * gelb-orange, Sonder violett …), Straßen hell mit der Breite ihrer Klasse.
 *
 * <p>Schalter: {@code -Db7.stadtbild.planbild}. Das Bild landet als
 * {@code plan_<Kennung>.png} im Verzeichnis aus {@code b7.shots.out} (sonst
 * im Arbeitsverzeichnis). Zahlen am Rand: Weltkoordinaten, damit man Häuser
 * mit Bildstellen verknüpfen kann.</p>
 */
public final class Planbild {

  /**
   * Only static members are used, so no instances are made.
   */
  private Planbild() {
  }

  /** Schalter {@code -Db7.stadtbild.planbild}. */
  public static final boolean AN = Boolean.getBoolean("b7.stadtbild.planbild");

  /** Weltursprung des gerade gezeichneten Bereichs: Bildpixel + Ursprung = Welt. */
  public static final ThreadLocal<int[]> URSPRUNG = new ThreadLocal<>();
  /** buildingId → Nutzungsklasse (für die Hausfarben). */
  public static final ThreadLocal<Map<String, Nutzung.Klasse>> KLASSEN =
      ThreadLocal.withInitial(HashMap::new);

  /** Farbtöne je Viertelnummer 0..8. */
  static final Color[] VIERTEL = {
      new Color(30, 30, 30),
      new Color(190, 140, 110),
      new Color(245, 170, 190),
      new Color(245, 215, 170),
      new Color(225, 235, 190),
      new Color(170, 225, 215),
      new Color(150, 150, 175),
      new Color(235, 235, 120),
      new Color(200, 180, 235),
  };

  /**
   * A missing class gives magenta, which marks a lot whose use could not be found.
   */
  static Color klasse(Nutzung.Klasse k) {
    if (k == null) {
      return Color.MAGENTA;
    }
    return switch (k) {
      case WOHN_DICHT -> new Color(240, 150, 30);
      case WOHN_HAUS -> new Color(230, 190, 60);
      case WOHN_LAND -> new Color(200, 110, 20);
      case HOF -> new Color(120, 70, 20);
      case LADEN -> new Color(220, 40, 40);
      case DIENST -> new Color(40, 90, 220);
      case GEWERBE -> new Color(230, 120, 160);
      case INDUSTRIE -> new Color(50, 50, 70);
      case LAGER -> new Color(90, 90, 110);
      case KLINIK -> Color.WHITE;
      case SONDER -> new Color(140, 40, 180);
      case ZENTRUM -> new Color(160, 20, 60);
    };
  }

  /**
   * Matches the filler kind text exactly; any kind not listed gets neutral grey.
   */
  static Color fueller(String art) {
    return switch (art) {
      case "park", "garten_klein", "kleingarten", "laube", "grillplatz", "spielplatz", "friedhof" ->
        new Color(70, 150, 60);
      case "acker" -> new Color(200, 180, 60);
      case "weide", "wiese" -> new Color(110, 190, 70);
      case "wohnhaus", "siedlungshaus", "altbau", "stadthaus" -> new Color(230, 170, 90);
      case "werkstatt", "lager", "containerlager", "schrott", "holzlager",
           "garagen", "garagenhof", "trafo" -> new Color(120, 120, 140);
      case "huehnerhof", "bauernhof", "gewaechshaus" -> new Color(150, 90, 40);
      case "markt", "kiosk", "imbiss", "biergarten", "tankstelle" -> new Color(240, 90, 90);
      default -> new Color(170, 170, 170);
    };
  }

  /**
   * Schreibt das Bild. Wirft nie weiter: Fehler werden nur protokolliert.
   */
  public static void schreiben(int b, int t, boolean[] gefuellt, byte[] viertel,
                               List<V5Street> strassen, List<V5TownPlan.Lot> lots,
                               List<V5TownPlan.Filler> fueller, String kennung, String art) {
    try {
      int[] u = URSPRUNG.get();
      // Without an origin set on this thread, pixel coordinates and world coordinates are the
      // same.
      int x0 = u == null ? 0 : u[0];
      int z0 = u == null ? 0 : u[1];
      // The 40 extra rows below the map hold the caption written at t + 28.
      BufferedImage bild = new BufferedImage(b, t + 40, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = bild.createGraphics();
      g.setColor(new Color(25, 25, 25));
      g.fillRect(0, 0, bild.getWidth(), bild.getHeight());
      // Gefüllte Fläche: Viertelfarben; ohne Viertelangaben gilt Farbe 0.
      for (int z = 0; z < t; z++) {
        for (int x = 0; x < b; x++) {
          // gefuellt and viertel are row-major arrays of length at least b·t, indexed x + z·b.
          int idx = x + z * b;
          if (gefuellt[idx]) {
            // District numbers are clamped into the colour table: 12 becomes 8 and -3 becomes 0,
            // so bad data cannot index outside VIERTEL.
            int v = viertel == null ? 0 : Math.max(0, Math.min(VIERTEL.length - 1, viertel[idx]));
            bild.setRGB(x, z, VIERTEL[v].getRGB());
          }
        }
      }
      // Antialiasing only affects the shape drawing below; the district pixels above are written
      // straight with setRGB.
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Grünzeug und Plätze: nach Art gefärbt.
      for (V5TownPlan.Filler f : fueller) {
        g.setColor(fueller(f.kind()));
        g.fillRect(f.x0(), f.z0(), f.w(), f.h());
      }
      // Parzellen: Nutzungsfarbe, schwarze Umrandung.
      Map<String, Nutzung.Klasse> klassen = KLASSEN.get();
      // Lots are drawn after the fillers, so a building covers any green area under it.
      for (V5TownPlan.Lot l : lots) {
        Nutzung.Klasse k = klassen.get(l.buildingId());
        // A lot missing from KLASSEN has its class worked out from its building id and larger
        // side, but only when the id contains a colon; otherwise it stays null and is drawn
        // magenta.
        if (k == null && l.buildingId().contains(":")) {
          // Unbekannte Klasse: aus der Bau-Kennung geraten.
          k = Nutzung.klasse(l.buildingId(), "?", Math.max(l.w(), l.h()));
        }
        g.setColor(klasse(k));
        g.fillRect(l.x0(), l.z0(), l.w(), l.h());
        g.setColor(Color.BLACK);
        // The black outline is drawn after the fill so neighbouring lots stay visibly separate.
        g.drawRect(l.x0(), l.z0(), l.w(), l.h());
      }
      // Straßen: hell, Breite nach Klasse.
      for (V5Street s : strassen) {
        // Stroke width is chosen by the street kind's enum constant name; any other name gets 5
        // pixels.
        String klasse = s.kind().name();
        float stift = switch (klasse) {
          case "MAIN" -> 9f;
          case "RING" -> 8f;
          case "LOCAL" -> 6f;
          case "LANE" -> 4f;
          case "SERVICE" -> 3f;
          case "FUSSWEG" -> 2f;
          default -> 5f;
        };
        g.setStroke(new BasicStroke(stift, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(klasse.equals("MAIN") ? new Color(250, 250, 250)
            : klasse.equals("FUSSWEG") ? new Color(160, 140, 100) : new Color(205, 205, 205));
        // Connects the points at indices 0, 4, 8, … with straight lines. With size 10 it draws 0→4
        // and 4→8, and nothing after index 8. Coordinates are truncated to int.
        for (int i = 4; i < s.size(); i += 4) {
          g.drawLine((int) s.x(i - 4), (int) s.z(i - 4), (int) s.x(i), (int) s.z(i));
        }
      }
      // Wegmarken: Weltkoordinaten auf 100er-Linien.
      g.setStroke(new BasicStroke(1f));
      g.setFont(new Font("SansSerif", Font.PLAIN, 11));
      // Starts at the first multiple of 100 at or above the origin. For x0 = -250, ceil(-2.5) = -2
      // gives -200, drawn at pixel 50.
      for (int m = (int) Math.ceil(x0 / 100.0) * 100; m < x0 + b; m += 100) {
        g.setColor(new Color(0, 0, 0, 70));
        // Subtracting the origin turns the world coordinate back into an image column.
        g.drawLine(m - x0, 0, m - x0, t);
        g.setColor(Color.WHITE);
        g.drawString(Integer.toString(m), m - x0 + 2, 12);
      }
      for (int m = (int) Math.ceil(z0 / 100.0) * 100; m < z0 + t; m += 100) {
        g.setColor(new Color(0, 0, 0, 70));
        g.drawLine(0, m - z0, b, m - z0);
        g.setColor(Color.WHITE);
        // Row labels sit 2 pixels above their grid line.
        g.drawString(Integer.toString(m), 2, m - z0 - 2);
      }
      g.setColor(Color.WHITE);
      g.setFont(new Font("SansSerif", Font.BOLD, 20));
      g.drawString(kennung + "  " + art + "  Ursprung " + x0 + " / " + z0, 8, t + 28);
      g.dispose();
      String wo = System.getProperty("b7.shots.out");
      Path dir = wo != null ? Path.of(wo) : Path.of(".");
      // The directory is created first so the write does not fail when the output folder does not
      // exist yet.
      Files.createDirectories(dir);
      ImageIO.write(bild, "png", dir.resolve("plan_" + kennung + ".png").toFile());
      B7Stadtbild.LOGGER.info("B7STADTBILD Planbild {} ({}), Ursprung {} / {}, {}×{}",
          kennung, art, x0, z0, b, t);
    } catch (Throwable fehler) {
      B7Stadtbild.LOGGER.warn("B7STADTBILD Planbild {} nicht geschrieben: {}", kennung, fehler.toString());
    }
  }
}
