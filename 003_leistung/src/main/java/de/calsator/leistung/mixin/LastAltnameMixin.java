package de.calsator.leistung.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * <b>Alte Blocknamen.</b> Der Block-Tag wird vor dem Lesen des Blockzustands über
 * {@code Altname.block} aufbereitet.
 */
@Mixin(net.minecraft.nbt.NbtUtils.class)
public abstract class LastAltnameMixin {

    /**
     * The tag returned by Altname.block replaces the argument before the method body reads it, for
     * the whole call.
     */
    @ModifyVariable(method = "m_247651_",
            at = @At("HEAD"), argsOnly = true, require = 0)
    private static net.minecraft.nbt.CompoundTag b7leistung$altname(
            net.minecraft.nbt.CompoundTag nbt) {
        return de.calsator.leistung.Altname.block(nbt);
    }
}
