/*
 * Makes the block-building object implement Puffer. Each b7$ accessor hands out a shadowed field,
 * filler data or a shadowed helper method. It also hooks three points of the build. In the
 * constructor, just before the palette comes from Pal.of, Stadtpalette.grundstueck receives the
 * role name and the filler's rectangle and kind. In layTimed, Hauspruefer.vorCommit sees the
 * buffer just before commit(). On return, Stadtpalette.fertig runs first, then
 * Hauspruefer.nachCommit with the boolean result. Entries of outside are Out objects reached
 * through cached method handles.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5TownPlan;

import de.calsator.stadtbild.haus.Hauspruefer;
import de.calsator.stadtbild.haus.Puffer;
import de.calsator.stadtbild.haus.Stadtpalette;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Macht {@code V6Bauten} als {@link Puffer} zugaenglich und haengt Stadtpalette und
 * Hauspruefer in den Bau ein: Grundstueck beim Anlegen der Palette, Pruefung vor
 * {@code commit()} und Abschluss nach {@code layTimed}.
 */
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten")
public abstract class HausPrueferMixin implements Puffer {

    /**
     * The accessors return these array and BitSet references themselves, so writes through
     * b7$zellen, b7$boden, b7$marken or b7$reserviert change the live build state.
     */
    @Shadow @Final private BlockState[] cell;
    @Shadow @Final private BlockState[] floor;
    @Shadow @Final private byte[] tag;
    @Shadow @Final private BitSet reserved;
    @Shadow @Final private V5TownPlan.Filler filler;
    @Shadow @Final int A;
    @Shadow @Final int D;
    @Shadow @Final private long seed;
    @Shadow @Final static AtomicLong NANOS;
    @Shadow @Final private List<List<Object>> outside; // Eintraege vom Typ {@code Out}: {@code a, d, y, state}

    /**
     * The cached Out constructor taking (int a, int d, int y, BlockState). b7$aussen creates it on
     * first use.
     */
    @Unique private static MethodHandle f;
    /**
     * The cached Out accessors a, d, y and state, read by index 0 to 3 in b7$aussenListe.
     */
    @Unique private static MethodHandle[] outf;

    // ---------------------------------------------------------------
    // Puffer: Zugriffe auf den Bauzustand
    // ---------------------------------------------------------------

    @Override public BlockState[] b7$zellen() { return cell; }
    @Override public BlockState[] b7$boden() { return floor; }
    @Override public byte[] b7$marken() { return tag; }
    @Override public BitSet b7$reserviert() { return reserved; }
    @Override public int b7$A() { return A; }
    @Override public int b7$D() { return D; }
    @Override public String b7$art() { return filler.kind(); }
    @Override public int b7$x0() { return filler.x0(); }
    @Override public int b7$z0() { return filler.z0(); }
    @Override public int b7$w() { return filler.w(); }
    @Override public int b7$h() { return filler.h(); }
    /**
     * Only the first character of the facing constant's name is returned.
     */
    @Override public char b7$seite() { return filler.facing().name().charAt(0); }
    @Override public long b7$saat() { return seed; }
    @Override public String b7$biom() { return roleName(); }

    @Override public BlockState b7$block(String block, String... p) { return b(block, p); }
    @Override public String b7$id(BlockState zustand) { return idOf(zustand); }
    /**
     * null yields false without calling solidFull.
     */
    @Override public boolean b7$voll(BlockState zustand) { return zustand != null && solidFull(zustand); }
    @Override public BlockState b7$schutt(int hoehe) {
        // Clamps the layer count to 1..8. For example, 0 gives "1", 12 gives "8" and 5 stays "5".
        return leisure("loose_pile", "material", "rubble", "layers", String.valueOf(Math.max(1, Math.min(8, hoehe))));
    }
    @Override public boolean b7$frei(int a, int d, int y) { return free(a, d, y); }
    @Override public boolean b7$benutzt(int la, int ld) { return usedAt(la, ld); }
    @Override public String b7$richtung(int r) { return dir(r); }
    /**
     * Reads the shared static counter without resetting it.
     */
    @Override public long b7$bauNanos() { return NANOS.get(); }
    @Override public boolean b7$aussenBelegt(int a, int d, int y) { return outsideTaken(a, d, y); }

    @Override
    public List<Object[]> b7$aussenListe() {
        // Flattens the nested outside lists into one list of {a, d, y, state} arrays, keeping list
        // order. If outside is empty, the result is empty.
        List<Object[]> aus = new ArrayList<>();
        try {
            if (outf == null) {
                Class<?> o = Class.forName("com.ixnovik.cities.city.v5.runtime.V6Bauten$Out");
                MethodHandles.Lookup l = MethodHandles.lookup();
                outf = new MethodHandle[] {
                    l.findVirtual(o, "a", MethodType.methodType(int.class)),
                    l.findVirtual(o, "d", MethodType.methodType(int.class)),
                    l.findVirtual(o, "y", MethodType.methodType(int.class)),
                    l.findVirtual(o, "state", MethodType.methodType(BlockState.class))};
            }
            for (List<Object> vol : outside) for (Object p : vol) aus.add(
                new Object[] {(int) outf[0].invoke(p), (int) outf[1].invoke(p),
                              (int) outf[2].invoke(p), (BlockState) outf[3].invoke(p)});
        } catch (Throwable t) {
            // Lookup or invoke failures are rethrown wrapped, not swallowed.
            throw new IllegalStateException("V6Bauten.Out lesen", t);
        }
        return aus;
    }

    @Override
    public void b7$aussen(int a, int d, int y, BlockState zustand) {
        try {
            if (f == null) {
                Class<?> o = Class.forName("com.ixnovik.cities.city.v5.runtime.V6Bauten$Out");
                f = MethodHandles.lookup().findConstructor(o,
                    MethodType.methodType(void.class, int.class, int.class, int.class,
                        BlockState.class));
            }
            // Each new entry gets its own one-element inner list, matching the list-of-lists shape
            // of outside.
            List<Object> vol = new ArrayList<>(1);
            vol.add(f.invoke(a, d, y, zustand));
            outside.add(vol);
        } catch (Throwable t) {
            throw new IllegalStateException("V6Bauten.Out", t);
        }
    }

    // ---------------------------------------------------------------
    // Methoden der Zielklasse
    // ---------------------------------------------------------------

    @Shadow abstract String roleName();
    @Shadow abstract boolean free(int a, int d, int y);
    @Shadow abstract boolean usedAt(int la, int ld);
    @Shadow abstract String dir(int r);
    @Shadow abstract boolean outsideTaken(int a, int d, int y);
    /**
     * These bodies are placeholders. At runtime, calls go to the target class's own static
     * methods.
     */
    @Shadow static BlockState b(String block, String... p) { throw new AssertionError(); }
    @Shadow static String idOf(BlockState zustand) { throw new AssertionError(); }
    @Shadow static boolean solidFull(BlockState zustand) { throw new AssertionError(); }
    @Shadow static BlockState leisure(String weg, String... p) { throw new AssertionError(); }

    // ---------------------------------------------------------------
    // Einhaken in den Bau
    // ---------------------------------------------------------------

    @Inject(method = "<init>", at = @At(value = "INVOKE",
        target = "Lcom/ixnovik/cities/city/v5/runtime/V6Bauten$Pal;of(Lcom/ixnovik/cities/biome/DtcBiomeRole;J)Lcom/ixnovik/cities/city/v5/runtime/V6Bauten$Pal;"), require = 0)
    private void b7stadtbild$viertel(CallbackInfo ci) {
        // Relies on filler and the role already being set when the constructor reaches Pal.of.
        Stadtpalette.grundstueck(roleName(), filler.x0(), filler.z0(), filler.w(), filler.h(),
            filler.kind());
    }

    /**
     * Matches every call of commit() inside layTimed, so the check runs before each commit.
     */
    @Inject(method = "layTimed", at = @At(value = "INVOKE",
        target = "Lcom/ixnovik/cities/city/v5/runtime/V6Bauten;commit()Z"), require = 0)
    private void b7stadtbild$pruefen(CallbackInfoReturnable<Boolean> cir) {
        Hauspruefer.vorCommit(this);
    }

    /**
     * Runs before every return of layTimed.
     */
    @Inject(method = "layTimed", at = @At("RETURN"), require = 0)
    private void b7stadtbild$fertig(CallbackInfoReturnable<Boolean> cir) {
        Stadtpalette.fertig();
        // Passes commit's boolean outcome, read via getReturnValueZ.
        Hauspruefer.nachCommit(this, cir.getReturnValueZ());
    }
}
