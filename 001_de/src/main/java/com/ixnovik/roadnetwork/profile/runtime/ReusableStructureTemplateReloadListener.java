/*
 * Two pieces of state are shared between the reload steps. The first is the revision counter,
 * which beginReload raises and the other steps read. The second is the current Status, which holds
 * the last published state behind an AtomicReference. beginReload and the publishing method are
 * synchronized on the listener, so a new revision cannot open halfway through a publish.
 * Preparation records the revision it started under, and that number later decides whether its
 * result may be published. One bad or duplicate file fails the whole revision, so no partial
 * template set is ever published.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ixnovik.roadnetwork.foreign.RelativeStructureEntry;
import com.ixnovik.roadnetwork.foreign.ReusableStructureConnectionTemplate;
import com.ixnovik.roadnetwork.foreign.ReusableStructureTemplateIdentity;
import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;
import com.ixnovik.roadnetwork.profile.EntryPoint;
import com.ixnovik.roadnetwork.profile.ProfileJson;
import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchLimits;
import com.ixnovik.roadnetwork.profile.StructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Reload listener for reusable structure connection templates, the twin of
 * {@link StructureProfileReloadListener}: {@link #beginReload()} opens a revision, prepare captures
 * and compiles {@code data/<ns>/b7_roads/reusable_structure_templates/**.json}, apply publishes the
 * status of that revision only. A template file:
 * <pre>
 * { "structure": "ns:id", "dimension": "minecraft:overworld",
 *   "footprint": {"width": 16, "height": 12, "depth": 20}, "piece_count": 1,
 *   "piece_geometry_sha256": "&lt;64 hex&gt;",
 *   "entry": {"x": 8, "y": 0, "z": 0, "orientation": "NORTH", "width": 3},
 *   "role": "SMALL_POI", "vehicle": {"access": "DRIVABLE", "clearance_width": 3, "clearance_height": 4},
 *   "road_class": "SECONDARY" }
 * </pre>
 */
public final class ReusableStructureTemplateReloadListener
        extends SimplePreparableReloadListener<ReusableStructureTemplateReloadListener.PreparedReload> {
    public static final String RESOURCE_PREFIX = "b7_roads/reusable_structure_templates";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final FileToIdConverter JSON = FileToIdConverter.m_246568_(RESOURCE_PREFIX);

    public enum Phase {
        NOT_LOADED, RELOAD_IN_PROGRESS, READY, FAILED
    }

    /**
     * A Status can only exist in a fully consistent form; its constructor checks every field, and
     * create fills in the matching root.
     */
    public record Status(long revision, Phase phase, Optional<VerifiedReusableStructureTemplateSnapshot> snapshot,
                         int discoveredResources, int capturedResources, long capturedBytes,
                         String failureCode, String detail, String rootSha256) {
        public Status {
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(failureCode, "failureCode");
            Objects.requireNonNull(detail, "detail");
            // Keeps the counts consistent, with captured never above discovered. It also holds
            // failureCode to 128 chars and detail to 512, both free of ISO control characters;
            // output from bounded() always meets the detail rule.
            if (revision < 0 || discoveredResources < 0 || capturedResources < 0
                    || capturedResources > discoveredResources || capturedBytes < 0
                    || failureCode.length() > 128 || detail.length() > 512
                    || failureCode.codePoints().anyMatch(Character::isISOControl)
                    || detail.codePoints().anyMatch(Character::isISOControl)
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_REUSABLE_TEMPLATE_RELOAD_STATUS");
            }
            // READY, a present snapshot and an empty failure code go together. Every other phase
            // needs a non-empty code, which is why NOT_LOADED and RELOAD_IN_PROGRESS carry their
            // own names as codes.
            if (phase == Phase.READY != snapshot.isPresent() || phase == Phase.READY != failureCode.isEmpty()) {
                throw new IllegalArgumentException("REUSABLE_TEMPLATE_RELOAD_STATUS_PHASE_MISMATCH");
            }
            // The root is recomputed from the other fields and must equal the stored one, so a
            // Status whose fields differ from what was hashed cannot be built.
            if (!root(revision, phase, snapshot, discoveredResources, capturedResources, capturedBytes,
                    failureCode, detail).equals(rootSha256)) {
                throw new IllegalArgumentException("REUSABLE_TEMPLATE_RELOAD_STATUS_ROOT_MISMATCH");
            }
        }

        static Status create(long revision, Phase phase, Optional<VerifiedReusableStructureTemplateSnapshot> snapshot,
                             int discovered, int captured, long bytes, String failureCode, String detail) {
            return new Status(revision, phase, snapshot, discovered, captured, bytes, failureCode, detail,
                    root(revision, phase, snapshot, discovered, captured, bytes, failureCode, detail));
        }

        /**
         * Hashes every field under a fixed domain tag; a missing snapshot contributes the marker
         * string in place of a snapshot root.
         */
        private static String root(long revision, Phase phase, Optional<VerifiedReusableStructureTemplateSnapshot> snapshot,
                                   int discovered, int captured, long bytes, String failureCode, String detail) {
            return new CanonicalSha256("dtc-road-network:reusable-template-reload-status:v1")
                    .put(revision).put(phase.name())
                    .put(snapshot.map(VerifiedReusableStructureTemplateSnapshot::rootSha256).orElse("<no-snapshot>"))
                    .put(discovered).put(captured).put(bytes).put(failureCode).put(detail)
                    .finish();
        }
    }

    /**
     * The hand-off from preparation to publishing: the revision it was made under, plus either a
     * snapshot or a failure, never both and never neither.
     */
    record PreparedReload(long generation, Optional<VerifiedReusableStructureTemplateSnapshot> snapshot,
                          int discoveredResources, int capturedResources, long capturedBytes,
                          String failureCode, String detail) {
        PreparedReload {
            Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(failureCode, "failureCode");
            Objects.requireNonNull(detail, "detail");
            if (snapshot.isPresent() != failureCode.isEmpty()) {
                throw new IllegalArgumentException("INVALID_PREPARED_TEMPLATE_RELOAD");
            }
        }
    }

    private final StructureProfileResourceBatchLimits limits;
    private final AtomicLong revision = new AtomicLong();
    /**
     * Starts at revision 0 as NOT_LOADED; nothing is ever published over it, because publishing
     * ignores generation 0.
     */
    private final AtomicReference<Status> current = new AtomicReference<>(
            Status.create(0, Phase.NOT_LOADED, Optional.empty(), 0, 0, 0, "NOT_LOADED", ""));

    public ReusableStructureTemplateReloadListener() {
        this.limits = StructureProfileResourceBatchLimits.defaults();
    }

    /**
     * Opens the next revision: with the counter at 4, it becomes 5 and the Status turns to
     * RELOAD_IN_PROGRESS at 5, with no snapshot. Any prepared result still tagged 4 is then
     * ignored when it is published. The method refuses to go past Long.MAX_VALUE rather than wrap
     * to a negative revision.
     */
    public synchronized void beginReload() {
        long old = revision.get();
        if (old == Long.MAX_VALUE) {
            throw new IllegalStateException("REUSABLE_TEMPLATE_RELOAD_GENERATION_EXHAUSTED");
        }
        long next = old + 1;
        revision.set(next);
        current.set(Status.create(next, Phase.RELOAD_IN_PROGRESS, Optional.empty(), 0, 0, 0, "RELOAD_IN_PROGRESS", ""));
    }

    /**
     * This method is not synchronized, so it reads the revision once at its start and tags its
     * result with it. If beginReload runs again in the meantime, the tag no longer matches and the
     * result is dropped. Every handled failure is returned as a PreparedReload rather than thrown.
     */
    @Override
    protected PreparedReload m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Objects.requireNonNull(manager, "resourceManager");
        long generation = revision.get();
        BoundedJsonResourceCapture.Result captured = BoundedJsonResourceCapture.capture(manager, JSON, limits,
                "reusable template prefix");
        // A capture failure is passed on with its own code, counts and detail.
        if (!captured.accepted()) {
            return new PreparedReload(generation, Optional.empty(), captured.discoveredResources(),
                    captured.capturedResources(), captured.capturedBytes(), captured.failureCode(), captured.detail());
        }
        List<ReusableStructureConnectionTemplate> templates = new ArrayList<>();
        int skipped = 0;
        for (BoundedJsonResourceCapture.Resource resource : captured.resources()) {
            try {
                // Each file must parse as a JSON object. A parse or field error in any one file
                // ends the loop and fails the revision with INVALID_TEMPLATE, naming that file's
                // id.
                JsonElement parsed = JsonParser.parseString(resource.text());
                if (!parsed.isJsonObject()) {
                    throw new IllegalArgumentException("not an object");
                }
                JsonObject json = parsed.getAsJsonObject();
                // A file turned off through its enabled field is counted as skipped and adds no
                // template.
                if (!ProfileJson.bool(json, "enabled", true)) {
                    skipped++;
                    continue;
                }
                templates.add(template(json));
            } catch (JsonParseException | IllegalStateException | IllegalArgumentException invalid) {
                return new PreparedReload(generation, Optional.empty(), captured.discoveredResources(),
                        captured.capturedResources(), captured.capturedBytes(), "INVALID_TEMPLATE",
                        bounded(resource.id() + ": " + invalid.getMessage()));
            }
        }
        try {
            // Seen equals templates plus skipped here, because every resource in the loop was
            // either added or skipped.
            VerifiedReusableStructureTemplateSnapshot snapshot = new VerifiedReusableStructureTemplateSnapshot(templates,
                    new VerifiedReusableStructureTemplateSnapshot.Receipt(captured.resources().size(), templates.size(), skipped));
            return new PreparedReload(generation, Optional.of(snapshot), captured.discoveredResources(),
                    captured.capturedResources(), captured.capturedBytes(), "", "");
        } catch (IllegalArgumentException duplicate) {
            return new PreparedReload(generation, Optional.empty(), captured.discoveredResources(),
                    captured.capturedResources(), captured.capturedBytes(), "DUPLICATE_TEMPLATE",
                    bounded(String.valueOf(duplicate.getMessage())));
        }
    }

    /**
     * Builds one template from a parsed object. The identity comes from structure, dimension,
     * footprint, piece_count and piece_geometry_sha256. The entry object is copied field by field
     * into a RelativeStructureEntry, followed by the role, vehicle and road class. Exceptions from
     * ProfileJson propagate to the caller.
     */
    static ReusableStructureConnectionTemplate template(JsonObject json) {
        ReusableStructureTemplateIdentity identity = new ReusableStructureTemplateIdentity(
                ProfileJson.string(json, "structure"),
                ProfileJson.string(json, "dimension"),
                ProfileJson.footprint(json),
                ProfileJson.integer(json, "piece_count"),
                ProfileJson.string(json, "piece_geometry_sha256"));
        EntryPoint entry = ProfileJson.entry(ProfileJson.object(json, "entry"));
        return new ReusableStructureConnectionTemplate(identity,
                new RelativeStructureEntry(entry.x(), entry.y(), entry.z(), entry.orientation(), entry.width()),
                ProfileJson.enumValue(json, "role", StructureRole.class),
                ProfileJson.vehicle(json),
                ProfileJson.roadClass(json));
    }

    /**
     * Publishes only when the prepared result was made under the current revision, that revision
     * is above 0, and the Status still shows it in progress. The last test makes a second publish
     * for the same revision do nothing, so a READY or FAILED Status stays final until beginReload
     * opens another revision.
     */
    @Override
    protected synchronized void m_5787_(PreparedReload prepared, ResourceManager manager, ProfilerFiller profiler) {
        Objects.requireNonNull(prepared, "prepared");
        long generation = revision.get();
        Status existing = current.get();
        // Same rule as the profile listener: only the result of the open revision is published.
        if (prepared.generation() != generation || generation == 0 || existing.revision() != generation
                || existing.phase() != Phase.RELOAD_IN_PROGRESS) {
            return;
        }
        Status next;
        // A snapshot yields READY with an empty code and detail. Otherwise the Status is FAILED
        // and keeps the prepared code and detail, which Status then checks again.
        if (prepared.snapshot().isPresent()) {
            next = Status.create(generation, Phase.READY, prepared.snapshot(), prepared.discoveredResources(),
                    prepared.capturedResources(), prepared.capturedBytes(), "", "");
            VerifiedReusableStructureTemplateSnapshot snapshot = prepared.snapshot().orElseThrow();
            LOGGER.info("Loaded {} DTC road-network reusable structure templates; {} resources skipped",
                    snapshot.templates().size(), snapshot.receipt().resourcesSkipped());
        } else {
            next = Status.create(generation, Phase.FAILED, Optional.empty(), prepared.discoveredResources(),
                    prepared.capturedResources(), prepared.capturedBytes(), prepared.failureCode(), prepared.detail());
            LOGGER.error("DTC road-network reusable structure templates remain unavailable: {} ({})",
                    prepared.failureCode(), prepared.detail());
        }
        // The write happens inside the synchronized method, so a concurrent beginReload runs
        // either before the revision check or after this write.
        current.set(next);
    }

    public Status status() {
        return current.get();
    }

    /**
     * Empty unless the current phase is READY.
     */
    public Optional<VerifiedReusableStructureTemplateSnapshot> currentSnapshot() {
        return current.get().snapshot();
    }

    /**
     * Bounds the text the same way as the capture does, except that detail must not be null. It
     * keeps at most 512 code points, replaces control characters with underscores, then cuts the
     * result to 512 chars.
     */
    private static String bounded(String detail) {
        StringBuilder out = new StringBuilder();
        detail.codePoints().limit(512L).forEach(c -> out.appendCodePoint(Character.isISOControl(c) ? '_' : c));
        return out.length() > 512 ? out.substring(0, 512) : out.toString();
    }
}
