/*
 * Gives each NoiseChunk built without blending a Streifen from Gelaende and uses it as a per-(x,
 * z) cache for m_198256_. A constructor hook assigns the field; at HEAD a stored value replaces
 * the call, and at RETURN a freshly computed result is stored.
 */
package de.calsator.leistung.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.calsator.leistung.FlaecheTraeger;
import de.calsator.leistung.Gelaende;
import de.calsator.leistung.Streifen;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Jeder Rauschchunk ohne Mischung bekommt beim Erzeugen den Streifen seines {@link RandomState};
 * daraus werden Oberflächenhöhen beantwortet, neu berechnete dort abgelegt.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkFlaecheMixin implements FlaecheTraeger {

    /**
     * This field is null until a constructor hook assigns it, and it stays null for chunks with
     * any other blender. While it is null, both m_198256_ hooks here do nothing.
     */
    @Unique
    private Streifen b7leistung$flaeche;

    /**
     * Lets other mixins, such as NaturalColumnFlaecheMixin, reach the field through a cast to
     * FlaecheTraeger.
     */
    @Override
    public Streifen b7leistung$flaeche() {
        return b7leistung$flaeche;
    }

    /**
     * The blender is compared by reference with the instance from Blender.m_190153_(). The null
     * check makes the first matching hook win, so later hooks in the same constructor leave the
     * field as it is.
     */
    @Unique
    private void b7leistung$merke(RandomState zustand, Blender mischer) {
        // Nur bei keiner Mischung.
        if (mischer == Blender.m_190153_() && b7leistung$flaeche == null) {
            b7leistung$flaeche = Gelaende.flaeche(zustand);
        }
    }

    /**
     * Runs where the constructor asks the RandomState for its router. It records the Streifen
     * first, then passes the call through unchanged, using the constructor's own RandomState and
     * Blender arguments.
     */
    @WrapOperation(method = "<init>", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/RandomState;m_224578_()Lnet/minecraft/world/level/levelgen/NoiseRouter;"))
    private NoiseRouter b7leistung$speicher(RandomState zustand, Operation<NoiseRouter> original,
            @Local(argsOnly = true) RandomState weiterReichen, @Local(argsOnly = true) Blender mischer) {
        b7leistung$merke(weiterReichen, mischer);
        return original.call(zustand);
    }

    /**
     * A second constructor point, at Aquifer creation. All seven arguments are passed on
     * untouched, so recording the Streifen is the only effect.
     */
    @WrapOperation(method = "<init>", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/Aquifer;m_223880_(Lnet/minecraft/world/level/levelgen/NoiseChunk;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/world/level/levelgen/NoiseRouter;Lnet/minecraft/world/level/levelgen/PositionalRandomFactory;IILnet/minecraft/world/level/levelgen/Aquifer$FluidPicker;)Lnet/minecraft/world/level/levelgen/Aquifer;"))
    private Aquifer b7leistung$speicher2(NoiseChunk stueck, ChunkPos ort, NoiseRouter wurzel, PositionalRandomFactory zufall,
            int tiefstesY, int hoehe, Aquifer.FluidPicker fluessigkeit, Operation<Aquifer> original,
            @Local(argsOnly = true) RandomState zustand, @Local(argsOnly = true) Blender mischer) {
        b7leistung$merke(zustand, mischer);
        return original.call(stueck, ort, wurzel, zufall, tiefstesY, hoehe, fluessigkeit);
    }

    // Sicherheitsnetz am Ende des Konstruktors, falls keiner der beiden Aufrufe oben getroffen wurde.
    @Inject(method = "<init>", require = 0, at = @At("RETURN"))
    private void b7leistung$speicher3(int zellen, RandomState zustand, int startX, int startZ, NoiseSettings grund,
            DensityFunctions.BeardifierOrMarker bart, NoiseGeneratorSettings generator,
            Aquifer.FluidPicker fluessigkeit, Blender mischer, CallbackInfo ci) {
        b7leistung$merke(zustand, mischer);
    }

    /**
     * On a hit, the callback returns from the head at once. The RETURN hook below then does not
     * run for that call, so FLAECHE_NEU counts only computed results.
     */
    @Inject(method = "m_198256_", at = @At("HEAD"), require = 0, cancellable = true)
    private void b7leistung$gemerkt(int x, int z, CallbackInfoReturnable<Integer> rueckgabe) {
        Streifen tuer = b7leistung$flaeche;
        if (tuer == null) {
            return;
        }
        long treffer = tuer.hole(Streifen.schluessel(QuartPos.m_175402_(QuartPos.m_175400_(x)), QuartPos.m_175402_(QuartPos.m_175400_(z))));
        // Long.MIN_VALUE steht für „nichts gespeichert"
        if (treffer != Long.MIN_VALUE) {
            Gelaende.FLAECHE_TREFFER.increment();
            rueckgabe.setReturnValue((int) treffer);
        }
    }

    /**
     * Runs after the original computed a result the head hook did not find. It records the result
     * under a key built the same way as in the head hook, so a later call with the same x and z is
     * answered from the head.
     */
    @Inject(method = "m_198256_", at = @At("RETURN"), require = 0)
    private void b7leistung$merken(int x, int z, CallbackInfoReturnable<Integer> rueckgabe) {
        Streifen tuer = b7leistung$flaeche;
        if (tuer == null) {
            return;
        }
        Gelaende.FLAECHE_NEU.increment();
        tuer.lege(Streifen.schluessel(QuartPos.m_175402_(QuartPos.m_175400_(x)), QuartPos.m_175402_(QuartPos.m_175400_(z))),
                rueckgabe.getReturnValueI());
    }
}
