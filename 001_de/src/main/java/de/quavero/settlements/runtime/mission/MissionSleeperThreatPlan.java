/*
 * Builds and validates which sleepers at one POI get a FERAL or NORMAL profile for a mission.
 * prepare derives one selection for each supported anchor, sorted by anchor id. The constructor
 * recomputes every profile from the same inputs, so a stored plan whose profiles disagree is
 * rejected. A profile comes from a SHA-256-seeded java.util.Random draw against a weight row
 * picked by the activity's threat stage, so the same inputs always give the same profile.
 * matchesPoi and selection later tie the plan back to a POI record and its anchors.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.MissionSleeperProfile;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/** Sleeper profile selections captured for one mission at one POI. */
public record MissionSleeperThreatPlan(
        int schemaVersion,
        int policyVersion,
        UUID missionId,
        UUID poiId,
        UUID ownerId,
        String dimension,
        long missionRevision,
        Source source,
        CharacterProgressionApi.ActivitySnapshot activity,
        List<MissionSleeperProfile> selections
) {
    /**
     * Both versions must be 1 and missionRevision must be between 1 and Long.MAX_VALUE - 2. The
     * dimension must be a lowercase namespace:path string.
     */
    public MissionSleeperThreatPlan {
        Objects.requireNonNull(missionId);
        Objects.requireNonNull(poiId);
        Objects.requireNonNull(ownerId);
        Objects.requireNonNull(source);
        Objects.requireNonNull(selections);
        if (schemaVersion != 1 || policyVersion != 1
                || missionRevision < 1L || missionRevision > Long.MAX_VALUE - 2
                || dimension == null
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid mission sleeper plan");
        }
        if (source == Source.TRUSTED_ACTIVITY) {
            Objects.requireNonNull(activity);
            // Example: level 10 with adjustedTicks equal to three B7Auftrag.tagTakte() gives days
            // = min(10, 3) = 3 and threat = 6*(10+3)/5 = 78/5 = 15 under integer division.
            int expectedDays = (int) Math.min(
                    activity.characterLevel(), activity.adjustedTicks() / B7Auftrag.tagTakte());
            int expectedThreat = (6 * (activity.characterLevel() + expectedDays)) / 5;
            if (activity.survivedDays() != expectedDays || activity.threatStage() != expectedThreat) {
                throw new IllegalArgumentException("Activity snapshot formula differs");
            }
        } else if (activity != null) {
            throw new IllegalArgumentException("Untrusted activity cannot carry invented values");
        }
        // The list is replaced by an unmodifiable copy before it is checked.
        selections = List.copyOf(selections);
        Set<String> anchors = new HashSet<>();
        Set<UUID> entities = new HashSet<>();
        // Each selection must share the plan's mission, POI, owner, dimension and policy version,
        // use its own anchor id and entity id, and carry exactly the profile that selectedProfile
        // recomputes.
        for (var selection : selections) {
            if (!selection.missionId().equals(missionId)
                    || !selection.poiId().equals(poiId)
                    || !selection.ownerId().equals(ownerId)
                    || !selection.dimension().equals(dimension)
                    || selection.policyVersion() != policyVersion
                    || !anchors.add(selection.anchorId())
                    || !entities.add(selection.entityId())
                    || selection.profile() != selectedProfile(
                    source, activity, missionId, poiId, ownerId, dimension,
                    selection.anchorId(), selection.entityType(), selection.entityId())) {
                throw new IllegalArgumentException("Selection differs from captured mission policy");
            }
        }
    }

    public enum Source {
        TRUSTED_ACTIVITY,
        NO_TRUSTED_ACTIVITY
    }

    /**
     * An empty Optional gives NO_TRUSTED_ACTIVITY and so only NORMAL selections. Anchors with
     * unsupported types get no selection, and sorting by anchor id makes the list independent of
     * the record's anchor order.
     */
    public static MissionSleeperThreatPlan prepare(
            UUID missionId,
            UUID ownerId,
            PoiRecord record,
            long missionRevision,
            Optional<CharacterProgressionApi.ActivitySnapshot> trustedActivity
    ) {
        Objects.requireNonNull(trustedActivity);
        Source source = trustedActivity.isPresent()
                ? Source.TRUSTED_ACTIVITY : Source.NO_TRUSTED_ACTIVITY;
        CharacterProgressionApi.ActivitySnapshot activity = trustedActivity.orElse(null);
        // selectedProfile receives the same entity id that is stored in the selection, so the
        // constructor's recomputation sees identical inputs.
        List<MissionSleeperProfile> selections = record.sleeperAnchors().stream()
                .filter(anchor -> MissionSleeperProfile.supported(anchor.entityType()))
                .sorted(Comparator.comparing(WorldSleeperAnchor::anchorId))
                .map(anchor -> new MissionSleeperProfile(
                        1, 1, missionId, record.poiUuid(), ownerId, record.dimension(),
                        anchor.anchorId(), anchor.groupId(), anchor.entityType(),
                        MissionSleeperProfile.entityId(missionId, anchor.anchorId()),
                        selectedProfile(source, activity, missionId, record.poiUuid(), ownerId,
                                record.dimension(), anchor.anchorId(), anchor.entityType(),
                                MissionSleeperProfile.entityId(missionId, anchor.anchorId()))))
                .toList();
        return new MissionSleeperThreatPlan(1, 1, missionId, record.poiUuid(), ownerId,
                record.dimension(), missionRevision, source, activity, selections);
    }

    /**
     * True only when the record's supported anchors and the selections match one to one: equal
     * counts, unique anchor ids, each anchor in the plan's dimension, and each matched by anchor
     * id, entity type and group id.
     */
    public boolean matchesPoi(PoiRecord record) {
        if (record == null
                || !poiId.equals(record.poiUuid())
                || !dimension.equals(record.dimension())) return false;
        List<WorldSleeperAnchor> supported = record.sleeperAnchors().stream()
                .filter(anchor -> MissionSleeperProfile.supported(anchor.entityType()))
                .toList();
        if (supported.size() != selections.size()) return false;
        Set<String> anchors = new HashSet<>();
        for (var anchor : supported) {
            if (!anchors.add(anchor.anchorId())
                    || !anchor.blockPosition().dimension().equals(dimension)
                    || selections.stream().noneMatch(selection ->
                    selection.anchorId().equals(anchor.anchorId())
                            && selection.entityType().equals(anchor.entityType())
                            && selection.groupId().equals(anchor.groupId())))
                return false;
        }
        return true;
    }

    /**
     * Returns empty if the anchor's type, group or dimension differs from the stored selection;
     * the spawner then declines to spawn.
     */
    public Optional<MissionSleeperProfile> selection(WorldSleeperAnchor anchor) {
        return selections.stream()
                .filter(selection -> selection.anchorId().equals(anchor.anchorId())
                        && selection.entityType().equals(anchor.entityType())
                        && selection.groupId().equals(anchor.groupId())
                        && selection.dimension().equals(anchor.blockPosition().dimension()))
                .findFirst();
    }

    private static MissionSleeperProfile.Profile selectedProfile(
            Source source,
            CharacterProgressionApi.ActivitySnapshot activity,
            UUID missionId,
            UUID poiId,
            UUID ownerId,
            String dimension,
            String anchorId,
            String entityType,
            UUID entityId
    ) {
        if (source == Source.NO_TRUSTED_ACTIVITY)
            return MissionSleeperProfile.Profile.NORMAL;
        // The stage picks a weight row, and the draw lies in 0..totalWeight-1; with totalWeight
        // 100, for example, the draw is 0..99 and the row says whether it means FERAL. nextInt
        // throws if totalWeight is not positive.
        var row = MissionSleeperMixRules.at(Objects.requireNonNull(activity).threatStage());
        int draw = new Random(seed(missionId, poiId, ownerId, dimension,
                anchorId, entityType, entityId)).nextInt(row.totalWeight());
        return row.strengthened(draw)
                ? MissionSleeperProfile.Profile.FERAL
                : MissionSleeperProfile.Profile.NORMAL;
    }

    /**
     * Inputs are framed without ambiguity: a fixed ASCII label, the four UUIDs as two big-endian
     * longs each, then each string as a length-prefixed UTF-8 run, so "ab"+"c" and "a"+"bc" hash
     * differently. The first eight digest bytes, read big-endian, become the seed.
     */
    private static long seed(
            UUID missionId,
            UUID poiId,
            UUID ownerId,
            String dimension,
            String anchorId,
            String entityType,
            UUID entityId
    ) {
        try {
            var buffer = new ByteArrayOutputStream();
            var out = new DataOutputStream(buffer);
            out.write("dtc:mission_sleeper_mix:v1".getBytes(StandardCharsets.US_ASCII));
            for (UUID part : List.of(missionId, poiId, ownerId, entityId)) {
                out.writeLong(part.getMostSignificantBits());
                out.writeLong(part.getLeastSignificantBits());
            }
            for (String part : List.of(dimension, anchorId, entityType)) {
                byte[] encoded = part.getBytes(StandardCharsets.UTF_8);
                out.writeInt(encoded.length);
                out.write(encoded);
            }
            out.flush();
            var digest = MessageDigest.getInstance("SHA-256").digest(buffer.toByteArray());
            return ByteBuffer.wrap(digest).getLong();
        } catch (IOException | NoSuchAlgorithmException impossible) {
            // ByteArrayOutputStream never throws IOException and Java platforms must provide
            // SHA-256, so this path is not expected to run.
            throw new IllegalStateException("Mission selection framing failed", impossible);
        }
    }
}
