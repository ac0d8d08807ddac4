// Stand-in for net.minecraft.world.level.levelgen.structure.structures.ShipwreckStructure (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Shipwrecks. The stand-in has no piece generator for this kind, so it finds no generation point and
 * never starts; the type exists for registries and type checks.
 */
public class ShipwreckStructure extends Structure {
    public ShipwreckStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> m_213658_() {
        // A new type is made on each call, and its codec yields this instance and writes no
        // fields. Minecraft returns its one registered type.
        return () -> Codec.unit(this);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        return Optional.empty();
    }
}
