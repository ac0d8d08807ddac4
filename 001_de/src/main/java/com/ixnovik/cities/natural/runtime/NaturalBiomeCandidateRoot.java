/*
 * Checks that a fixed set of biome tags is the same in a candidate resource manager as on the
 * active server before any candidate root is hashed. requireUnchangedRootTags loads and builds
 * those tags from the candidate against the server's live biome registry and compares their
 * members with the live tags. sha256 runs that check first and only then delegates to
 * NaturalBiomeWorldgenRoot, so a candidate whose root tags moved throws instead of yielding a
 * digest.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.tags.TagManager;
import net.minecraft.world.level.biome.Biome;

final class NaturalBiomeCandidateRoot {
    private NaturalBiomeCandidateRoot() {}

    static String sha256(MinecraftServer active, HolderLookup.Provider lookup, ResourceManager resources) {
        requireUnchangedRootTags(active, resources);
        return NaturalBiomeWorldgenRoot.sha256(active, lookup, resources);
    }

    /**
     * Four fixed BiomeTags entries come first, then one tag per DtcBiomeRole in ordered() order. A
     * new mutable list is built on each call, so a caller may change it freely.
     */
    static List<TagKey<Biome>> rootTags() {
        List<TagKey<Biome>> tags = new ArrayList<>();
        tags.add(BiomeTags.f_207603_);
        tags.add(BiomeTags.f_207602_);
        tags.add(BiomeTags.f_207605_);
        tags.add(BiomeTags.f_207604_);
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) tags.add(role.tagKey());
        return tags;
    }

    static void requireUnchangedRootTags(MinecraftServer active, ResourceManager resources) {
        Objects.requireNonNull(active, "server");
        Objects.requireNonNull(resources, "candidate resource manager");
        var registry = active.m_206579_().m_175515_(Registries.f_256952_);
        TagLoader<Holder<Biome>> loader = new TagLoader<>(
                location -> Port211.getHolder(registry, location), TagManager.m_203918_(Registries.f_256952_));
        // The staged tag map comes from loading and then building the candidate's tag files; here
        // it is only read for comparison.
        var staged = loader.m_203898_(loader.m_144495_(resources));
        for (TagKey<Biome> tag : rootTags()) {
            // A tag absent on a side becomes null. A tag missing on both sides therefore compares
            // equal, while one missing on only one side fails like a membership change.
            java.util.List<String> before = ids(registry.m_203431_(tag).map(HolderSet.ListBacked::m_203614_).map(Stream::toList).orElse(null));
            java.util.List<String> after = ids(staged.get(tag.f_203868_()) == null
                    ? null : new ArrayList<>(staged.get(tag.f_203868_())));
            if (!Objects.equals(before, after)) throw new IllegalStateException(
                    "Datapack reload rejected before apply: staged biome tag #" + tag.f_203868_()
                            + " differs from the active natural-city biome tag; active=" + before
                            + ", candidate=" + after);
        }
    }

    private static java.util.List<String> ids(List<? extends Holder<Biome>> holders) {
        if (holders == null) return null;
        List<String> result = new ArrayList<>(holders.size());
        for (var holder : holders) result.add(holder.m_203543_()
                .map(key -> key.m_135782_().toString()).orElse("<direct>"));
        // Sorting makes the comparison ignore member order: [b, a] and [a, b] both become [a, b].
        // Keyless holders all count as "<direct>", and duplicates are kept.
        result.sort(null);
        return result;
    }
}
