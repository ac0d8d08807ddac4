/*
 * Stateless static wrappers that the rest of the package calls to reach a player's level and
 * server, to send components to a player, to build clickable command buttons, to spawn coloured
 * dust particles and to run small queries on the server.
 */
package de.calsator.gemeinschaft;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/** Kleine Brücken zu Minecrafts Namen. */
public final class Mc {
  private Mc() {}

  public static String dim(Level level) {
    return level.m_46472_().m_135782_().toString();
  }

  public static ServerLevel level(ServerPlayer p) {
    return p.m_284548_();
  }

  public static MinecraftServer server(ServerPlayer p) {
    return p.m_284548_().m_7654_();
  }

  public static MutableComponent knopf(String key, String befehl, int farbe) {
    // The style gets farbe, a RUN_COMMAND click event carrying befehl, and a hover event whose
    // component is built from befehl itself.
    return Component.m_237115_(key).m_130938_(s -> s.m_178520_(farbe)
        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, befehl))
        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(befehl))));
  }

  public static void partikel(ServerPlayer p, double x, double y, double z, int rgb) {
    // rgb is split into its red, green and blue bytes and each is scaled to 0..1, so 0xFF8000
    // gives (1.0, about 0.502, 0.0); 1.6F is the dust scale.
    p.m_284548_().m_8624_(p, new DustParticleOptions(new Vector3f(
        ((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F, (rgb & 255) / 255.0F), 1.6F),
        true, x, y, z, 1, 0, 0, 0, 0);
  }

  public static void leiste(ServerPlayer p, Component c) {
    p.m_5661_(c, true);
  }

  public static void chat(ServerPlayer p, Component c) {
    p.m_213846_(c);
  }

  public static long tick(MinecraftServer s) {
    return s.m_129783_().m_46467_();
  }

  /** Mehrspieler: dedizierter Server oder geöffnete Welt. */
  public static boolean mehrspieler(MinecraftServer s) {
    return s.m_6982_() || s.m_6992_();
  }
}
