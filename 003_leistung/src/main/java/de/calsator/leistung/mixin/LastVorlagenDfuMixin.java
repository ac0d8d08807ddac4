/*
 * Wraps the data-fixer upgrade run while a DTC template loads. VorlagenDfu receives the template's
 * data version, the tag and a callback that performs the usual upgrade, so VorlagenDfu alone
 * decides whether and how that upgrade runs.
 */
package de.calsator.leistung.mixin;

import com.mojang.datafixers.DataFixer;

import de.calsator.leistung.VorlagenDfu;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Datenaufwertung der DTC-Vorlagen ueber VorlagenDfu.
 */
@Pseudo
@Mixin(targets = "com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter", remap = false)
public abstract class LastVorlagenDfuMixin {
    @Redirect(method = "loadTemplate", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/datafix/DataFixTypes;m_264218_(Lcom/mojang/datafixers/DataFixer;Lnet/minecraft/nbt/CompoundTag;I)Lnet/minecraft/nbt/CompoundTag;"), require = 0)
    private static CompoundTag b7leistung$dfuSpeicher(DataFixTypes art, DataFixer dfu,
                                                       CompoundTag daten, int dataVersion) {
        // The lambda captures art, dfu and dataVersion but takes its tag as a parameter, so it
        // upgrades whichever tag VorlagenDfu hands it. That need not be the original daten.
        return VorlagenDfu.fix(dataVersion, daten,
                eingabe -> art.updateToCurrentVersion(dfu, eingabe, dataVersion));
    }
}
