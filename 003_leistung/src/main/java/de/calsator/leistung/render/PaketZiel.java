/*
 * Reuses the result of the wrapped Player to Optional<ItemEntity> lookup between anfang and ende
 * on the thread that called anfang, returning the stored Optional while player, level, game time,
 * alive and spectator flags and exact eye position and view vector all match the last call. Calls
 * outside that bracket, on other threads or with a null player go straight to the operation. ende
 * clears the stored result, so nothing survives past one bracket.
 */
package de.calsator.leistung.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Optional;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PaketZiel {
  private static Thread faden;
  private static boolean drin;
  private static Optional<ItemEntity> ergebnis;
  private static Player spieler;
  private static Level welt;
  private static long zeit;
  private static long ex;
  private static long ey;
  private static long ez;
  private static long bx;
  private static long by;
  private static long bz;
  private static boolean lebt;
  private static boolean zuschauer;

  private PaketZiel() {
  }

  public static void anfang() {
    vergiss();
    faden = Thread.currentThread();
    drin = true;
  }

  public static void ende() {
    drin = false;
    faden = null;
    vergiss();
  }

  private static void vergiss() {
    ergebnis = null;
    spieler = null;
    welt = null;
  }

  public static Optional<ItemEntity> finde(Player spieler, Operation<Optional<ItemEntity>> operation) {
    if (!drin || spieler == null || Thread.currentThread() != faden) {
      return operation.call(spieler);
    }

    Level level = spieler.level();
    Vec3 auge = spieler.getEyePosition();
    Vec3 blick = spieler.getViewVector(1.0f);
    // Long.MIN_VALUE marks a missing level so it still forms part of the key.
    long zeitstand = level == null ? Long.MIN_VALUE : level.getGameTime();
    boolean lebt = spieler.isAlive();
    boolean zuschauer = spieler.isSpectator();
    // Raw bits make the match exact: 0.0 and -0.0 differ, and identical NaN bits match.
    long ex = Double.doubleToRawLongBits(auge.x);
    long ey = Double.doubleToRawLongBits(auge.y);
    long ez = Double.doubleToRawLongBits(auge.z);
    long bx = Double.doubleToRawLongBits(blick.x);
    long by = Double.doubleToRawLongBits(blick.y);
    long bz = Double.doubleToRawLongBits(blick.z);

    if (ergebnis != null
        && spieler == PaketZiel.spieler
        && level == welt
        && zeitstand == zeit
        && lebt == PaketZiel.lebt
        && zuschauer == PaketZiel.zuschauer
        && ex == PaketZiel.ex
        && ey == PaketZiel.ey
        && ez == PaketZiel.ez
        && bx == PaketZiel.bx
        && by == PaketZiel.by
        && bz == PaketZiel.bz) {
      Aktiv.melde(Aktiv.PAKET);
      return ergebnis;
    }

    Optional<ItemEntity> ergebnis = operation.call(spieler);
    // Checked again after the call, so if the wrapped lookup ends the bracket nothing is stored.
    if (drin && Thread.currentThread() == faden) {
      PaketZiel.ergebnis = ergebnis;
      PaketZiel.spieler = spieler;
      PaketZiel.welt = level;
      PaketZiel.zeit = zeitstand;
      PaketZiel.lebt = lebt;
      PaketZiel.zuschauer = zuschauer;
      PaketZiel.ex = ex;
      PaketZiel.ey = ey;
      PaketZiel.ez = ez;
      PaketZiel.bx = bx;
      PaketZiel.by = by;
      PaketZiel.bz = bz;
    }
    return ergebnis;
  }
}
