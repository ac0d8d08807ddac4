/*
 * Wraps DtcV4PineMaterializer.decode so that Vorlagen.beginn runs just before the original decode
 * and Vorlagen.ende runs right after it. Everything decode calls, including the decoration lookups
 * cached through Vorlagen, therefore happens between those two calls.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.city.materialization.v4.DtcV4CapitalCatalogPlanIndex;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineMaterializer;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.start.Vorlagen;

import java.util.LinkedHashMap;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Klammert das Dekodieren der Vorlagen mit {@code Vorlagen.beginn()} und
 * {@code Vorlagen.ende()} ein.
 */
@Mixin(DtcV4PineMaterializer.class)
public abstract class VorlagenDekodierMixin {

    @WrapMethod(method = "decode", require = 0)
    private static LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding>
            b7leistung$merken(DtcV4CapitalCatalogPlanIndex index,
                              HolderGetter<Block> blocks,
                              Operation<LinkedHashMap<String,
                                      DtcV4CatalogTemplateWriter.LoadedBuilding>> original) {
        // beginn is called outside the try, so if it throws, ende is not run and decode does not
        // start.
        Vorlagen.beginn();
        try {
            return original.call(index, blocks);
        } finally {
            // The finally block runs ende whether decode returns or throws, so every beginn that
            // reached the try is matched by exactly one ende.
            Vorlagen.ende();
        }
    }
}
