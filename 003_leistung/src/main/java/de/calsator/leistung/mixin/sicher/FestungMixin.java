/*
 * Serializes stronghold piece generation across threads. The wrapper runs the original
 * generatePieces inside a block synchronized on one static lock, so only one call at a time can
 * build stronghold pieces, whatever the instance or thread.
 */
package de.calsator.leistung.mixin.sicher;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Festung nur nacheinander bauen.
 */
@Mixin(StrongholdStructure.class)
public abstract class FestungMixin {

    /**
     * The lock is private and static, so every wrapped call in the process contends on this same
     * object.
     */
    @Unique
    private static final Object b7leistung$SPERRE = new Object();

    /**
     * With require = 0, a missing generatePieces target does not stop the game; it only leaves the
     * method unwrapped.
     */
    @WrapMethod(method = "generatePieces", require = 0)
    private static void b7leistung$nacheinander(StructurePiecesBuilder stuecke, Structure.GenerationContext context,
                                                Operation<Void> original) {
        synchronized (b7leistung$SPERRE) {
            original.call(stuecke, context);
        }
    }
}
