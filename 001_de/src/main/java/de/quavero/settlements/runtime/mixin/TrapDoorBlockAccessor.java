package de.quavero.settlements.runtime.mixin;

import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.properties.BlockSetType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Mixin accessor for a trapdoor's private block set type. */
@Mixin(TrapDoorBlock.class)
public interface TrapDoorBlockAccessor {
    /**
     * Mixin generates the body, which reads this field of the given trapdoor.
     */
    @Accessor("f_271458_")
    BlockSetType dtcSettlements$blockSetType();
}
