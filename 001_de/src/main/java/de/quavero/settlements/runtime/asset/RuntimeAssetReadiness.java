/*
 * Records why materialisation is blocked, as an immutable list of reasons that is sorted and free
 * of duplicates; an empty list means ready. evaluate collects reasons for missing mods,
 * unregistered blocks and unregistered block entities. withBlockingReasons and requiringDatasets
 * return new instances with extra reasons merged in.
 */
package de.quavero.settlements.runtime.asset;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Predicate;

/** Deterministic, sorted set of reasons that block materialisation. */
public record RuntimeAssetReadiness(List<String> blockingReasons) {
    public RuntimeAssetReadiness {
        // Passing through a TreeSet sorts the reasons and drops duplicates, so the same reasons
        // given in any order produce equal records. A null list or a null element throws
        // NullPointerException.
        blockingReasons = List.copyOf(new TreeSet<>(blockingReasons));
    }

    public static RuntimeAssetReadiness ready() {
        return new RuntimeAssetReadiness(List.of());
    }

    public static RuntimeAssetReadiness blocked(String reason) {
        return new RuntimeAssetReadiness(List.of(Objects.requireNonNull(reason, "reason")));
    }

    public boolean materializationReady() {
        return blockingReasons.isEmpty();
    }

    public RuntimeAssetReadiness withBlockingReasons(Collection<String> reasons) {
        Objects.requireNonNull(reasons, "additionalReasons");
        TreeSet<String> combined = new TreeSet<>(blockingReasons);
        // Reasons already present are merged rather than repeated.
        combined.addAll(reasons);
        return new RuntimeAssetReadiness(List.copyOf(combined));
    }

    public static RuntimeAssetReadiness evaluate(
            Map<String, ? extends Collection<String>> dependenciesByAsset,
            Map<String, ? extends Collection<String>> paletteBlocksByTemplate,
            Predicate<String> loadedMod,
            Predicate<String> registeredBlock
    ) {
        // This overload supplies no block entities and accepts every block-entity id, so only the
        // mod and block checks apply.
        return evaluate(dependenciesByAsset, paletteBlocksByTemplate, Map.of(), loadedMod, registeredBlock, ignored -> true);
    }

    public static RuntimeAssetReadiness evaluate(
            Map<String, ? extends Collection<String>> dependenciesByAsset,
            Map<String, ? extends Collection<String>> paletteBlocksByTemplate,
            Map<String, ? extends Collection<String>> blockEntitiesByTemplate,
            Predicate<String> loadedMod,
            Predicate<String> registeredBlock,
            Predicate<String> registeredBlockEntity
    ) {
        Objects.requireNonNull(dependenciesByAsset, "dependenciesByAsset");
        Objects.requireNonNull(paletteBlocksByTemplate, "paletteBlocksByTemplate");
        Objects.requireNonNull(blockEntitiesByTemplate, "blockEntitiesByTemplate");
        Objects.requireNonNull(loadedMod, "loadedMod");
        Objects.requireNonNull(registeredBlock, "registeredBlock");
        Objects.requireNonNull(registeredBlockEntity, "registeredBlockEntity");
        // The sorted set makes the result independent of the maps' iteration order.
        TreeSet<String> reasons = new TreeSet<>();
        // The "minecraft" dependency is always treated as present without asking loadedMod.
        // Example: dependencies [minecraft, foo] with foo not loaded add "asset X requires missing
        // mod foo".
        dependenciesByAsset.forEach((assetId, dependencies) -> dependencies.stream()
                .filter(dependency -> !"minecraft".equals(dependency))
                .filter(dependency -> !loadedMod.test(dependency))
                .forEach(missing -> reasons.add("asset " + assetId + " requires missing mod " + missing)));
        paletteBlocksByTemplate.forEach((template, blocks) -> blocks.stream()
                .filter(block -> !registeredBlock.test(block))
                .forEach(block -> reasons.add("structure " + template + " references unregistered block " + block)));
        blockEntitiesByTemplate.forEach((template, entities) -> entities.stream()
                .filter(entity -> !registeredBlockEntity.test(entity))
                .forEach(entity -> reasons.add("structure " + template + " references unregistered block entity " + entity)));
        return new RuntimeAssetReadiness(List.copyOf(reasons));
    }

    /** Adds blocking reasons for empty datasets and a missing active road profile. */
    public RuntimeAssetReadiness requiringDatasets(
            Collection<String> buildingIds,
            Collection<String> roadIds,
            Collection<String> roadProfileIds,
            String activeProfileId
    ) {
        Objects.requireNonNull(buildingIds, "buildingIds");
        Objects.requireNonNull(roadIds, "roadIds");
        Objects.requireNonNull(roadProfileIds, "roadProfileIds");
        Objects.requireNonNull(activeProfileId, "activeRoadProfile");
        TreeSet<String> combined = new TreeSet<>(blockingReasons);
        if (buildingIds.isEmpty()) combined.add("runtime building dataset is empty");
        if (roadIds.isEmpty()) combined.add("runtime road dataset is empty");
        if (roadProfileIds.isEmpty()) combined.add("runtime road profile dataset is empty");
        // This test also runs when the profile set is empty, so an empty profile set yields both
        // the empty-dataset reason and the missing-profile reason.
        if (!roadProfileIds.contains(activeProfileId)) {
            combined.add("settlement config references missing road profile " + activeProfileId);
        }
        return new RuntimeAssetReadiness(List.copyOf(combined));
    }
}
