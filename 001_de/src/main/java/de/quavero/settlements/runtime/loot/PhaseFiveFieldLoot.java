/*
 * Records free-loot field markers in a chunk's PhaseFiveLootChunkData attachment, finds the marker
 * covering a block, and removes one again. A single block is registered only when both the policy
 * snapshot and the object snapshot know its id. A vehicle is registered only when its two blocks
 * map to the same group. Each marker's owner is a name-based UUID built from the world seed,
 * dimension, root position, type id and semantic source, so registering the same object again
 * yields the same owner, which withMarker can use to decline the entry. Every write stores a new
 * data instance in the chunk and flags the chunk with m_8092_(true).
 */
package de.quavero.settlements.runtime.loot;

import de.calsator.world.port201.Attachments;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PhaseFiveFieldLoot {

    /**
     * The prefix and the NUL separators in ownerUuid keep the fields from running together: seed 1
     * with dimension "2a" and seed 12 with dimension "a" give different strings, as long as no
     * field contains a NUL.
     */
    private static final String IDENTITY_PREFIX =
            "dtc-phase-five-field-loot\0";

    private PhaseFiveFieldLoot() {}

    public static boolean registerSingle(
            ChunkAccess chunk,
            String dimensionId,
            long worldSeed,
            BlockPos pos,
            BlockState state,
            int objectDataVersion,
            String semanticSource
    ) {
        // Rejects every call; callers must use the overload that takes the policy and object
        // snapshots.
        throw new IllegalStateException(
                "PHASE5_UNSCOPED_CATALOG_REJECTED: pass the world-pinned loot snapshots"
        );
    }

    public static boolean registerSingle(
            ChunkAccess chunk,
            String dimensionId,
            long worldSeed,
            BlockPos pos,
            BlockState state,
            int objectDataVersion,
            String semanticSource,
            PhaseFiveLootPolicyCatalog.Snapshot profiles,
            LootObjectProfileCatalog.Snapshot objects
    ) {
        // The block's registry key as a "namespace:path" string is the lookup key for both
        // snapshots.
        String blockId = BuiltInRegistries.f_256975_
                .m_7981_(state.m_60734_())
                .toString();
        PhaseFiveLootPolicyCatalog.Entry policy = profiles.byBlockId().get(blockId);
        LootObjectProfileCatalog.ObjectProfile profile = objects.objects().get(blockId);
        // Returns false without touching the chunk unless both snapshots know the block, its
        // profile is FREE_LOOT, and m_155947_ is false for the state.
        if (policy == null || profile == null
                || profile.mode() != LootNodeMode.FREE_LOOT
                || state.m_155947_()) {
            return false;
        }
        // A state without the f_61374_ property counts as NORTH, which quarterTurns turns into 0.
        Direction facing = state.m_61138_(BlockStateProperties.f_61374_)
                ? state.m_61143_(BlockStateProperties.f_61374_) : Direction.NORTH;
        UUID owner = ownerUuid(
                worldSeed, dimensionId, pos, blockId, semanticSource
        );
        // For example "minecraft:chest" gives "loot/minecraft_chest/field_" followed by the 32 hex
        // digits of the owner UUID.
        String lootId = "loot/" + safeSegment(blockId) + "/field_"
                + owner.toString().replace("-", "");
        WorldInteractionBox authored = profile.worldInteractionBox(pos, facing);
        // A single block is its own root and its only component, and its depletion policy and
        // honey chance come from the policy entry.
        return add(chunk, new PhaseFiveLootChunkData.Marker(
                owner,
                lootId,
                profile.lootClass(),
                blockId,
                pos.m_121878_(),
                List.of(pos.m_121878_()),
                quarterTurns(facing),
                false,
                boxValues(authored),
                LootGroupingRule.SINGLE_BLOCK,
                objects.lootGenerationVersion(),
                objectDataVersion,
                policy.depletionPolicy(),
                policy.honeyChancePercent()
        ));
    }

    public static boolean registerVehicle(
            ChunkAccess chunk,
            String dimensionId,
            long worldSeed,
            BlockPos upper,
            BlockState upperState,
            BlockPos lower,
            BlockState lowerState,
            int objectDataVersion,
            String semanticSource
    ) {
        // Rejects every call; callers must use the overload that takes the object snapshot.
        throw new IllegalStateException(
                "PHASE5_UNSCOPED_CATALOG_REJECTED: pass the world-pinned loot snapshot"
        );
    }

    public static boolean registerVehicle(
            ChunkAccess chunk,
            String dimensionId,
            long worldSeed,
            BlockPos upper,
            BlockState upperState,
            BlockPos lower,
            BlockState lowerState,
            int objectDataVersion,
            String semanticSource,
            LootObjectProfileCatalog.Snapshot catalog
    ) {
        String upperId = BuiltInRegistries.f_256975_
                .m_7981_(upperState.m_60734_())
                .toString();
        String lowerId = BuiltInRegistries.f_256975_
                .m_7981_(lowerState.m_60734_())
                .toString();
        LootObjectProfileCatalog.VehicleGroup group =
                catalog.vehiclesByComponent().get(upperId);
        // Both ids must map to the very same group instance, and both states need the f_61374_
        // property, because facing is read without a fallback.
        if (group == null
                || catalog.vehiclesByComponent().get(lowerId) != group
                || !upperState.m_61138_(BlockStateProperties.f_61374_)
                || !lowerState.m_61138_(BlockStateProperties.f_61374_)) {
            return false;
        }
        // Facing, owner and box are all taken from the upper block; the lower block only adds its
        // position to the components.
        Direction facing = upperState.m_61143_(BlockStateProperties.f_61374_);
        UUID owner = ownerUuid(
                worldSeed, dimensionId, upper, group.groupId(), semanticSource
        );
        String lootId = "loot/" + safeSegment(group.groupId()) + "/field_"
                + owner.toString().replace("-", "");
        WorldInteractionBox authored = group.worldInteractionBox(upper, facing);
        // Vehicles always use PERSIST_EMPTY and a honey chance of 0, with no policy entry
        // consulted.
        return add(chunk, new PhaseFiveLootChunkData.Marker(
                owner,
                lootId,
                group.lootClass(),
                upperId,
                upper.m_121878_(),
                List.of(upper.m_121878_(), lower.m_121878_()),
                quarterTurns(facing),
                false,
                boxValues(authored),
                LootGroupingRule.VEHICLE_COMPONENTS,
                catalog.lootGenerationVersion(),
                objectDataVersion,
                PhaseFiveLootChunkData.DepletionPolicy.PERSIST_EMPTY,
                0
        ));
    }

    public static Optional<FieldLookup> find(ServerLevel level, BlockPos pos) {
        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, where
        // plain division would give 0.
        LevelChunk chunk = level.m_7726_().m_7131_(
                Math.floorDiv(pos.m_123341_(), 16),
                Math.floorDiv(pos.m_123343_(), 16)
        );
        if (chunk == null) {
            return Optional.empty();
        }
        PhaseFiveLootChunkData data = Attachments.getExistingDataOrNull(
                chunk,
                RuntimeAttachments.PHASE_FIVE_LOOT.get()
        );
        if (data == null) {
            return Optional.empty();
        }
        long key = pos.m_121878_();
        String dimension = level.m_46472_().m_135782_().toString();
        // Scans the markers in order and returns the first one whose component list holds the
        // packed position, so the lower block of a vehicle also finds the vehicle marker.
        return data.markers().stream()
                .filter(marker -> marker.components().contains(key))
                .findFirst()
                .map(marker -> new FieldLookup(
                        marker,
                        marker.toWorldNode(dimension)
                ));
    }

    /**
     * Only the chunk that holds the node's anchor is searched. Returns true only when a marker was
     * actually removed.
     */
    public static boolean remove(ServerLevel level, WorldLootNode node) {
        BlockPos pos = node.anchor().blockPos();
        LevelChunk chunk = level.m_7726_().m_7131_(
                Math.floorDiv(pos.m_123341_(), 16),
                Math.floorDiv(pos.m_123343_(), 16)
        );
        if (chunk == null) {
            return false;
        }
        PhaseFiveLootChunkData existing = Attachments.getExistingDataOrNull(
                chunk,
                RuntimeAttachments.PHASE_FIVE_LOOT.get()
        );
        if (existing == null) {
            return false;
        }
        PhaseFiveLootChunkData updated = existing.without(node.stableKey());
        // without returning the same instance means no marker matched the stable key.
        if (updated == existing) {
            return false;
        }
        // When the last marker goes, the attachment is removed instead of storing empty data.
        if (updated.markers().isEmpty()) {
            Attachments.removeData(
                    chunk,
                    RuntimeAttachments.PHASE_FIVE_LOOT.get()
            );
        } else {
            Attachments.setData(
                    chunk,
                    RuntimeAttachments.PHASE_FIVE_LOOT.get(),
                    updated
            );
        }
        chunk.m_8092_(true);
        return true;
    }

    /**
     * Starts from empty data when the chunk has none. withMarker can refuse the marker by throwing
     * IllegalArgumentException, or by returning the same instance when nothing changes; both cases
     * return false and leave the chunk unflagged.
     */
    private static boolean add(
            ChunkAccess chunk,
            PhaseFiveLootChunkData.Marker marker
    ) {
        PhaseFiveLootChunkData existing = Attachments.getExistingDataOrNull(
                chunk,
                RuntimeAttachments.PHASE_FIVE_LOOT.get()
        );
        if (existing == null) {
            existing = PhaseFiveLootChunkData.empty();
        }
        PhaseFiveLootChunkData updated;
        try {
            updated = existing.withMarker(chunk.m_7697_(), marker);
        } catch (IllegalArgumentException rejectedOwner) {
            return false;
        }
        if (updated == existing) {
            return false;
        }
        Attachments.setData(
                chunk,
                RuntimeAttachments.PHASE_FIVE_LOOT.get(),
                updated
        );
        chunk.m_8092_(true);
        return true;
    }

    /**
     * UUID.nameUUIDFromBytes gives an MD5 name-based UUID, so the same five inputs always give the
     * same owner across restarts.
     */
    private static UUID ownerUuid(
            long worldSeed,
            String dimensionId,
            BlockPos rootPos,
            String typeId,
            String semanticSource
    ) {
        String identity = IDENTITY_PREFIX + worldSeed + '\0'
                + dimensionId + '\0' + rootPos.m_121878_() + '\0'
                + typeId + '\0' + semanticSource;
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Order is min x, y, z, then max x, y, z, all in sixteenths of a block.
     */
    private static List<Integer> boxValues(WorldInteractionBox box) {
        return List.of(
                box.minXSixteenths(),
                box.minYSixteenths(),
                box.minZSixteenths(),
                box.maxXSixteenths(),
                box.maxYSixteenths(),
                box.maxZSixteenths()
        );
    }

    /**
     * Counts clockwise turns from north: NORTH 0, EAST 1, SOUTH 2, WEST 3. UP and DOWN also give
     * 0.
     */
    private static int quarterTurns(Direction facing) {
        return switch (facing) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * Lowercases with the ROOT locale, then replaces every character outside a-z, 0-9, dot,
     * underscore and hyphen with an underscore, so "Mod:Car/Red" becomes "mod_car_red".
     */
    private static String safeSegment(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replace(':', '_')
                .replace('/', '_')
                .replaceAll("[^a-z0-9._-]", "_");
    }

    /**
     * Pairs the stored marker with the world node built from it for the level's dimension.
     */
    public record FieldLookup(
            PhaseFiveLootChunkData.Marker marker,
            WorldLootNode node
    ) {}
}
