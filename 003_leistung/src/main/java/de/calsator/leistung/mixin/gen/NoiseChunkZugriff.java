/*
 * Exposes NoiseChunk's method m_209247_ as b7leistung$zustand, so code holding a NoiseChunk cast
 * to this interface can obtain its BlockState.
 */
package de.calsator.leistung.mixin.gen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Ruft die Blockzustand-Berechnung von {@link NoiseChunk} auf.
 */
@Mixin(NoiseChunk.class)
public interface NoiseChunkZugriff {

    @Invoker("m_209247_")
    BlockState b7leistung$zustand();
}
