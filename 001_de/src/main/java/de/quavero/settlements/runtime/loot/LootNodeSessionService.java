/*
 * Opens shared withdrawal-chest menus for free-loot nodes on the server, and generates or reloads
 * their contents and writes every change back to saved data. open resolves the loot profile and
 * saved state. It then either rebuilds a Session from persisted contents, regenerating them when a
 * respawn is due, or generates fresh contents from a deterministic seed. It keeps at most one
 * Session per node stable key and context UUID in the sessions map. All contents pass through
 * prepareContents, which restores equipment quality through a core tier and a Survival bridge and
 * refuses to continue when a tier cannot be read back. Each Session backs a PersistentContainer
 * whose change, open and close callbacks persist contents by revision, deplete emptied nodes and
 * drop the session once its last viewer leaves.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import de.calsator.world.port201.PortReach;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.SurvivalLootQualityBridge;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;

/**
 * Authoritative server-side container lifecycle for loot nodes.
 */
public final class LootNodeSessionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Slot count of every loot menu; it also caps how many stored stacks become menu stacks and
     * whether the honey bottle still fits.
     */
    private static final int MENU_SLOTS = 9;
    /**
     * Number of seeds tried for a respawn that differs from the previous contents;
     * deterministicRespawnSeed rejects any attempt index outside 0 to this value minus one.
     */
    private static final int DISTINCT_RESPAWN_ATTEMPTS = 8;
    /**
     * Quality owners are bit flags combined with OR: 1 marks a TieredToolSystem tier, 2 marks a
     * Survival bridge tier, and 3 means both must hold the same tier.
     */
    private static final int QUALITY_OWNER_CORE = 1;
    private static final int QUALITY_OWNER_SURVIVAL = 2;
    /**
     * One live session per node and context, shared by every player who opens it, so all viewers
     * see and change the same container.
     */
    private final Map<SessionKey, Session> sessions = new HashMap<>();
    private final DeterministicLootGenerator generator = new DeterministicLootGenerator();

    /**
     * Wraps the lookup as a POI access and resolves catalogs for the player's level.
     */
    public OpenStatus open(ServerPlayer player, LootNodeLookup lookup, int settlementTier, int questStage) {
        return open(player, LootNodeAccess.poi(lookup), settlementTier, questStage);
    }

    public OpenStatus open(
            ServerPlayer player,
            LootNodeAccess access,
            int settlementTier,
            int questStage
    ) {
        return open(
                player,
                access,
                settlementTier,
                questStage,
                RuntimeCatalogContexts.get().require(player.m_9236_())
        );
    }

    /**
     * Passes a null presentation hit, so no immersive presentation is attached to the menu.
     */
    public OpenStatus open(
            ServerPlayer player,
            LootNodeAccess access,
            int settlementTier,
            int questStage,
            DtcRuntimeCatalogBundle catalogs
    ) {
        return open(
                player,
                access,
                settlementTier,
                questStage,
                catalogs.lootData(),
                catalogs.lootObjectProfiles(),
                null
        );
    }

    public OpenStatus open(
            ServerPlayer player,
            LootNodeAccess access,
            int settlementTier,
            int questStage,
            DtcRuntimeCatalogBundle catalogs,
            BlockHitResult presentationHit
    ) {
        return open(
                player,
                access,
                settlementTier,
                questStage,
                catalogs.lootData(),
                catalogs.lootObjectProfiles(),
                presentationHit
        );
    }

    /**
     * Returns the first failing status in order: wrong mode, missing data, recovery state,
     * generation failure, lost commit. On the persisted path, contents are cleaned, regenerated
     * when due, and committed before the session is built. On the fresh path, contents exist only
     * in memory until the menu has actually opened.
     */
    private OpenStatus open(
            ServerPlayer player,
            LootNodeAccess access,
            int settlementTier,
            int questStage,
            LootDataSnapshot data,
            LootObjectProfileCatalog.Snapshot profiles,
            BlockHitResult presentationHit
    ) {
        WorldLootNode node = access.node();
        // Only FREE_LOOT nodes open a menu; any other mode is rejected before saved state is
        // touched.
        if (node.mode() != LootNodeMode.FREE_LOOT) {
            return OpenStatus.WRONG_MODE;
        }
        // A snapshot generation of zero or below is treated as no loot data having been loaded.
        if (data.generation() <= 0) {
            return OpenStatus.DATA_UNAVAILABLE;
        }
        LootDataSnapshot.LootProfile profile;
        try {
            // Maps the node's loot class by constant name; a name with no LootClass counterpart
            // makes valueOf throw, and that case, like a failing profile lookup, is reported as
            // DATA_UNAVAILABLE.
            profile = data.profile(LootClass.valueOf(node.lootClass().name()));
        } catch (RuntimeException exception) {
            return OpenStatus.DATA_UNAVAILABLE;
        }
        if (!profile.tierPermitted(settlementTier)) {
            return OpenStatus.DATA_UNAVAILABLE;
        }

        LootNodeSavedData state = LootNodeSavedData.get(player.m_9236_().m_7654_());
        // While the saved data needs recovery, no node is opened, so nothing is generated or
        // written over it.
        if (state.requiresRecovery()) {
            return OpenStatus.DATA_UNAVAILABLE;
        }
        // The POI's context UUID is part of the key, so each context of one node gets its own
        // session and its own saved state.
        UUID contextUuid = state.contextUuid(node.poiUuid());
        SessionKey key = new SessionKey(node.stableKey(), contextUuid);
        LootDataSnapshot.RespawnPolicy respawnPolicy = data.respawnPolicy();
        long now = LootRespawnClock.now(player.m_284548_());
        // A second player opening the same node reuses this session and its container instead of
        // generating again.
        Session session = sessions.get(key);
        if (session == null) {
            LootNodeSavedData.LootNodeState persisted = state.state(node.stableKey(), contextUuid).orElse(null);
            if (persisted != null) {
                // May rewrite saved contents when cleaning removed stacks; null means quality
                // could not be rebuilt or the rewrite lost a revision race.
                PreparedState prepared = preparePersistedState(state, node, persisted, data);
                if (prepared == null) {
                    return OpenStatus.DATA_UNAVAILABLE;
                }
                persisted = prepared.state();
                PreparedContents persistedContents = prepared.contents();
                // Regenerates only when the policy is enabled and the persisted state reports its
                // respawn as due at the current clock value.
                if (respawnPolicy.enabled() && persisted.respawnDue(now)) {
                    List<LootNodeSavedData.StoredLootStack> refreshed;
                    try {
                        refreshed = generateDistinctRespawn(data, access, settlementTier,
                                ((ServerLevel) player.m_9236_()).m_7328_(), contextUuid, persisted, questStage);
                    } catch (RuntimeException exception) {
                        LOGGER.error("DTC loot node {} could not be regenerated; interaction failed closed",
                                node.stableKey(), exception);
                        return OpenStatus.DATA_UNAVAILABLE;
                    }
                    // Respawned contents go through the same quality reconstruction as persisted
                    // ones before anything is stored.
                    PreparedContents updatedContents = prepareContents(refreshed, data);
                    if (updatedContents == null) {
                        LOGGER.error("DTC loot node {} generated equipment whose quality could not be reconstructed; respawn was not committed",
                                node.stableKey());
                        return OpenStatus.DATA_UNAVAILABLE;
                    }
                    refreshed = updatedContents.stored();
                    // Passes the revision read above, so the refresh is refused if another write
                    // happened since; an empty result means the state moved on.
                    Optional<LootNodeSavedData.LootNodeState> replaced = state.refreshIfEligible(node,
                            persisted.revision(), now, LootRespawnClock.durationForDays(respawnPolicy.dtcDays()),
                            refreshed);
                    if (replaced.isEmpty()) {
                        return OpenStatus.CONTEXT_CHANGED;
                    }
                    persisted = replaced.orElseThrow();
                    // The returned state must hold exactly the refreshed list; anything else means
                    // another writer's contents won, and the menu is not opened on them.
                    if (!persisted.contents().equals(refreshed)) {
                        return OpenStatus.CONTEXT_CHANGED;
                    }
                    persistedContents = updatedContents;
                }
                // Passes committed as true because this state already exists in saved data.
                session = new Session(key, access, persisted, persistedContents.menuStacks(), state, profiles,
                        respawnPolicy, player.m_9236_().m_7654_(), true);
            } else {
                // Same world seed, scope, node and context always give the same seed, so the
                // initial contents are reproducible.
                long seed = deterministicSeed(((ServerLevel) player.m_9236_()).m_7328_(),
                        access.seedScopeUuid(), node, contextUuid);
                List<LootNodeSavedData.StoredLootStack> generated;
                try {
                    generated = generate(data, access, settlementTier, seed, questStage);
                } catch (RuntimeException exception) {
                    LOGGER.error("DTC loot node {} could not be generated; interaction failed closed",
                            node.stableKey(), exception);
                    return OpenStatus.DATA_UNAVAILABLE;
                }
                PreparedContents generatedContents = prepareContents(generated, data);
                if (generatedContents == null) {
                    LOGGER.error("DTC loot node {} generated equipment whose quality could not be reconstructed; initial generation was not committed",
                            node.stableKey());
                    return OpenStatus.DATA_UNAVAILABLE;
                }
                // Revision 1 exists only in memory here; the state is written by commitProvisional
                // after the menu opens, so a failed open leaves no saved record.
                LootNodeSavedData.LootNodeState fresh = new LootNodeSavedData.LootNodeState(
                        node.stableKey(), node.poiUuid(), contextUuid, generatedContents.stored(), 1L);
                session = new Session(key, access, fresh, generatedContents.menuStacks(), state, profiles,
                        respawnPolicy, player.m_9236_().m_7654_(), false);
            }
            sessions.put(key, session);
        }
        // A session that has been invalidated is never reopened.
        if (!session.valid) {
            return OpenStatus.CONTEXT_CHANGED;
        }
        // Effectively final copy for the menu factory lambda.
        Session opened = session;
        SimpleMenuProvider provider = new SimpleMenuProvider((containerId, inventory, menuPlayer) ->
                new WithdrawalChestMenu(containerId, inventory, opened.container),
                Component.m_237115_("gui.b7_settlements.loot.title"));
        // An empty result means the menu did not open; the session is removed only if no other
        // player is viewing it.
        if (player.m_5893_(provider).isEmpty()) {
            opened.removeIfUnused();
            return OpenStatus.OPEN_FAILED;
        }
        // Captured directly after opening to check later that the player is still in this same
        // menu.
        AbstractContainerMenu openedMenu = player.f_36096_;
        // Writes fresh contents now that a viewer holds them; on failure every viewer, this player
        // included, is closed and the context is treated as changed.
        if (!opened.committed && !opened.commitProvisional()) {
            opened.invalidateAndClose();
            return OpenStatus.CONTEXT_CHANGED;
        }
        // Re-registers the session so it stays mapped even if a close callback removed it while
        // the menu was opening.
        sessions.put(key, opened);
        // The presentation is attached only when the player's current menu is still the
        // WithdrawalChestMenu just opened.
        if (presentationHit != null && openedMenu instanceof WithdrawalChestMenu
                && player.f_36096_ == openedMenu) {
            try {
                // Each component position is packed into a long before being handed to the
                // presentation bridge.
                long[] components = access.node().componentPositions().stream()
                        .mapToLong(point -> point.blockPos().m_121878_())
                        .toArray();
                ImmersiveLootPresentationBridge.attach(player, openedMenu, presentationHit, components);
            } catch (RuntimeException | LinkageError ignored) {
                // The presentation is optional; the menu stays open when it cannot be attached.
            }
        }
        return OpenStatus.OPENED;
    }

    public void clear() {
        // Iterates a copy because invalidateAndClose removes sessions from the map during the
        // loop.
        List.copyOf(sessions.values()).forEach(Session::invalidateAndClose);
    }

    public void clearDimension(String dimension) {
        // Compares the node anchor's dimension string exactly; sessions in other dimensions stay
        // open.
        List.copyOf(sessions.values()).stream()
                .filter(session -> session.access.node().anchor().dimension().equals(dimension))
                .forEach(Session::invalidateAndClose);
    }

    public void invalidatePoi(UUID poiUuid) {
        // Closes every session of the POI, whatever its context UUID.
        List.copyOf(sessions.values()).stream()
                .filter(session -> session.access.node().poiUuid().equals(poiUuid))
                .forEach(Session::invalidateAndClose);
    }

    /** Closes every live session of the given node. */
    public void invalidateNode(WorldLootNode node) {
        // Matches on stable key only, so sessions of every context of that node are closed.
        List.copyOf(sessions.values()).stream()
                .filter(session -> session.access.node().stableKey().equals(node.stableKey()))
                .forEach(Session::invalidateAndClose);
    }

    public int activeSessionCount() {
        // Counts uncommitted provisional sessions as well as committed ones.
        return sessions.size();
    }

    /**
     * Returns the persisted state unchanged when cleaning alters nothing. Otherwise it writes the
     * cleaned list under the persisted revision and returns the new state. Null is returned either
     * when quality cannot be reconstructed, in which case nothing is written, or when the revision
     * check fails.
     */
    private static PreparedState preparePersistedState(
            LootNodeSavedData state,
            WorldLootNode node,
            LootNodeSavedData.LootNodeState persisted,
            LootDataSnapshot data
    ) {
        PreparedContents contents = prepareContents(persisted.contents(), data);
        if (contents == null) {
            LOGGER.error("DTC cannot safely reconstruct persisted equipment quality for loot node {}; access failed closed without mutating its saved contents",
                    node.stableKey());
            return null;
        }
        LootNodeSavedData.LootNodeState current = persisted;
        // Differing lists mean prepareContents dropped or corrected stacks, for example an
        // unregistered item or a clamped count.
        if (!contents.stored().equals(persisted.contents())) {
            LOGGER.warn("DTC cleaned unavailable or invalid persisted stacks from loot node {}", node.stableKey());
            Optional<LootNodeSavedData.LootNodeState> updated = state.updateContents(
                    node,
                    persisted.contextUuid(),
                    persisted.revision(),
                    contents.stored()
            );
            if (updated.isEmpty()) {
                return null;
            }
            current = updated.orElseThrow();
        }
        return new PreparedState(current, contents);
    }

    /**
     * Converts the generator's result into stored stacks. Items missing from the registry are
     * skipped, counts are clamped to the item's stack limit, and armor and weapons must have a
     * ready Survival bridge. Stacks that have any quality owner receive the settlement tier and a
     * deterministic damage value. Throws IllegalStateException when the bridge is not ready; open
     * turns that into DATA_UNAVAILABLE.
     */
    private List<LootNodeSavedData.StoredLootStack> generate(
            LootDataSnapshot data,
            LootNodeAccess access,
            int settlementTier,
            long seed,
            int questStage
    ) {
        LootClass lootClass = LootClass.valueOf(access.node().lootClass().name());
        DeterministicLootGenerator.LootResult result = generator.generate(
                data, lootClass, settlementTier, seed, questStage);
        List<LootNodeSavedData.StoredLootStack> stored = new ArrayList<>(result.stacks().size());
        for (DeterministicLootGenerator.LootStack generated : result.stacks()) {
            Item item = BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(generated.registryId())).orElse(null);
            if (item == null) {
                LOGGER.warn("DTC generated item {} disappeared after catalog reload; skipped safely",
                        generated.registryId());
                continue;
            }
            ItemStack probe = new ItemStack(item);
            // Example: a generated count of 64 for an item that stacks to 16 is stored as 16.
            int quantity = Math.min(generated.count(), probe.m_41741_());
            LootDataSnapshot.LootEntry entry = data.entriesById().get(generated.registryId());
            // Only ARMOR and WEAPON entries consult the Survival bridge; tools and others are
            // checked for the core tier alone.
            boolean verifyToolQuality = entry != null
                    && (entry.category() == LootCategory.ARMOR || entry.category() == LootCategory.WEAPON);
            int qualityOwners = detectedQualityOwners(probe, verifyToolQuality);
            if (qualityOwners < 0) {
                // Fail closed instead of returning equipment whose Survival quality cannot be applied.
                throw new IllegalStateException("loaded DTC Survival loot-quality API is unavailable");
            }
            // Example: settlement tier 3 with owners 1 stores tier 3 and owners 1; with owners 0
            // both are stored as null.
            Integer qualityTier = qualityOwners == 0 ? null : settlementTier;
            Integer damage = deterministicDamage(data, generated.registryId(), item, qualityTier,
                    qualityOwners, seed);
            stored.add(new LootNodeSavedData.StoredLootStack(
                    generated.registryId(), quantity, damage, qualityTier,
                    qualityOwners == 0 ? null : qualityOwners));
        }
        // Honey is added only if selected by the seed, a slot is still free among the nine, and
        // the registry contains the honey bottle.
        if (honeySelected(seed, access.honeyChancePercent()) && stored.size() < MENU_SLOTS
                && BuiltInRegistries.f_257033_.m_7804_(ResourceLocation.parse("minecraft:honey_bottle"))) {
            stored.add(new LootNodeSavedData.StoredLootStack("minecraft:honey_bottle", 1, null));
        }
        return List.copyOf(stored);
    }

    /**
     * Tries up to eight seeds for generation previous plus one; addExact throws on overflow.
     * Returns the first non-empty result whose fingerprint differs from the previous one. If none
     * differs, it returns the last attempt, which may be empty or identical. Example: previous
     * generation 1 yields seeds for generation 2, attempts 0 to 7, which meets
     * deterministicRespawnSeed's minimum generation of 2.
     */
    private List<LootNodeSavedData.StoredLootStack> generateDistinctRespawn(
            LootDataSnapshot data,
            LootNodeAccess access,
            int settlementTier,
            long worldSeed,
            UUID contextUuid,
            LootNodeSavedData.LootNodeState previous,
            int questStage
    ) {
        List<LootNodeSavedData.StoredLootStack> last = List.of();
        long nextGeneration = Math.addExact(previous.generation(), 1L);
        for (int attempt = 0; attempt < DISTINCT_RESPAWN_ATTEMPTS; attempt++) {
            long seed = deterministicRespawnSeed(worldSeed, access.seedScopeUuid(), access.node(),
                    contextUuid, nextGeneration, attempt);
            last = generate(data, access, settlementTier, seed, questStage);
            if (!last.isEmpty()
                    && !LootNodeSavedData.generationFingerprint(last).equals(previous.generationFingerprint())) {
                return last;
            }
        }
        LOGGER.debug("DTC loot node {} has no distinct result after {} deterministic attempts",
                access.node().stableKey(), DISTINCT_RESPAWN_ATTEMPTS);
        return last;
    }

    /**
     * Throws for a chance outside 0 to 100. Zero never selects honey, and 100 always does because
     * floorMod by 100 gives 0 to 99. Example: chance 30 selects a seed whose hash modulo 100 is
     * below 30.
     */
    static boolean honeySelected(long seed, int chancePercent) {
        if (chancePercent < 0 || chancePercent > 100) {
            throw new IllegalArgumentException("honey chance must be 0..100");
        }
        return chancePercent > 0
                && Math.floorMod(stableHash(seed, "phase-five-honey"), 100L) < chancePercent;
    }

    /**
     * Returns null for entries that are not TOOL, ARMOR or WEAPON, for items that cannot take
     * damage, and when the hash modulo 4 is 0, one of four possible values. Otherwise the damage
     * percentage is 25 plus the hash modulo 51, giving 25 to 75. Example: a maximum of 250 at 40
     * percent gives 100.
     */
    private static Integer deterministicDamage(
            LootDataSnapshot data,
            String itemId,
            Item item,
            Integer qualityTier,
            int qualityOwners,
            long seed
    ) {
        LootDataSnapshot.LootEntry entry = data.entriesById().get(itemId);
        if (entry == null || (entry.category() != LootCategory.TOOL
                && entry.category() != LootCategory.ARMOR
                && entry.category() != LootCategory.WEAPON)) {
            return null;
        }
        ItemStack probe = new ItemStack(item);
        if (qualityTier != null) {
            // Apply quality first so the maximum damage matches the stack that will be handed out.
            applyQuality(probe, qualityTier, qualityOwners);
        }
        if (!probe.m_41763_()
                || Math.floorMod(stableHash(seed, itemId, "damaged"), 4L) == 0L) {
            return null;
        }
        int percent = 25 + (int) Math.floorMod(stableHash(seed, itemId, "damage-percent"), 51L);
        return damageAtPercentage(probe.m_41776_(), percent);
    }

    /**
     * Example: maximum 250 at 40 percent gives 250 * 40 / 100 = 100. Maximum 3 at 25 percent
     * computes 0 and is raised to 1. The result always lies between 1 and maximum minus 1, so the
     * item is damaged but never broken.
     */
    static int damageAtPercentage(int maxDamage, int percent) {
        if (maxDamage < 2) {
            throw new IllegalArgumentException("maximum damage must allow a damaged item");
        }
        if (percent < 1 || percent > 99) {
            throw new IllegalArgumentException("damage percentage must be 1..99");
        }
        return Math.max(1, Math.min(maxDamage - 1, maxDamage * percent / 100));
    }

    /**
     * Nine-slot container that fills itself from prepared stacks and forwards validity, open and
     * close to the owning Session. Every settled content change is reported as a copied snapshot.
     */
    private static final class PersistentContainer extends SimpleContainer
            implements WithdrawalChestMenu.ReorderableLoot {
        private final Predicate<Player> validity;
        private final Consumer<List<ItemStack>> changed;
        private final Consumer<Player> opened;
        private final Consumer<Player> closed;
        /**
         * While true, slot writes do not report changes, so the initial fill and a reorder each
         * avoid persisting partial states.
         */
        private boolean loading = true;

        private PersistentContainer(
                List<ItemStack> stacks,
                Predicate<Player> validity,
                Consumer<List<ItemStack>> changed,
                Consumer<Player> opened,
                Consumer<Player> closed
        ) {
            super(MENU_SLOTS);
            this.validity = validity;
            this.changed = changed;
            this.opened = opened;
            this.closed = closed;
            // Stacks beyond the ninth are ignored; slots without a stack stay empty.
            for (int slot = 0; slot < Math.min(MENU_SLOTS, stacks.size()); slot++) {
                m_6836_(slot, stacks.get(slot));
            }
            loading = false;
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            // Returns false for every slot and stack, so this check admits no stack into any slot.
            return false;
        }

        @Override
        public void reorder(List<ItemStack> sorted) {
            // The sorted list must cover every slot exactly, so a reorder can neither add nor drop
            // a slot.
            if (sorted.size() != m_6643_()) {
                throw new IllegalArgumentException("Invalid loot sort size");
            }
            loading = true;
            try {
                for (int slot = 0; slot < sorted.size(); slot++) {
                    // Stores copies, so the caller's list keeps no link to container contents.
                    m_6836_(slot, sorted.get(slot).m_41777_());
                }
            } finally {
                loading = false;
            }
            // One change notification after all slots are set, so storage sees a single write for
            // the whole reorder.
            m_6596_();
        }

        @Override
        public boolean m_6542_(Player player) {
            return validity.test(player);
        }

        @Override
        public void m_5856_(Player player) {
            opened.accept(player);
        }

        @Override
        public void m_5785_(Player player) {
            closed.accept(player);
        }

        @Override
        public void m_6596_() {
            // Reports a copied snapshot after the base notification, except while loading or when
            // no change consumer was given.
            super.m_6596_();
            if (!loading && changed != null) {
                changed.accept(snapshot(this));
            }
        }
    }

    /**
     * Normalizes quality owners, builds item stacks, and requires every stack with a tier to read
     * that tier back from each owner. When canonicalizing those stacks changes nothing, the built
     * stacks and input are returned as they are. Otherwise the canonical list is rebuilt into
     * stacks and checked again. Null means some owner was missing or unready, or some tier did not
     * match.
     */
    private static PreparedContents prepareContents(
            List<LootNodeSavedData.StoredLootStack> stored,
            LootDataSnapshot data
    ) {
        List<LootNodeSavedData.StoredLootStack> withOwners = normalizeQualityOwners(stored, data);
        if (withOwners == null) {
            return null;
        }
        // Slot arrays are indexed like the stack list; toItemStacks keeps that alignment by using
        // an empty placeholder for unregistered items.
        int[] qualityBySlot = qualityBySlot(withOwners);
        int[] ownersBySlot = qualityOwnersBySlot(withOwners);
        List<ItemStack> rawStacks = toItemStacks(withOwners);
        // Every quality owner must read back the expected tier before the contents are used.
        if (!qualitiesReconstructed(rawStacks, qualityBySlot, ownersBySlot)) {
            return null;
        }
        List<LootNodeSavedData.StoredLootStack> cleaned =
                canonicalStored(rawStacks, qualityBySlot, ownersBySlot);
        // Fast path only when neither owner normalization nor canonicalization altered anything.
        if (cleaned.equals(withOwners) && withOwners.equals(stored)) {
            return new PreparedContents(rawStacks, withOwners);
        }
        // Rebuild the stacks from the canonical form and verify their quality again.
        int[] cleanedQualityBySlot = qualityBySlot(cleaned);
        int[] cleanedOwnersBySlot = qualityOwnersBySlot(cleaned);
        List<ItemStack> menuStacks = toItemStacks(cleaned);
        return qualitiesReconstructed(menuStacks, cleanedQualityBySlot, cleanedOwnersBySlot)
                ? new PreparedContents(menuStacks, cleaned)
                : null;
    }

    /**
     * Entries without a tier, or whose item is unregistered, pass through untouched. For the rest,
     * stored owners are combined with freshly detected ones. The bridge is consulted when the
     * Survival bit is already stored, the catalog lacks the item, or it is armor or a weapon.
     * Example: stored owners null on an item with a core tier becomes owners 1.
     */
    private static List<LootNodeSavedData.StoredLootStack> normalizeQualityOwners(
            List<LootNodeSavedData.StoredLootStack> stored,
            LootDataSnapshot data
    ) {
        List<LootNodeSavedData.StoredLootStack> normalized = new ArrayList<>(stored.size());
        for (LootNodeSavedData.StoredLootStack entry : stored) {
            if (entry.qualityTier() == null) {
                normalized.add(entry);
                continue;
            }
            Item item = BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(entry.itemId())).orElse(null);
            if (item == null) {
                normalized.add(entry);
                continue;
            }
            int owners = entry.qualityOwners() == null ? 0 : entry.qualityOwners();
            LootDataSnapshot.LootEntry catalogEntry = data.entriesById().get(entry.itemId());
            boolean qualityCapableCategory = (owners & QUALITY_OWNER_SURVIVAL) != 0 || catalogEntry == null
                    || catalogEntry.category() == LootCategory.ARMOR
                    || catalogEntry.category() == LootCategory.WEAPON;
            int detected = detectedQualityOwners(new ItemStack(item), qualityCapableCategory);
            // An unready bridge aborts the whole list instead of dropping the Survival owner.
            if (detected < 0) {
                return null;
            }
            owners |= detected;
            // A stored tier with no owner able to carry it cannot be reconstructed, so the whole
            // list is rejected.
            if (owners == 0) {
                return null;
            }
            normalized.add(new LootNodeSavedData.StoredLootStack(
                    entry.itemId(), entry.quantity(), entry.damage(), entry.qualityTier(), owners));
        }
        return List.copyOf(normalized);
    }

    /**
     * Builds at most nine stacks, with quality applied before damage so the damage clamp uses the
     * quality-adjusted maximum. Example: stored damage 300 on an item whose maximum is 250 is set
     * to 249. An unregistered item yields an empty placeholder so later indexes stay aligned with
     * the stored list.
     */
    private static List<ItemStack> toItemStacks(List<LootNodeSavedData.StoredLootStack> stored) {
        List<ItemStack> stacks = new ArrayList<>(MENU_SLOTS);
        for (LootNodeSavedData.StoredLootStack entry : stored) {
            if (stacks.size() == MENU_SLOTS) {
                break;
            }
            Item item = BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(entry.itemId())).orElse(null);
            if (item == null) {
                LOGGER.warn("DTC persisted loot item {} is no longer registered; skipped safely", entry.itemId());
                stacks.add(ItemStack.f_41583_);
                continue;
            }
            ItemStack stack = new ItemStack(item, Math.min(entry.quantity(), new ItemStack(item).m_41741_()));
            if (entry.qualityTier() != null) {
                applyQuality(stack, entry.qualityTier(),
                        entry.qualityOwners() == null ? 0 : entry.qualityOwners());
            }
            if (entry.damage() != null && stack.m_41763_()) {
                stack.m_41721_(Math.min(entry.damage(), Math.max(0, stack.m_41776_() - 1)));
            }
            stacks.add(stack);
        }
        return stacks;
    }

    /**
     * Reads stored form back from the built stacks. Empty slots are skipped, zero damage is stored
     * as null, and quality and owners come from the slot arrays, with zero stored as null.
     */
    private static List<LootNodeSavedData.StoredLootStack> canonicalStored(
            List<ItemStack> menuStacks,
            int[] qualityBySlot,
            int[] ownersBySlot
    ) {
        List<LootNodeSavedData.StoredLootStack> stored = new ArrayList<>();
        for (int slot = 0; slot < menuStacks.size(); slot++) {
            ItemStack stack = menuStacks.get(slot);
            if (stack.m_41619_()) {
                continue;
            }
            String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            Integer damage = stack.m_41763_() && stack.m_41773_() > 0 ? stack.m_41773_() : null;
            int quality = slot < qualityBySlot.length ? qualityBySlot[slot] : 0;
            int owners = slot < ownersBySlot.length ? ownersBySlot[slot] : 0;
            stored.add(new LootNodeSavedData.StoredLootStack(itemId, stack.m_41613_(), damage,
                    quality == 0 ? null : quality, owners == 0 ? null : owners));
        }
        return List.copyOf(stored);
    }

    /**
     * Converts live container contents into stored form and re-attaches quality metadata. Each
     * stack is first matched to a binding by item and components, ignoring count, then by item id
     * and damage. The first matching binding wins. A stack without a binding is stored with null
     * tier and owners, and an error is logged.
     */
    private static List<LootNodeSavedData.StoredLootStack> captureStored(
            List<ItemStack> contents,
            List<QualityBinding> bindings
    ) {
        List<LootNodeSavedData.StoredLootStack> stored = new ArrayList<>();
        for (ItemStack stack : contents) {
            if (stack.m_41619_()) {
                continue;
            }
            String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            Integer damage = stack.m_41763_() && stack.m_41773_() > 0 ? stack.m_41773_() : null;
            QualityBinding binding = bindings.stream()
                    .filter(candidate -> ItemStack.m_150942_(stack, candidate.prototype()))
                    .findFirst()
                    .orElseGet(() -> bindings.stream()
                            .filter(candidate -> BuiltInRegistries.f_257033_.m_7981_(candidate.prototype().m_41720_())
                                    .toString().equals(itemId)
                                    && equalDamage(candidate.prototype(), damage))
                            .findFirst()
                            .orElse(null));
            Integer qualityTier = binding == null ? null : binding.qualityTier();
            Integer qualityOwners = binding == null ? null : binding.qualityOwners();
            if (binding == null) {
                LOGGER.error("DTC shared loot menu contained an unbound stack {}; persisted without invented quality metadata", itemId);
            }
            stored.add(new LootNodeSavedData.StoredLootStack(itemId, stack.m_41613_(), damage,
                    qualityTier, qualityOwners));
        }
        return List.copyOf(stored);
    }

    private static boolean equalDamage(ItemStack stack, Integer damage) {
        // Zero damage and non-damageable stacks both compare as null, matching how damage is
        // stored.
        return Objects.equals(stack.m_41763_() && stack.m_41773_() > 0 ? stack.m_41773_() : null, damage);
    }

    /**
     * Pairs each prepared stack with the stored entry at the same index, keeping a one-item copy
     * as prototype. Throws when the two lists differ in length.
     */
    private static List<QualityBinding> qualityBindings(
            List<ItemStack> stacks,
            List<LootNodeSavedData.StoredLootStack> stored
    ) {
        if (stacks.size() != stored.size()) {
            throw new IllegalArgumentException("prepared loot stacks and persisted contents differ");
        }
        List<QualityBinding> bindings = new ArrayList<>(stored.size());
        for (int index = 0; index < stored.size(); index++) {
            ItemStack stack = stacks.get(index);
            LootNodeSavedData.StoredLootStack entry = stored.get(index);
            bindings.add(new QualityBinding(stack.m_255036_(1), entry.qualityTier(), entry.qualityOwners()));
        }
        return List.copyOf(bindings);
    }

    /**
     * Example: detected 4 gives 4; detected 0 with expected 2 gives 2; both 0 with settlement 0
     * gives null.
     */
    static Integer selectQualityTier(OptionalInt detected, int expectedTier, int settlementTier) {
        if (detected.isPresent() && detected.getAsInt() != 0) {
            // A non-zero tier already present on the stack takes precedence.
            return detected.getAsInt();
        }
        if (expectedTier != 0) {
            return expectedTier;
        }
        return settlementTier == 0 ? null : settlementTier;
    }

    /**
     * Holds its own copy of the prototype, so later changes to a container stack cannot alter the
     * binding used for matching.
     */
    private record QualityBinding(ItemStack prototype, Integer qualityTier, Integer qualityOwners) {
        private QualityBinding {
            prototype = prototype.m_41777_();
        }
    }

    /**
     * Always nine entries; missing slots and null tiers become 0, which later checks treat as no
     * quality.
     */
    private static int[] qualityBySlot(List<LootNodeSavedData.StoredLootStack> stored) {
        int[] qualities = new int[MENU_SLOTS];
        for (int index = 0; index < Math.min(MENU_SLOTS, stored.size()); index++) {
            Integer quality = stored.get(index).qualityTier();
            qualities[index] = quality == null ? 0 : quality;
        }
        return qualities;
    }

    private static int[] qualityOwnersBySlot(List<LootNodeSavedData.StoredLootStack> stored) {
        int[] owners = new int[MENU_SLOTS];
        for (int index = 0; index < Math.min(MENU_SLOTS, stored.size()); index++) {
            Integer value = stored.get(index).qualityOwners();
            owners[index] = value == null ? 0 : value;
        }
        return owners;
    }

    /**
     * Sets the core bit when TieredToolSystem resolves the item. The Survival bit is added only
     * when the bridge may be used. Returns -1 when the bridge is not ready before or after the
     * supports check. Example: a ready bridge and an item known to both gives 3.
     */
    private static int detectedQualityOwners(ItemStack stack, boolean mayUseQualityBridge) {
        int owners = TieredToolSystem.resolve(stack.m_41720_()).isPresent() ? QUALITY_OWNER_CORE : 0;
        if (mayUseQualityBridge) {
            if (!SurvivalLootQualityBridge.integrationReady()) {
                return -1;
            }
            if (SurvivalLootQualityBridge.supports(stack)) {
                owners |= QUALITY_OWNER_SURVIVAL;
            }
            if (!SurvivalLootQualityBridge.integrationReady()) {
                return -1;
            }
        }
        return owners;
    }

    /**
     * Each owner bit is applied independently; owners 0 leaves the stack unchanged.
     */
    private static void applyQuality(ItemStack stack, int qualityTier, int qualityOwners) {
        if ((qualityOwners & QUALITY_OWNER_CORE) != 0) {
            TieredToolSystem.setTier(stack, qualityTier);
        }
        if ((qualityOwners & QUALITY_OWNER_SURVIVAL) != 0) {
            SurvivalLootQualityBridge.apply(stack, qualityTier);
        }
    }

    /**
     * Skips slots with expected tier 0 and empty stacks. A nonzero tier with no owners fails. Each
     * set owner bit must read back exactly the expected tier. Example: expected 3 with owners 3
     * requires TOOL_TIER 3 and a present Survival value of 3.
     */
    private static boolean qualitiesReconstructed(List<ItemStack> stacks, int[] qualityBySlot, int[] ownersBySlot) {
        for (int index = 0; index < Math.min(stacks.size(), qualityBySlot.length); index++) {
            int expected = qualityBySlot[index];
            int owners = index < ownersBySlot.length ? ownersBySlot[index] : 0;
            ItemStack stack = stacks.get(index);
            if (expected == 0 || stack.m_41619_()) {
                continue;
            }
            if (owners == 0) {
                return false;
            }
            int core = (Integer) ModDataComponents.TOOL_TIER.getOrDefault(stack, 0);
            if ((owners & QUALITY_OWNER_CORE) != 0 && core != expected) {
                return false;
            }
            if ((owners & QUALITY_OWNER_SURVIVAL) != 0) {
                OptionalInt survival = SurvivalLootQualityBridge.read(stack);
                if (survival.isEmpty() || survival.getAsInt() != expected) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<ItemStack> snapshot(Container container) {
        List<ItemStack> stacks = new ArrayList<>(container.m_6643_());
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            // Copies each stack so later container changes cannot alter a snapshot already handed
            // to storage.
            stacks.add(container.m_8020_(slot).m_41777_());
        }
        return stacks;
    }

    private static boolean isEmpty(Container container) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (!container.m_8020_(slot).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums quantities with addExact, which throws on overflow; changed compares totals to detect
     * that items were taken.
     */
    private static long totalItems(List<LootNodeSavedData.StoredLootStack> contents) {
        long total = 0;
        for (LootNodeSavedData.StoredLootStack stack : contents) {
            total = Math.addExact(total, stack.quantity());
        }
        return total;
    }

    /**
     * Hashes each component's String.valueOf in UTF-8 with a byte 31 between components, so a null
     * component hashes as its string form. Returns the first eight digest bytes as a big-endian
     * long.
     */
    private static long stableHash(Object... components) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int index = 0; index < components.length; index++) {
                if (index > 0) {
                    digest.update((byte) 31);
                }
                digest.update(String.valueOf(components[index]).getBytes(StandardCharsets.UTF_8));
            }
            return ByteBuffer.wrap(digest.digest(), 0, Long.BYTES).getLong();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Depends only on the listed values, so the same node and context regenerate the same initial
     * contents after a restart.
     */
    public static long deterministicSeed(long worldSeed, UUID seedScopeUuid, WorldLootNode node, UUID contextUuid) {
        return stableHash(worldSeed, seedScopeUuid, node.poiUuid(), node.assetId(),
                node.localNodeId(), node.generationVersion(), contextUuid);
    }

    /**
     * The respawn marker, generation and attempt keep each respawn seed distinct from the initial
     * seed and from one another. Throws for a generation below 2 or an attempt outside 0 to 7.
     */
    public static long deterministicRespawnSeed(
            long worldSeed,
            UUID scopeUuid,
            WorldLootNode node,
            UUID contextUuid,
            long generation,
            int attempt
    ) {
        if (generation < 2 || attempt < 0 || attempt >= DISTINCT_RESPAWN_ATTEMPTS) {
            throw new IllegalArgumentException("invalid respawn generation seed");
        }
        return stableHash(worldSeed, scopeUuid, node.poiUuid(), node.assetId(), node.localNodeId(),
                node.generationVersion(), contextUuid, "respawn", generation, attempt);
    }

    /**
     * WRONG_MODE is returned for a non-free-loot node, DATA_UNAVAILABLE for any failure reading
     * data, profiles or quality, CONTEXT_CHANGED when saved state moved on or a session was
     * invalidated, and OPEN_FAILED when the menu did not open.
     */
    public enum OpenStatus {
        OPENED,
        WRONG_MODE,
        DATA_UNAVAILABLE,
        CONTEXT_CHANGED,
        OPEN_FAILED
    }

    private record SessionKey(String stableNodeKey, UUID contextUuid) {
    }

    /**
     * Holds immutable copies of both lists; List.copyOf rejects null elements.
     */
    private record PreparedContents(
            List<ItemStack> menuStacks,
            List<LootNodeSavedData.StoredLootStack> stored
    ) {
        private PreparedContents {
            menuStacks = List.copyOf(menuStacks);
            stored = List.copyOf(stored);
        }
    }

    private record PreparedState(
            LootNodeSavedData.LootNodeState state,
            PreparedContents contents
    ) {
    }

    /**
     * Owns one node's shared container and its viewer set, and writes contents back using the last
     * known revision so stale writes are refused. It stays uncommitted until its fresh contents
     * are first saved. It becomes invalid after invalidateAndClose and is never revalidated.
     */
    private final class Session {
        private final SessionKey key;
        private final LootNodeAccess access;
        private final LootNodeSavedData storage;
        private final LootObjectProfileCatalog.Snapshot profiles;
        private final MinecraftServer server;
        private final long respawnDelayTicks;
        private final PersistentContainer container;
        private UUID contextUuid;
        /**
         * Updated after every successful write and passed with the next one, so storage refuses
         * writes based on an older state.
         */
        private long revision;
        /**
         * Last contents confirmed by storage; a lower total than this marks a loot action.
         */
        private List<LootNodeSavedData.StoredLootStack> lastContents;
        private final List<QualityBinding> qualityBindings;
        /**
         * Players currently holding this container open; filled and emptied through the
         * container's open and close callbacks.
         */
        private final Set<ServerPlayer> viewers = new HashSet<>();
        private final boolean refreshable;
        private boolean committed;
        private boolean valid = true;

        private Session(
                SessionKey key,
                LootNodeAccess access,
                LootNodeSavedData.LootNodeState state,
                List<ItemStack> menuStacks,
                LootNodeSavedData storage,
                LootObjectProfileCatalog.Snapshot profiles,
                LootDataSnapshot.RespawnPolicy respawnPolicy,
                MinecraftServer server,
                boolean committed
        ) {
            this.key = key;
            this.access = access;
            this.storage = storage;
            this.profiles = profiles;
            this.server = server;
            this.contextUuid = state.contextUuid();
            this.revision = state.revision();
            this.lastContents = state.contents();
            this.qualityBindings = qualityBindings(menuStacks, state.contents());
            // Respawn applies only when the policy is enabled, the state is in the base context
            // and not tombstoned; otherwise the delay is 0.
            this.refreshable = respawnPolicy.enabled()
                    && LootNodeSavedData.BASE_CONTEXT_UUID.equals(state.contextUuid())
                    && !state.tombstone();
            this.respawnDelayTicks = refreshable ? LootRespawnClock.durationForDays(respawnPolicy.dtcDays()) : 0L;
            this.committed = committed;
            this.container = new PersistentContainer(
                    menuStacks,
                    this::stillValid,
                    this::changed,
                    this::opened,
                    this::closed
            );
        }

        /**
         * Fails for an invalid session, a non-server player, a different dimension, a changed
         * context UUID, or a failed profile check. Otherwise at least one component position must
         * be within reach and still indexed by the access.
         */
        private boolean stillValid(Player player) {
            if (!valid || !(player instanceof ServerPlayer serverPlayer)) {
                return false;
            }
            WorldLootNode node = access.node();
            if (!node.anchor().dimension().equals(serverPlayer.m_9236_().m_46472_().m_135782_().toString())
                    || !storage.contextUuid(node.poiUuid()).equals(contextUuid)
                    || !profiles.validates(serverPlayer.m_284548_(), node)) {
                return false;
            }
            for (WorldPoint position : node.componentPositions()) {
                if (PortReach.canInteractWithBlock(serverPlayer,
                        new BlockPos(position.x(), position.y(), position.z()), 0.0D)
                        && access.stillIndexed(serverPlayer.m_284548_(), position)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Ignores changes before commit and after invalidation. If the item total fell on a
         * refreshable node, the write goes through updateContentsAfterLoot with the current clock
         * and the respawn delay; otherwise it is a plain update. Example: a total going from 10 to
         * 7 counts as looting. A refused write invalidates the session and closes every viewer.
         */
        private void changed(List<ItemStack> contents) {
            if (!valid || !committed) {
                return;
            }
            List<LootNodeSavedData.StoredLootStack> stored = captureStored(contents, qualityBindings);
            Optional<LootNodeSavedData.LootNodeState> updated = totalItems(stored) < totalItems(lastContents)
                    && refreshable
                    ? storage.updateContentsAfterLoot(access.node(), contextUuid, revision, stored,
                            LootRespawnClock.now(server), respawnDelayTicks)
                    : storage.updateContents(access.node(), contextUuid, revision, stored);
            if (updated.isEmpty()) {
                invalidateAndClose();
                return;
            }
            LootNodeSavedData.LootNodeState state = updated.orElseThrow();
            revision = state.revision();
            lastContents = state.contents();
            // A non-refreshable node emptied by this change is depleted using the first viewer's
            // level; with no viewer present, depletion is left to closed.
            if (state.contents().isEmpty() && !refreshable) {
                ServerPlayer viewer = viewers.stream().findFirst().orElse(null);
                if (viewer != null) {
                    access.deplete(viewer.m_284548_(), profiles);
                }
            }
        }

        private void opened(Player player) {
            if (player instanceof ServerPlayer serverPlayer) {
                viewers.add(serverPlayer);
            }
        }

        /**
         * When the last viewer leaves, an emptied, committed, non-refreshable node is depleted.
         * The session is then removed only if the map still holds this instance, so a newer
         * session under the same key survives.
         */
        private void closed(Player player) {
            if (player instanceof ServerPlayer serverPlayer) {
                viewers.remove(serverPlayer);
            }
            if (viewers.isEmpty()) {
                if (committed && !refreshable && isEmpty(container) && player instanceof ServerPlayer closer) {
                    access.deplete(closer.m_284548_(), profiles);
                }
                sessions.remove(key, this);
            }
        }

        /**
         * Creates the saved state from lastContents. It succeeds only if the stored contents equal
         * those exactly; different contents mean another state was created first. Exceptions are
         * logged and reported as failure.
         */
        private boolean commitProvisional() {
            if (committed) {
                return true;
            }
            Optional<LootNodeSavedData.OpenResult> created;
            try {
                created = storage.openOrCreate(
                        access.node(),
                        contextUuid,
                        () -> lastContents,
                        LootRespawnClock.now(server),
                        respawnDelayTicks
                );
            } catch (RuntimeException exception) {
                LOGGER.error("DTC loot node {} could not be committed after opening", access.node().stableKey(), exception);
                return false;
            }
            if (created.isEmpty() || !created.orElseThrow().state().contents().equals(lastContents)) {
                return false;
            }
            revision = created.orElseThrow().state().revision();
            lastContents = created.orElseThrow().state().contents();
            committed = true;
            return true;
        }

        /**
         * Keeps the session while any player still views it.
         */
        private void removeIfUnused() {
            if (viewers.isEmpty()) {
                sessions.remove(key, this);
            }
        }

        /**
         * Marks the session invalid first so stillValid and changed refuse it, then unmaps it.
         * Viewers are copied and cleared before closing, because each close runs closed and would
         * change the set during iteration. Each viewer is closed by one of two calls, chosen by
         * whether its f_8906_ field is set.
         */
        private void invalidateAndClose() {
            valid = false;
            sessions.remove(key, this);
            List<ServerPlayer> snapshot = List.copyOf(viewers);
            viewers.clear();
            for (ServerPlayer viewer : snapshot) {
                if (viewer.f_8906_ != null) {
                    viewer.m_6915_();
                } else {
                    viewer.m_9230_();
                }
            }
        }
    }
}
