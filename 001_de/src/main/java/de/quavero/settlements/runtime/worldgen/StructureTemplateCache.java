/*
 * Caches structure templates in one process-wide instance under two scopes. Unscoped lookups are
 * keyed by template id alone and tied to whichever manager was passed most recently. Pinned
 * lookups are keyed by a catalog hash plus an id. A catalog is pinned once, either by
 * preloadPinned, which loads every id through a manager, or by preloadPinnedExact, which takes
 * caller-supplied templates with per-id content hashes. Repeating a pin with a different id set,
 * mode or hashes throws. findPinned answers only for ids in the recorded pin set, and
 * findPinnedExact also demands EXACT mode and a matching content hash. clear, used at session
 * start and end, empties every map and forgets the manager.
 */
package de.quavero.settlements.runtime.worldgen;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class StructureTemplateCache {
    private static final StructureTemplateCache INSTANCE = new StructureTemplateCache();

    /**
     * Values are Optional, so a lookup that found nothing is cached as empty and not retried until
     * clear.
     */
    private final Map<CacheKey, Optional<StructureTemplate>> pinnedTemplates = new ConcurrentHashMap<>();
    /**
     * Holds the exact id set each catalog was pinned with; an entry here is what marks a catalog
     * as pinned.
     */
    private final Map<String, Set<ResourceLocation>> pinnedCatalogTemplateIds = new ConcurrentHashMap<>();
    private final Map<String, PinMode> pinnedCatalogModes = new ConcurrentHashMap<>();
    /**
     * Filled only for catalogs pinned in EXACT mode.
     */
    private final Map<String, Map<ResourceLocation, String>> pinnedExactContentHashes = new ConcurrentHashMap<>();
    private final Map<ResourceLocation, Optional<StructureTemplate>> unscopedTemplates = new ConcurrentHashMap<>();
    /**
     * Volatile so the unlocked fast check in useManager sees a manager set by another thread.
     */
    private volatile StructureTemplateManager activeManager;

    private StructureTemplateCache() {}

    public static StructureTemplateCache get() {
        return INSTANCE;
    }

    public Optional<StructureTemplate> find(
        StructureTemplateManager manager,
        ResourceLocation id
    ) {
        // A change of manager first empties the unscoped map, so templates cached from the
        // previous manager are dropped before this lookup.
        useManager(manager);
        // computeIfAbsent also stores an empty result, so a missing id is asked of the manager
        // once until the next clear or manager change.
        return unscopedTemplates.computeIfAbsent(
            id,
            manager::m_230407_
        );
    }

    public Optional<StructureTemplate> find(
        String catalogIdentityHash,
        StructureTemplateManager manager,
        ResourceLocation id
    ) {
        // The CacheKey constructor throws IllegalArgumentException for a malformed hash or null id
        // before any lookup happens.
        CacheKey key = new CacheKey(catalogIdentityHash, id);
        // This loads on demand and never touches the pinned id sets, so an entry cached here stays
        // invisible to findPinned unless its id was also pinned.
        return pinnedTemplates.computeIfAbsent(
            key,
            ignored -> manager.m_230407_(id)
        );
    }

    public Optional<StructureTemplate> findPinned(
        String catalogIdentityHash,
        ResourceLocation id
    ) {
        // The key is built first, so a bad hash or null id throws even for a catalog that is not
        // pinned.
        CacheKey key = new CacheKey(catalogIdentityHash, id);
        Set<ResourceLocation> ids =
            pinnedCatalogTemplateIds.get(catalogIdentityHash);
        // Ids outside the pin set return empty even when pinnedTemplates holds an entry for the
        // key from the on-demand find.
        if (ids == null
            || !ids.contains(id)) {
            return Optional.empty();
        }
        return pinnedTemplates.getOrDefault(
            key,
            Optional.empty()
        );
    }

    public Optional<StructureTemplate> findPinnedExact(
        String catalogIdentityHash,
        ResourceLocation id,
        String contentHash
    ) {
        // Both hashes must be well formed; a bad content hash throws instead of yielding empty.
        requireCatalogHash(catalogIdentityHash);
        requireCatalogHash(contentHash);
        // A catalog that is unpinned or pinned in MANAGER mode yields empty, so exact lookups
        // never fall back to manager-loaded templates.
        if (
            id == null
                || pinnedCatalogModes.get(catalogIdentityHash) != PinMode.EXACT
        ) {
            return Optional.empty();
        }
        Map<ResourceLocation, String> hashes =
            pinnedExactContentHashes.get(catalogIdentityHash);
        if (
            hashes == null
                || !contentHash.equals(hashes.get(id))
        ) {
            return Optional.empty();
        }
        // Delegating rechecks the pin set; for example, with id a pinned under hash h, querying
        // (a, h) returns the template while (a, any other hash) returned empty above.
        return findPinned(catalogIdentityHash, id);
    }

    public void preload(
        StructureTemplateManager manager,
        Collection<ResourceLocation> ids
    ) {
        // Each id goes through the unscoped find, so a new manager clears the unscoped cache once,
        // on the first id.
        ids.forEach(id -> find(manager, id));
    }

    public synchronized void preloadPinned(
        String catalogIdentityHash,
        StructureTemplateManager manager,
        Collection<ResourceLocation> ids
    ) {
        requireCatalogHash(catalogIdentityHash);
        // Set.copyOf collapses duplicates, so the comparison below ignores order and repeats.
        Set<ResourceLocation> requestedIds = Set.copyOf(ids);
        Set<ResourceLocation> existingIds =
            pinnedCatalogTemplateIds.get(catalogIdentityHash);
        // Re-pinning the same set in MANAGER mode is a no-op; a different set, or a catalog
        // already pinned EXACT, throws.
        if (existingIds != null) {
            if (
                existingIds.equals(requestedIds)
                    && pinnedCatalogModes.get(catalogIdentityHash) == PinMode.MANAGER
            ) {
                return;
            }
            throw new IllegalStateException(
                "pinned catalog template authority changed for "
                    + catalogIdentityHash
            );
        }

        // Templates are staged locally and published only after every id loaded, so a missing
        // template throws before any map for this catalog changes.
        Map<CacheKey, Optional<StructureTemplate>> loaded =
            new LinkedHashMap<>();
        for (ResourceLocation id : requestedIds) {
            CacheKey key = new CacheKey(catalogIdentityHash, id);
            Optional<StructureTemplate> template =
                manager.m_230407_(id);
            if (template.isEmpty()) {
                throw new IllegalStateException(
                    "pinned structure template is unavailable: " + id
                );
            }
            loaded.put(key, template);
        }
        // Templates go in before the id set and mode, so a reader that finds an id in the pin set
        // also finds its template.
        pinnedTemplates.putAll(loaded);
        pinnedCatalogTemplateIds.put(
            catalogIdentityHash,
            requestedIds
        );
        pinnedCatalogModes.put(
            catalogIdentityHash,
            PinMode.MANAGER
        );
    }

    public synchronized void preloadPinnedExact(
        String catalogIdentityHash,
        Map<ResourceLocation, StructureTemplate> templates,
        Map<ResourceLocation, String> contentHashes
    ) {
        requireCatalogHash(catalogIdentityHash);
        // Rejecting an empty map means an EXACT pin always covers at least one id.
        if (templates == null || templates.isEmpty()) {
            throw new IllegalArgumentException("exact pinned template map must not be empty");
        }
        Map<ResourceLocation, StructureTemplate> requestedTemplates =
            Map.copyOf(templates);
        // Key sets must be equal, so an id without a hash or a hash without an id throws.
        if (
            contentHashes == null
                || !requestedTemplates.keySet().equals(contentHashes.keySet())
        ) {
            throw new IllegalArgumentException(
                "exact pinned template hashes must match template identities"
            );
        }
        Map<ResourceLocation, String> requestedHashes =
            contentHashes.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(
                    Map.Entry::getKey,
                    entry -> {
                        requireCatalogHash(entry.getValue());
                        return entry.getValue();
                    }
                ));
        Set<ResourceLocation> requestedIds = requestedTemplates.keySet();
        Set<ResourceLocation> existingIds =
            pinnedCatalogTemplateIds.get(catalogIdentityHash);
        // The same ids, EXACT mode and equal hashes make a repeat call a no-op; any difference,
        // including an earlier MANAGER pin, throws.
        if (existingIds != null) {
            if (
                existingIds.equals(requestedIds)
                    && pinnedCatalogModes.get(catalogIdentityHash) == PinMode.EXACT
                    && requestedHashes.equals(
                        pinnedExactContentHashes.get(catalogIdentityHash)
                    )
            ) {
                return;
            }
            throw new IllegalStateException(
                "pinned catalog exact authority changed for "
                    + catalogIdentityHash
            );
        }

        Map<CacheKey, Optional<StructureTemplate>> loaded =
            new LinkedHashMap<>();
        // Entries are inserted in order of the ids' string forms, so staging order does not depend
        // on the caller's map.
        requestedTemplates.entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
            .forEach(entry -> loaded.put(
                new CacheKey(catalogIdentityHash, entry.getKey()),
                Optional.of(Objects.requireNonNull(
                    entry.getValue(),
                    "exact structure template"
                ))
            ));
        pinnedTemplates.putAll(loaded);
        pinnedCatalogTemplateIds.put(
            catalogIdentityHash,
            Set.copyOf(requestedIds)
        );
        pinnedExactContentHashes.put(
            catalogIdentityHash,
            requestedHashes
        );
        // The mode is written last, and findPinnedExact checks the mode first, so a reader passing
        // that check finds the hashes and ids already stored.
        pinnedCatalogModes.put(
            catalogIdentityHash,
            PinMode.EXACT
        );
    }

    public int size() {
        // addExact throws ArithmeticException rather than wrapping if the combined count exceeds
        // the int range.
        return Math.addExact(
            pinnedTemplates.size(),
            unscopedTemplates.size()
        );
    }

    public synchronized void clear() {
        pinnedTemplates.clear();
        pinnedCatalogTemplateIds.clear();
        pinnedCatalogModes.clear();
        pinnedExactContentHashes.clear();
        unscopedTemplates.clear();
        // With no manager recorded, the next unscoped find registers its own manager.
        activeManager = null;
    }

    public void beginServerSession() {
        clear();
    }

    public void endServerSession() {
        clear();
    }

    private void useManager(StructureTemplateManager manager) {
        // Reference comparison without locking covers the common case of an unchanged manager.
        if (activeManager == manager) {
            return;
        }
        synchronized (this) {
            // Rechecked under the lock because another thread may have switched managers between
            // the first check and acquiring it.
            if (activeManager != manager) {
                unscopedTemplates.clear();
                activeManager = manager;
            }
        }
    }

    private record CacheKey(
        String catalogIdentityHash,
        ResourceLocation templateId
    ) {
        private CacheKey {
            requireCatalogHash(catalogIdentityHash);
            if (templateId == null) {
                throw new IllegalArgumentException("missing template id");
            }
        }
    }

    private enum PinMode {
        MANAGER,
        EXACT
    }

    /**
     * Only exactly 64 lowercase hex digits pass; uppercase, other lengths and null throw.
     */
    private static void requireCatalogHash(String value) {
        if (
            value == null
                || !value.matches("[0-9a-f]{64}")
        ) {
            throw new IllegalArgumentException("invalid pinned catalog hash");
        }
    }
}
