package de.quavero.dtc.biomes.worldgen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseSettings;

/**
 * Vorläufige Oberflächenhöhe einer Spalte: die Dichtefunktion des NoiseChunk
 * wird von oben nach unten in Zellhöhen-Schritten abgetastet, bis die erste
 * Zelle über der Schranke liegt. Ergebnisse landen im gemeinsamen
 * Spalten-Puffer des NoiseChunk, soweit vorhanden.
 */
public final class B7Vorflaeche {

    /** Dichte-Schranke für die erste feste Zelle. */
    private static final double SCHRANKE = 0.390625;

    /**
     * Cap of 262144 entries. At the cap the whole buffer is cleared; no single entries are
     * evicted.
     */
    private static final int MAX_GETEILT = 1 << 18;

    /**
     * Identity of the server that voll was computed for; a different server forces recomputation.
     */
    private static volatile Object server;
    private static volatile NoiseSettings voll;
    private static volatile Field fDichte;
    private static volatile Field fGrenzen;
    private static volatile Field fGeteilt;
    /** null, wenn der NoiseChunk kein CONSTRUCTING_SHARED-Feld führt. */
    private static volatile Field fImBau;

    private B7Vorflaeche() {
    }

    /** Oberflächenhöhe der Quart-Spalte von (x, z), sonst Integer.MAX_VALUE. */
    public static int wert(NoiseChunk chunk, int x, int z) {
        // The key uses qx and qz, so all x, z that convert to the same pair share one cached
        // value.
        int qx = QuartPos.m_175402_(QuartPos.m_175400_(x));
        int qz = QuartPos.m_175402_(QuartPos.m_175400_(z));
        long spalte = ColumnPos.m_143197_(qx, qz);
        // Must run first: fGeteilt and fImBau are null until felder has succeeded.
        felder(chunk);
        // Gemeinsamer Puffer des NoiseChunk, sonst der des gerade im Bau
        // befindlichen NoiseChunk dieses Threads.
        Map<Long, Integer> geteilt = null;
        try {
            // An unreadable field leaves geteilt null, so the value is computed on every call and
            // never cached. fImBau is read as a static ThreadLocal.
            geteilt = (Map<Long, Integer>) fGeteilt.get(chunk);
            if (geteilt == null && fImBau != null) {
                geteilt = (Map<Long, Integer>) ((ThreadLocal) fImBau.get(null)).get();
            }
        } catch (ReflectiveOperationException ignore) {
        }
        if (geteilt != null) {
            Integer treffer = geteilt.get(spalte);
            if (treffer != null) {
                return treffer;
            }
        }
        // A miss result of Integer.MAX_VALUE is cached like any other height.
        int errechnet = suche(chunk, qx, qz);
        if (geteilt != null) {
            if (geteilt.size() >= MAX_GETEILT) {
                // Puffer voll: leeren, damit er nicht unbegrenzt wächst.
                geteilt.clear();
            }
            geteilt.put(spalte, errechnet);
        }
        return errechnet;
    }

    /**
     * Tastet die Spalte absteigend in Zellhöhen-Schritten ab und liefert die
     * erste Höhe mit Dichte über der Schranke; ohne Treffer Integer.MAX_VALUE.
     */
    static int suche(NoiseChunk chunk, int x, int z) {
        // y starts at stRaster plus f_64508_() and steps down by stQuader while y >= stRaster. For
        // example, stRaster -64, f_64508_ 384 and step 8 give 49 samples, from 320 down to -64.
        try {
            DensityFunction dichte = (DensityFunction) fDichte.get(chunk);
            NoiseSettings grenzen = grenzen((NoiseSettings) fGrenzen.get(chunk));
            int stRaster = grenzen.f_158688_();
            int stQuader = grenzen.m_189212_();
            int y = stRaster + grenzen.f_64508_();
            while (y >= stRaster) {
                // Strictly greater than SCHRANKE. The result is always a sampled step, not an
                // exact block height.
                if (dichte.m_207386_(new DensityFunction.SinglePointContext(x, y, z)) > SCHRANKE) {
                    return y;
                }
                y -= stQuader;
            }
            return Integer.MAX_VALUE;
        } catch (ReflectiveOperationException e) {
            // Reflective failures become unchecked, so callers of wert see them as
            // IllegalStateException.
            throw new IllegalStateException("B7Vorflaeche: NoiseChunk-Felder nicht lesbar", e);
        }
    }

    /**
     * Die Settings der ganzen Welthöhe, wenn sie dieselbe Zellhöhe haben und
     * die Grenzen der übergebenen Settings umschließen; sonst die übergebenen.
     */
    static NoiseSettings grenzen(NoiseSettings welt) {
        NoiseSettings voll = voll();
        // Substitution happens only with equal step size, so the sampling grid stays aligned.
        if (voll == null || voll.m_189212_() != welt.m_189212_()) {
            return welt;
        }
        int wDeckel = welt.f_158688_() + welt.f_64508_();
        int vDeckel = voll.f_158688_() + voll.f_64508_();
        // voll must enclose welt. For example, welt 0..256 inside voll -64..320 returns voll.
        if (voll.f_158688_() <= welt.f_158688_() && vDeckel >= wDeckel) {
            return voll;
        }
        return welt;
    }

    /**
     * Die Noise-Settings der Oberwelt des laufenden Servers, auf dessen
     * Welthöhe geklammert; pro Server zwischengespeichert. Ohne Server der
     * zuletzt gemerkte Wert.
     */
    static NoiseSettings voll() {
        // Without a running server the last remembered value is returned, which is null before the
        // first success.
        Object aktuell = aktuellerServer();
        if (aktuell == null) {
            return voll;
        }
        if (aktuell == server && voll != null) {
            return voll;
        }
        NoiseSettings neu = null;
        if (aktuell instanceof MinecraftServer ms) {
            ServerLevel welt = ms.m_129783_();
            if (welt != null && welt.m_7726_().m_8481_()
                    instanceof NoiseBasedChunkGenerator nc) {
                neu = nc.m_224341_().m_203334_().f_64439_().m_224530_(welt);
            }
        }
        if (neu != null) {
            // Logged only on the first successful computation.
            if (voll == null) {
                System.out.println("B7_VORFLAECHE ganze Welthoehe minY=" + neu.f_158688_()
                        + " hoehe=" + neu.f_64508_());
            }
            voll = neu;
            server = aktuell;
        }
        // On failure, server stays unchanged, so the next call with a server tries again.
        return neu != null ? neu : voll;
    }

    /** Der laufende Server über die ServerLifecycleHooks von NeoForge oder Forge, sonst null. */
    private static Object aktuellerServer() {
        // NeoForge is tried first. Any Throwable moves on to Forge, but a null returned by
        // NeoForge ends the search without trying Forge.
        for (String hooks : new String[]{"net.neoforged.neoforge.server.ServerLifecycleHooks",
                "net.minecraftforge.server.ServerLifecycleHooks"}) {
            try {
                return Class.forName(hooks).getMethod("getCurrentServer").invoke(null);
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    private static void felder(NoiseChunk chunk) {
        // Double-checked locking. fGeteilt is written last, so once it is non-null the other
        // fields are set and visible through volatile.
        if (fGeteilt != null) {
            return;
        }
        synchronized (B7Vorflaeche.class) {
            if (fGeteilt != null) {
                return;
            }
            Field dichte = null;
            Field grenzen = null;
            // Exactly one instance field of each exact type is required. Subtypes don't count; two
            // or none throw.
            for (Field f : NoiseChunk.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (f.getType() == DensityFunction.class) {
                    if (dichte != null) {
                        throw new IllegalStateException("B7Vorflaeche: zwei DensityFunction-Felder in NoiseChunk");
                    }
                    dichte = f;
                }
                if (f.getType() == NoiseSettings.class) {
                    if (grenzen != null) {
                        throw new IllegalStateException("B7Vorflaeche: zwei NoiseSettings-Felder in NoiseChunk");
                    }
                    grenzen = f;
                }
            }
            if (dichte == null || grenzen == null) {
                throw new IllegalStateException("B7Vorflaeche: NoiseChunk-Felder fehlen");
            }
            dichte.setAccessible(true);
            grenzen.setAccessible(true);
            // sharedPreliminarySurface ist Pflicht, CONSTRUCTING_SHARED optional.
            Field geteilt;
            Field imBau = null;
            try {
                // Looked up on the runtime class of chunk, not on NoiseChunk itself.
                geteilt = chunk.getClass().getDeclaredField("sharedPreliminarySurface");
                geteilt.setAccessible(true);
                try {
                    imBau = chunk.getClass().getDeclaredField("CONSTRUCTING_SHARED");
                    imBau.setAccessible(true);
                } catch (NoSuchFieldException ignore) {
                }
            } catch (NoSuchFieldException e) {
                // Every failure throws before fGeteilt is set, so the next call repeats the whole
                // scan.
                throw new IllegalStateException("B7Vorflaeche: sharedPreliminarySurface fehlt", e);
            }
            fDichte = dichte;
            fGrenzen = grenzen;
            fImBau = imBau;
            fGeteilt = geteilt;
        }
    }
}
