/*
 * A Forge structure modifier, read from config through CODEC, that widens the biome list of
 * selected structures. In the ADD phase, for a structure in the configured structures set, modify
 * unions the structure's current biomes with the configured biomes and writes the result back.
 * Every other phase and structure is left untouched.
 */
package de.quavero.settlements.runtime.worldgen.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.common.world.ModifiableStructureInfo;
import net.minecraftforge.common.world.StructureModifier;

public record AddDtcBiomesStructureModifier(
HolderSet<Structure> structures, HolderSet<Biome> biomes)
implements StructureModifier {
    public static final MapCodec<AddDtcBiomesStructureModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            RegistryCodecs.m_206279_(Registries.f_256944_, Structure.f_226553_).fieldOf("structures").forGetter(AddDtcBiomesStructureModifier::structures),
            Biome.f_47432_.fieldOf("biomes").forGetter(AddDtcBiomesStructureModifier::biomes))
            .apply(instance, AddDtcBiomesStructureModifier::new));

    @Override
    public void modify(Holder<Structure> structure, Phase phase, ModifiableStructureInfo.StructureInfo.Builder builder) {
        if (phase != Phase.ADD || !this.structures.m_203333_(structure)) return;

        // The LinkedHashSet keeps existing biomes first and in their order, appends new ones after
        // them, and drops duplicates, so applying the same biomes twice does not grow the list.
        LinkedHashSet<Holder<Biome>> merged = new LinkedHashSet<>();
        builder.getStructureSettings().getBiomes().forEach(merged::add);
        this.biomes.forEach(merged::add);
        builder.getStructureSettings().setBiomes(HolderSet.m_205800_(List.copyOf(merged)));
    }

    @Override
    public Codec<? extends StructureModifier> codec() {
        return CODEC.codec();
    }
}
