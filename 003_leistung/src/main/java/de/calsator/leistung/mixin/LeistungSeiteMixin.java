/*
 * Reshapes a DTC graphics options page while it registers with the Sodium config API. At the start
 * of registration, LeistungSeite.beginn receives the config builder. Two string constants of the
 * page are swapped, and LeistungSeite.davor gets the page before each option group is added. The
 * resulting order is beginn once, then davor once per addOptionGroup call. Every injection has
 * require = 0, so a missing method, constant or call only leaves that one change out.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.client.LeistungSeite;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Benennt die DTC-Grafikseite in die Block-7-Leistungsseite um.
 */
@Pseudo
@Mixin(targets = "de.ixvenia.dtccore.client.compat.GraphicsOptionsPage", remap = false)
public abstract class LeistungSeiteMixin {
    @Inject(method = "registerConfigLate", at = @At("HEAD"), require = 0, remap = false)
    private void b7leistung$beginn(ConfigBuilder konfig, CallbackInfo info) {
        LeistungSeite.beginn(konfig);
    }

    /**
     * Replaces every occurrence of this page-key literal in registerConfigLate, not just the
     * first.
     */
    @ModifyConstant(method = "registerConfigLate",
            constant = @Constant(stringValue = "b7_core.options.graphics.page"),
            require = 0, remap = false)
    private String b7leistung$seite(String alt) {
        return "b7_leistung.profil.seite";
    }

    /**
     * Each literal "DTC" in the method becomes "Block 7"; other strings are untouched.
     */
    @ModifyConstant(method = "registerConfigLate",
            constant = @Constant(stringValue = "DTC"), require = 0, remap = false)
    private String b7leistung$name(String alt) {
        return "Block 7";
    }

    @Redirect(method = "registerConfigLate", at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/api/config/structure/OptionPageBuilder;addOptionGroup(Lnet/caffeinemc/mods/sodium/api/config/structure/OptionGroupBuilder;)Lnet/caffeinemc/mods/sodium/api/config/structure/OptionPageBuilder;"), require = 0)
    private OptionPageBuilder b7leistung$profilDavor(OptionPageBuilder seite,
                                                      OptionGroupBuilder gruppe) {
        // Runs before the original group is added, so anything davor does to the page happens
        // ahead of that group. The builder returned by addOptionGroup is passed back unchanged,
        // keeping call chains intact.
        LeistungSeite.davor(seite);
        return seite.addOptionGroup(gruppe);
    }
}
