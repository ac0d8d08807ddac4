/*
 * Decides, for each requested structure ID, whether a jigsaw structure made of one rigid template
 * piece has horizontal bounds that stay inside a requested radius, and records hashed evidence for
 * that decision. capture first binds the running native classes by SHA-256 digest. It then walks
 * each structure through captureOne, which checks runtime objects against resource-pack JSON and
 * NBT, classifies processors, compares native bounds with bounds computed from the template size
 * for every rotation, and rereads each source to confirm it did not change. All evidence goes into
 * one sorted map whose digest becomes the snapshot root, and a bounded one-line summary is logged
 * whatever the outcome.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.compat.lostcities.mixin.DtcJigsawStructureAccessor;
import com.ixnovik.cities.compat.lostcities.mixin.DtcSinglePoolElementAccessor;
import com.ixnovik.cities.compat.lostcities.mixin.DtcStructureTemplatePoolAccessor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.WgNbt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.slf4j.Logger;

/**
 * Proves the reservation geometry of a single-piece, non-expansion Jigsaw
 * structure from source NBT and native generation classes.
 */
public final class DtcSinglePieceReservationGeometry {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Upper bound on the logged summary; appendDiagnostic keeps 16 characters of it in reserve for
     * the truncation marker.
     */
    static final int MAX_DIAGNOSTIC_CHARS = 32768;
    /**
     * Caps the number of radius requests, and also the proven and envelope sets that a Snapshot
     * accepts.
     */
    static final int MAX_STRUCTURES = 64;
    /**
     * Limits a reservation radius and also each single template dimension checked in
     * requireBoundedSize.
     */
    static final int MAX_RADIUS = 4096;
    /**
     * Byte cap for a compressed template file, used both as the read limit in source and again
     * before decompressing.
     */
    static final int MAX_TEMPLATE_SOURCE_BYTES = 512 * 1024;
    /**
     * Ceiling for the NbtAccounter while decompressing, and for the in-memory NBT size checked by
     * validateTemplate and canonicalNbtRoot.
     */
    static final int MAX_TEMPLATE_NBT_BYTES = 40 * 1024 * 1024;
    /**
     * Shared bound for palette length, block-cell count and the x*y*z volume of a template.
     */
    static final int MAX_TEMPLATE_CELLS = 128 * 1024;
    static final int MAX_TEMPLATE_ENTITIES = 64;
    /**
     * Cap for each JSON source file read, and for any canonical JSON string stored as evidence.
     */
    private static final int MAX_JSON_BYTES = 128 * 1024;
    /**
     * Cap on the bytes of one class file hashed by classDigest.
     */
    private static final int MAX_CLASS_BYTES = 1024 * 1024;
    /**
     * Package prefix that is joined to each FOUNDATION_CLASSES key to form a fully qualified class
     * name.
     */
    private static final String FOUNDATION_PREFIX =
            "de.quavero.settlements.runtime.worldgen.compat.";
    private static final String FOUNDATION_PROCESSOR = FOUNDATION_PREFIX
            + "FoundationSupportProcessor";
    /**
     * Expected SHA-256 digests of the class files reached from the foundation processor. Keys are
     * names relative to FOUNDATION_PREFIX, with nested classes written using '$'. A processor of
     * that class counts as reservation-safe only when every digest here matches.
     */
    private static final Map<String, String> FOUNDATION_CLASSES = Map.of(
            "FoundationSupportProcessor",
            "f6ae8676dbfc697be0d8cf8d5e1fc5b87dd2afa0cba97a54ec5870c4f71d55d0",
            "FoundationSupportPlanner",
            "0af8d5f54f43efe911d94db8ff78671670f33ae3a692c4c9186602a2d666014e",
            "FoundationSupportPlanner$Column",
            "b7a8e334b1a75a51f020e7a4821f089df3a6201c822385b38ce3afe731466678",
            "FoundationSupportPlanner$ColumnPlan",
            "43865edff87772b74461ee2a07908020791efe2b5f5eceef83c5283f781bfb08",
            "FoundationSupportPlanner$FoundationBlock",
            "55cc6eec428bf48a99b66ad1b65cb2726b944611af705da69b65072123d78a26",
            "FoundationSupportPlanner$ColumnSampler",
            "1859a38c910c485b4dac3fb80f5558c107fbd595b9f48326b89a6e25a2ed6085",
            "FoundationSupportPlanner$CellKind",
            "b494916d4c36298549876807b2d24ad6b9ad3e6293904a4da2f5766a33ac8b1f");
    private static final String WALL_ANCHOR_PROCESSOR = FOUNDATION_PREFIX
        + "WallAttachedEntityAnchorProcessor";
    /**
     * Expected digests for the wall-anchor closure. Unlike FOUNDATION_CLASSES, these keys are
     * fully qualified names. A match yields only a physical envelope, never reservation safety.
     */
    private static final Map<String, String> WALL_ANCHOR_CLASSES = Map.of(
        WALL_ANCHOR_PROCESSOR,
        "caf47cb222b511ef249a4b7c86c0a94e6692721d3d7e6c63f46ad8ed48c5cace",
        "de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries",
        "b1506bdab43da5ff60988ee3b726976993bd07dbb42509ac12db37cf3523df49");
    /**
     * Pack IDs that source accepts; a file served from any other pack leaves the structure
     * unproven.
     */
    private static final Set<String> SOURCE_PACKS = Set.of(
            "mod/horror_element_mod", "mod/b7_settlements", "mod/survival_instinct");
    /**
     * Two accepted digests per native class. Index 0 across all classes is reported as
     * SUPPORTED_MERGED and index 1 as SUPPORTED_DEDICATED. A set that mixes indices is labelled
     * MIXED and is rejected by supportedNativeDigests.
     */
    private static final Map<String, List<String>> NATIVE_CLASSES = Map.ofEntries(
            Map.entry("net.minecraft.world.level.levelgen.structure.Structure", List.of(
                    "3108b44455f175e314bc49870372791a4b03a97562bbcdf3a164643a71cb142e",
                    "e2fcae9703da8bfa68d9733a97f7665492c704dcb5d4cef02ab7b024789035bf")),
            Map.entry("net.minecraft.world.level.levelgen.structure.structures.JigsawStructure", List.of(
                    "d196b3905ae3f86c93013155645e98a55504074e1b60dbebb3f4e6fef9a5a922",
                    "0d3ec0baeb1225d9ed8161cdb0f4d859cfd65d047f98ed6c5e9bae28befb6217")),
            Map.entry("net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool", List.of(
                    "0395647f70d2154f1eac97654b710815736a5b16a28edc7e4d12e2c76568badc",
                    "905e15307bce84c16b3bd73daefc1591db8cffb952875fc2819d7d78eabd77b3")),
            Map.entry("net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement", List.of(
                    "543791f8f96e1c56241bdb5aeaa70ca5a3395202723fe94622a8278111bb9290",
                    "5d53f81bb3af8e491370c1a1642279e313ebe99c585f266e2145542a252e440f")),
            Map.entry("net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement", List.of(
                    "56294c8dc0f0e7c6d804c5f7aff98eab02f49c17f3670702eec020601b97f7ef",
                    "108a53aa54d9fb92c71b9080ff0009d1d96ec7a7c79ccf107db5f513af927f13")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate", List.of(
                    "de85e8ab461c3260c81eac68a4dc95f44c8b3d975541f57e487f0be293ca8dac",
                    "935e72b0fd279c9186ab46adce0a0ffa5a3f0e99f6916592d10aec90f76025cc")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager", List.of(
                    "3153ee0a43c4fca7f900e9c41e8e1d75032349fbbabf4b67066e1a3278dc7431",
                    "d211fcc30cfa5dc9b092f8a214cd55a673cf49cf2f4c1a0a3bbaf9cfa63d8444")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor", List.of(
                    "d4047522dc521ca40d17edc15b8f56bf964151d09548e5274c1c583a955774b6",
                    "b5e4135d4a2e07c22af730a6b03d179979b806b4234f354bcb106740e7c040be")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList", List.of(
                    "f893877eeb8535c590337cf67a4c21026811d21058ad55df71802810e34248a1",
                    "0cfb021896189c82e80c0cf8d02994223475484782d733976b67572744bbeaa3")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor", List.of(
                    "8150e1f08f8d68fc1573cbf4d0f3308bb9ee780574875399b76c0f810e09538b",
                    "f1b6f31e1f29dac4e2633e1187ff52d419560f23b211c82b8596be4c3775a90d")),
            Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings", List.of(
                    "faa58020e38b46a6144753ccd934f8f4a088741c6a7be2f24282f2a185080fef",
                    "060b9ad07bf13f545bee039e14c1fe146b598a918fe286cccfdffe410f437a7b")),
            Map.entry("net.minecraft.world.level.levelgen.structure.BoundingBox", List.of(
                    "748bd60e45024126c82c742ecbf5ac661a4fefdd9c58868af3d0c6523c397b41",
                    "50b53f76b3987c6b2516cfd931cc5585c9d99db97ceca8187442af00a02e54ac")),
            Map.entry("net.minecraft.world.level.block.Rotation", List.of(
                    "25fcd1f5b873e704a1dd4e31f7c0f3abde8a7ba21c2384a6cb1251056cbeebd8",
                    "6591746c5b91750d8c43039ca49cc35871acff9b291edbc7b687091453611d1d")),
            Map.entry("net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement", List.of(
                    "4cf44c8ac6ddac68c27bc5ae7b27f01e909447e90998845cdb2cccdad99de381",
                    "155797cd29be8fcbe4e4fb5071214c2d4ce40867c4fed1abe1ac3a23db0aa786")),
            Map.entry("net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement$Placer", List.of(
                    "a657ae4513415797aa5fc5d5100ddf0f18353b14555908961885e8f2435d9019",
                    "c978ad38c47395e8abc84590681594da2a562ea17b734a66a641181532b72405")));

    private DtcSinglePieceReservationGeometry() {
    }

    /**
     * Returns a Snapshot for the requested IDs. Exceptions from any check propagate to the caller
     * rather than being recorded. The finally block still logs a summary built from whatever
     * evidence was gathered before the throw, and the last stage key shows where it stopped.
     */
    public static Snapshot capture(ServerLevel level, Map<String, Integer> requestedRadii) {
        Objects.requireNonNull(level, "server level");
        // Calling from any other thread fails with IllegalArgumentException before any evidence is
        // gathered.
        require(level.m_7654_().m_18695_(), "Geometry capture requires the server thread");
        // Requests are validated and sorted first, so the loop, the evidence map and the summary
        // all see IDs in the same deterministic order.
        TreeMap<String, Integer> requests = checkedRequests(requestedRadii);
        TreeMap<String, String> evidence = new TreeMap<>();
        TreeSet<String> proven = new TreeSet<>();
        TreeMap<String, PotentialStructureStartGuardCore.BlockEnvelope> envelopes =
            new TreeMap<>();
        try {
            // When the native classes match no known digest set, no structure is examined. Each
            // request is recorded with its radius, and the snapshot has empty proven and envelope
            // sets.
            if (!bindNativeCode(evidence)) {
                requests.forEach((id, radius) ->
                        evidence.put(id + "/unproven-native-radius", radius.toString()));
                return new Snapshot(evidenceRoot(evidence), proven, envelopes);
            }

            ResourceManager resources = level.m_7654_().m_177941_();
            StructureTemplateManager templates = level.m_215082_();
            Registry<Structure> structureRegistry = level.m_9598_()
                    .m_175515_(Registries.f_256944_);
            // Registry-aware JSON ops, reused by every codec encoding in captureOne.
            RegistryOps<JsonElement> registryJson = RegistryOps.m_255058_(
                    JsonOps.INSTANCE, level.m_9598_());
            for (Map.Entry<String, Integer> request : requests.entrySet()) {
                String id = request.getKey();
                int radius = request.getValue();
                // Radius and stage are written before any check, so a later failure still shows
                // which structure and step it reached.
                evidence.put(id + "/radius", Integer.toString(radius));
                evidence.put(id + "/stage", "STRUCTURE_CLASS");
                Structure structure = structureRegistry.m_7745_(ResourceLocation.parse(id));
                // The class comparison is exact, so subclasses of JigsawStructure are also
                // reported as unsupported; the loop then moves on to the next ID.
                if (structure == null || structure.getClass() != JigsawStructure.class) {
                    evidence.put(id + "/status", "UNSUPPORTED_STRUCTURE");
                    continue;
                }
                // captureOne returns null for any shape it does not prove, and throws for
                // malformed or drifted input; a throw ends the whole capture.
                CapturedGeometry geometry = captureOne((JigsawStructure) structure, id, radius,
                        resources, templates, level.m_9598_().m_255025_(Registries.f_256747_),
                    registryJson, evidence);
                if (geometry == null) {
                    evidence.put(id + "/status", "UNPROVEN");
                } else {
                    envelopes.put(id, geometry.envelope());
                    // A non-null geometry always yields an envelope. The ID is also added to
                    // proven only when every processor and every rotation passed; otherwise the
                    // status is ENVELOPE_ONLY.
                    evidence.put(id + "/status",
                            geometry.reservationSafe() ? "PROVEN" : "ENVELOPE_ONLY");
                    if (geometry.reservationSafe()) {
                        proven.add(id);
                    }
                }
            }
            return new Snapshot(evidenceRoot(evidence), proven, envelopes);
        } finally {
            LOGGER.info("DTC_RESERVATION_GEOMETRY {}",
                    coldDiagnosticSummary(requests, proven, evidence));
        }
    }

    /**
     * Runs the checks as a fixed sequence of stages, overwriting id/stage at each one, and returns
     * null at the first unmet condition. Sources are read before runtime objects are compared with
     * them, and they are reread at the end, so the result reflects one consistent set of files.
     * Returns the union of all rotation envelopes and whether every processor and rotation passed
     * the circle test.
     */
    private static CapturedGeometry captureOne(
            JigsawStructure structure, String id, int radius, ResourceManager resources,
            StructureTemplateManager templates, HolderGetter<Block> blocks,
            RegistryOps<JsonElement> registryJson, Map<String, String> evidence) {
        // The runtime structure is encoded back to JSON so its options can be inspected and stored
        // as canonical evidence.
        JsonObject runtimeStructure = Port211.getOrThrow(Structure.f_226553_
                .encodeStart(registryJson, structure)).getAsJsonObject();
        evidence.put(id + "/runtime-structure", canonicalJson(runtimeStructure));
        evidence.put(id + "/stage", "JIGSAW_OPTIONS");
        // Structures that set start_jigsaw_name or enable use_expansion_hack are not handled and
        // stay unproven.
        if (runtimeStructure.has("start_jigsaw_name")
                || runtimeStructure.get("use_expansion_hack").getAsBoolean()) {
            return null;
        }

        evidence.put(id + "/stage", "STRUCTURE_SOURCE");
        // The structure JSON must come from an accepted pack. Its bytes are kept for the reference
        // match and for the final unchanged check.
        Source structureSource = source(resources, path(id, "worldgen/structure/", ".json"),
                MAX_JSON_BYTES, evidence);
        if (structureSource == null) {
            return null;
        }
        evidence.put(id + "/stage", "POOL_SHAPE");
        Holder<StructureTemplatePool> poolHolder =
                ((DtcJigsawStructureAccessor) structure).dtcCities$startPool();
        // A pool held without a registry key has no source file to compare against, so it leaves
        // the structure unproven.
        Optional<ResourceKey<StructureTemplatePool>> poolKey = poolHolder.m_203543_();
        if (poolKey.isEmpty()) {
            return null;
        }
        String poolId = poolKey.orElseThrow().m_135782_().toString();
        StructureTemplatePool pool = poolHolder.m_203334_();
        // Accepts only an exact StructureTemplatePool that holds a single entry with positive
        // weight. The holder from m_254935_ must be keyed minecraft:empty, must itself be an exact
        // StructureTemplatePool, and must contain no entries.
        if (pool.getClass() != StructureTemplatePool.class
                || templates(pool).size() != 1 || templates(pool).get(0).getSecond() <= 0
                || pool.m_254935_().m_203543_().isEmpty()
                || !pool.m_254935_().m_203543_().orElseThrow().m_135782_().toString()
                        .equals("minecraft:empty")
            || pool.m_254935_().m_203334_().getClass()
                != StructureTemplatePool.class
            || !templates(pool.m_254935_().m_203334_()).isEmpty()) {
            return null;
        }
        // Stored before the source read, so the evidence shows the runtime pool even when its
        // source is rejected.
        evidence.put(id + "/runtime-pool", canonicalJson(Port211.getOrThrow(
                StructureTemplatePool.f_210554_.encodeStart(registryJson, pool))));
        evidence.put(id + "/stage", "POOL_SOURCE");
        Source poolSource = source(resources, path(poolId, "worldgen/template_pool/", ".json"),
                MAX_JSON_BYTES, evidence);
        if (poolSource == null) {
            return null;
        }

        evidence.put(id + "/stage", "SINGLE_RIGID_ELEMENT");
        // The only entry must be exactly a SinglePoolElement with RIGID projection; other element
        // kinds or projections are not handled.
        StructurePoolElement rawElement = templates(pool).get(0).getFirst();
        if (rawElement.getClass() != SinglePoolElement.class
                || rawElement.m_210539_() != StructureTemplatePool.Projection.RIGID) {
            return null;
        }
        SinglePoolElement element = (SinglePoolElement) rawElement;
        ResourceLocation templateId =
                ((DtcSinglePoolElementAccessor) element).dtcCities$template().orThrow();
        // A null template location leaves the structure unproven.
        if (templateId == null) {
            return null;
        }
        evidence.put(id + "/stage", "SOURCE_REFERENCE_MATCH");
        // The source JSON is parsed from the exact bytes hashed earlier rather than reread, so the
        // comparison and the recorded digest refer to the same content.
        JsonObject sourceStructure = JsonParser.parseString(structureSource.utf8()).getAsJsonObject();
        JsonObject sourcePool = JsonParser.parseString(poolSource.utf8()).getAsJsonObject();
        // Cross-checks runtime against source. The structure file's start_pool must name the same
        // pool, and the pool file must list exactly one element whose element.location equals the
        // runtime template ID.
        if (!poolId.equals(sourceStructure.get("start_pool").getAsString())
                || !sourcePool.has("elements")
                || sourcePool.getAsJsonArray("elements").size() != 1
                || !templateId.toString().equals(sourcePool.getAsJsonArray("elements")
                        .get(0).getAsJsonObject().getAsJsonObject("element")
                        .get("location").getAsString())) {
            return null;
        }

        evidence.put(id + "/stage", "PROCESSOR_HOLDER");
        // The processor holder is read from the element's field directly. A value that is not a
        // StructureProcessorList leaves the structure unproven.
        Holder<?> processorHolder = processors(element);
        if (!(processorHolder.m_203334_() instanceof StructureProcessorList processorList)) {
            return null;
        }
        // Exact class only, with at most eight processors.
        if (processorList.getClass() != StructureProcessorList.class
                || processorList.m_74425_().size() > 8) {
            return null;
        }
        Source processorListSource = null;
        // A keyed processor list has a source file, which must come from an accepted pack. An
        // unkeyed list has none to read, so processorListSource stays null and the final check
        // skips it.
        if (processorHolder.m_203543_().isPresent()) {
            evidence.put(id + "/stage", "PROCESSOR_SOURCE");
            processorListSource = source(resources, path(processorHolder.m_203543_()
                    .orElseThrow().m_135782_().toString(), "worldgen/processor_list/", ".json"),
                    MAX_JSON_BYTES, evidence);
            if (processorListSource == null) {
                return null;
            }
        }
        evidence.put(id + "/stage", "PROCESSOR_CLASSES");
        // Starts true and can only be cleared: here by an envelope-only processor, or below by a
        // rotation outside the circle.
        boolean reservationSafe = true;
        for (StructureProcessor processor : processorList.m_74425_()) {
            ProcessorCapability capability = processorCapability(
                    processor.getClass(), evidence);
            if (capability == ProcessorCapability.UNSUPPORTED) {
                // Any unsupported processor class rejects the structure outright, even when
                // earlier processors passed.
                return null;
            }
            reservationSafe &= capability == ProcessorCapability.RESERVATION_SAFE;
        }
        evidence.put(id + "/processors-reservation-safe", Boolean.toString(reservationSafe));
        // Both the resolved list and the element are stored as canonical JSON, so the evidence
        // root changes if either encodes differently.
        evidence.put(id + "/resolved-processors", canonicalJson(Port211.getOrThrow(
                StructureProcessorType.f_74467_.encodeStart(registryJson, processorList))));
        evidence.put(id + "/runtime-element-processors", canonicalJson(Port211.getOrThrow(
                StructurePoolElement.f_210468_.encodeStart(registryJson, element))));

        evidence.put(id + "/stage", "TEMPLATE_SOURCE");
        // Template source is capped at MAX_TEMPLATE_SOURCE_BYTES; a larger file throws inside
        // source.
        Source templateSource = source(resources, path(templateId.toString(),
                "structure/", ".nbt"), MAX_TEMPLATE_SOURCE_BYTES, evidence);
        if (templateSource == null) {
            return null;
        }
        evidence.put(id + "/stage", "TEMPLATE_MANAGER_CLASS");
        // Only an exact StructureTemplateManager is accepted for the cached-template comparison
        // below.
        if (templates.getClass() != StructureTemplateManager.class) {
            return null;
        }
        evidence.put(id + "/stage", "EXTERNAL_TEMPLATE_SOURCE");
        // When the manager may load this template from a file path, the source bytes and the
        // cached template need not agree, so the structure is left unproven.
        if (hasExternalTemplateSource(templates, templateId)) {
            return null;
        }

        evidence.put(id + "/stage", "SOURCE_TEMPLATE_NBT");
        // The source bytes are decompressed, upgraded and loaded into a fresh template, giving a
        // reference to compare with the manager's cached copy.
        StructureTemplate sourceTemplate = loadBoundedSourceTemplate(
                templateSource.bytes(), blocks);
        if (sourceTemplate == null) {
            return null;
        }
        // The rebuilt template is serialized back to NBT and validated again, so both sides of the
        // comparison pass the same shape rules.
        CompoundTag sourceTag = sourceTemplate.m_74618_(new CompoundTag());
        if (!validateTemplate(sourceTag)) {
            return null;
        }

        evidence.put(id + "/stage", "ACTUAL_TEMPLATE_CLASS");
        // Exact StructureTemplate class only.
        Optional<StructureTemplate> actualTemplate = templates.m_230407_(templateId);
        if (actualTemplate.isEmpty() || actualTemplate.orElseThrow().getClass()
                != StructureTemplate.class) {
            return null;
        }
        StructureTemplate actual = actualTemplate.orElseThrow();
        evidence.put(id + "/stage", "ACTUAL_TEMPLATE_NBT");
        // The cached template's size from m_163801_ must be within bounds before the template is
        // serialized and compared.
        requireBoundedSize(actual.m_163801_());
        CompoundTag actualTag = actual.m_74618_(new CompoundTag());
        if (!validateTemplate(actualTag)) {
            return null;
        }
        evidence.put(id + "/stage", "CACHED_TEMPLATE_SOURCE_MATCH");
        // Tag equality shows that the cached template holds exactly what the accepted pack file
        // produces after upgrading. Any difference leaves the ID unproven.
        if (!sourceTag.equals(actualTag)) {
            return null;
        }
        // Stores a SHA-256 hex digest of the canonical NBT walk, not the NBT text.
        evidence.put(id + "/actual-template-nbt", canonicalNbtRoot(actualTag));

        PotentialStructureStartGuardCore.BlockEnvelope envelope = null;
        // Every Rotation value is checked, and the envelope and safety flag accumulate over all of
        // them.
        for (Rotation rotation : Rotation.values()) {
            evidence.put(id + "/stage", "JIGSAW_CLOSURE_" + rotation.name());
            // If m_74603_ returns any entries for this rotation, the structure is left unproven.
            if (!actual.m_74603_(BlockPos.f_121853_, new StructurePlaceSettings()
                    .m_74379_(rotation), Blocks.f_50678_).isEmpty()) {
                return null;
            }
            evidence.put(id + "/stage", "NATIVE_BOUNDS_" + rotation.name());
            // Native bounds are computed at the origin and must equal expectedBounds for the same
            // size, rotation and inflation. A mismatch throws rather than returning null.
            BoundingBox actualBounds = structure.m_226569_(
                    element.m_214015_(templates, BlockPos.f_121853_, rotation));
            // Any terrain adjustment other than NONE is expected to use inflation 12.
            int inflation = structure.m_226620_()
                    == TerrainAdjustment.NONE ? 0 : 12;
            require(actualBounds.equals(expectedBounds(
                    actual.m_163801_(), rotation, inflation)),
                    "Actual native bounds differ from the independent NBT geometry");
            evidence.put(id + "/box/" + rotation.name(),
                    actualBounds.m_162395_() + "," + actualBounds.m_162396_() + ","
                            + actualBounds.m_162398_() + ","
                            + actualBounds.m_162399_() + "," + actualBounds.m_162400_()
                            + "," + actualBounds.m_162401_());
            PotentialStructureStartGuardCore.BlockEnvelope rotationEnvelope =
                    horizontalEnvelope(actualBounds);
            // The union grows the envelope to cover every rotation seen so far.
            envelope = envelope == null ? rotationEnvelope : envelope.union(rotationEnvelope);
            evidence.put(id + "/stage", "RESERVATION_CIRCLE_" + rotation.name());
            // A single rotation outside the radius clears reservation safety but keeps the
            // envelope.
            reservationSafe &= fitsCircle(actualBounds, radius);
        }
        require(envelope != null, "Missing rotation envelope");
        evidence.put(id + "/envelope", envelope.minBlockX() + "," + envelope.minBlockZ() + ","
                + envelope.maxBlockX() + "," + envelope.maxBlockZ());
        evidence.put(id + "/reservation-safe", Boolean.toString(reservationSafe));

        evidence.put(id + "/stage", "SOURCE_UNCHANGED");
        // Rereads every source and checks that the processor holder is still the same object. A
        // reload between the first reads and this point would otherwise go unnoticed, so any
        // difference discards the result. A file that has grown throws inside source.
        boolean unchanged = unchanged(resources, structureSource)
                && unchanged(resources, poolSource) && unchanged(resources, templateSource)
                && (processorListSource == null || unchanged(resources, processorListSource))
                && processorHolder == processors(element);
        if (!unchanged) {
            return null;
        }
        evidence.put(id + "/stage", "COMPLETE");
        return new CapturedGeometry(envelope, reservationSafe);
    }

    /**
     * Reports true when the manager's path for this template exists with either extension.
     * NOFOLLOW_LINKS makes a symbolic link count by its own existence, not its target's.
     */
    private static boolean hasExternalTemplateSource(
            StructureTemplateManager templates, ResourceLocation templateId) {
        if (SharedConstants.f_136183_) {
            // In a development environment templates may come from a writable
            // folder, so treat them as an external source.
            return true;
        }
        return Files.exists(templates.m_230361_(templateId, ".nbt"), LinkOption.NOFOLLOW_LINKS)
                || Files.exists(templates.m_230361_(templateId, ".snbt"), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Raw weighted entries of the pool, read through the mixin accessor; each pair holds an
     * element and its weight.
     */
    @SuppressWarnings("unchecked")
    private static List<Pair<StructurePoolElement, Integer>> templates(StructureTemplatePool pool) {
        return ((DtcStructureTemplatePoolAccessor) pool).dtcCities$rawTemplates();
    }

    /**
     * Copies the requests into a sorted map after checking each entry. Throws on a null map, more
     * than MAX_STRUCTURES entries, a null or noncanonical ID, or a radius outside 0..MAX_RADIUS.
     * An empty map yields an empty result.
     */
    static TreeMap<String, Integer> checkedRequests(Map<String, Integer> requestedRadii) {
        Objects.requireNonNull(requestedRadii, "structure radii");
        require(requestedRadii.size() <= MAX_STRUCTURES, "Too many structure geometry requests");
        TreeMap<String, Integer> checked = new TreeMap<>();
        requestedRadii.forEach((id, radius) -> {
            // Canonical means that parsing and printing give back the same text; an ID without a
            // namespace prints with one and so fails.
            require(id != null && ResourceLocation.parse(id).toString().equals(id),
                    "Noncanonical structure ID");
            require(radius != null && radius >= 0 && radius <= MAX_RADIUS,
                    "Invalid reservation radius");
            checked.put(id, radius);
        });
        return checked;
    }

    /**
     * Reads the processor field directly and requires a Holder. captureOne calls this twice so
     * that the two results can be compared by identity.
     */
    private static Holder<?> processors(SinglePoolElement element) {
        Object value = element.f_210412_;
        require(value instanceof Holder<?>, "Invalid processor-holder value");
        return (Holder<?>) value;
    }

    /**
     * Checks by reflection that a field matches the expected processors field on owner. It must be
     * declared there and named processors, and be an instance field of type Holder that is neither
     * volatile nor synthetic. It must be protected or public, with generic type exactly
     * Holder<StructureProcessorList>.
     */
    static boolean processorHolderFieldShape(Field field, Class<?> owner) {
        int modifiers = field.getModifiers();
        if (field.getDeclaringClass() != owner || !field.getName().equals("processors")
                || field.getType() != Holder.class || Modifier.isStatic(modifiers)
                || Modifier.isVolatile(modifiers) || field.isSynthetic()
                || !(Modifier.isProtected(modifiers) || Modifier.isPublic(modifiers))) {
            return false;
        }
        return field.getGenericType() instanceof ParameterizedType parameterized
                && parameterized.getRawType() == Holder.class
                && parameterized.getActualTypeArguments().length == 1
                && parameterized.getActualTypeArguments()[0] == StructureProcessorList.class;
    }

    /**
     * True for any class that processorCapability does not classify as UNSUPPORTED, including
     * envelope-only ones. Throws on drift, just as processorCapability does.
     */
    static boolean supportedProcessorClass(
            Class<?> processorClass, Map<String, String> evidence) {
        return processorCapability(processorClass, evidence)
                != ProcessorCapability.UNSUPPORTED;
    }

    /**
     * Classifies a processor class by exact identity or name. BlockIgnoreProcessor is
     * reservation-safe, and the wall-anchor class gives an envelope only. The foundation class is
     * reservation-safe once its class closure is hashed, and any other class is UNSUPPORTED. Drift
     * in a recognized class throws instead of returning UNSUPPORTED.
     */
    static ProcessorCapability processorCapability(
            Class<?> processorClass, Map<String, String> evidence) {
        Objects.requireNonNull(processorClass, "processor class");
        Objects.requireNonNull(evidence, "processor evidence");
        if (processorClass == BlockIgnoreProcessor.class) {
            return ProcessorCapability.RESERVATION_SAFE;
        }
        if (processorClass.getName().equals(WALL_ANCHOR_PROCESSOR)) {
            // The class must be final and directly extend StructureProcessor before its bytecode
            // closure is hashed.
            require(Modifier.isFinal(processorClass.getModifiers())
                    && processorClass.getSuperclass() == StructureProcessor.class,
                    "Wall-anchor processor ABI drift");
            bindForeignProcessorClosure(processorClass, WALL_ANCHOR_CLASSES, evidence,
                "Wall-anchor entity closure bytecode drift");
            return ProcessorCapability.PHYSICAL_ENVELOPE_ONLY;
        }
        if (!processorClass.getName().equals(FOUNDATION_PROCESSOR)) {
            return ProcessorCapability.UNSUPPORTED;
        }
        require(Modifier.isFinal(processorClass.getModifiers())
                && processorClass.getSuperclass() == StructureProcessor.class,
                "Foundation processor ABI drift");
        ClassLoader loader = DtcSinglePieceReservationGeometry.class.getClassLoader();
        try {
            // Resolving the name through this class's own loader must return the same Class
            // object, so a same-named class from another loader is refused.
            require(Class.forName(processorClass.getName(), false, loader) == processorClass,
                    "Foreign foundation processor class identity");
            // Iterated through a TreeMap, so classes are hashed in name order and the first
            // drifted class reported is always the same.
            for (Map.Entry<String, String> expected : new TreeMap<>(
                    FOUNDATION_CLASSES).entrySet()) {
                String name = FOUNDATION_PREFIX + expected.getKey();
                String evidenceKey = "code/" + name;
                // A digest already in evidence from an earlier processor in this capture is reused
                // rather than rehashed, but it is still compared with the expected value.
                String digest = evidence.get(evidenceKey);
                if (digest == null) {
                    digest = classDigest(Class.forName(name, false, loader));
                }
                require(digest.equals(expected.getValue()),
                        "Foundation horizontal-closure bytecode drift: "
                                + expected.getKey());
                evidence.put(evidenceKey, digest);
            }
            return ProcessorCapability.RESERVATION_SAFE;
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("Incomplete foundation processor closure", error);
        }
    }

    /**
     * Applies the same identity and digest checks as the foundation branch. Here every class in
     * classes is hashed each time with no evidence reuse, and the keys are already fully
     * qualified. A mismatch throws IllegalArgumentException with the given message.
     */
    private static void bindForeignProcessorClosure(
            Class<?> processorClass, Map<String, String> classes,
            Map<String, String> evidence, String message) {
        ClassLoader loader = DtcSinglePieceReservationGeometry.class.getClassLoader();
        try {
            require(Class.forName(processorClass.getName(), false, loader)
                    == processorClass, "Foreign processor class identity");
            for (Map.Entry<String, String> expected : new TreeMap<>(
                    classes).entrySet()) {
                String digest = classDigest(Class.forName(
                        expected.getKey(), false, loader));
                require(digest.equals(expected.getValue()),
                        message + ": " + expected.getKey());
                evidence.put("code/" + expected.getKey(), digest);
            }
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("Incomplete foreign processor closure", error);
        }
    }

    /**
     * Decompresses and validates the bounded source bytes, upgrades them with
     * the structure data fixer and loads them into a fresh template. Returns
     * null for templates outside the supported shape.
     */
    static StructureTemplate loadBoundedSourceTemplate(
            byte[] compressed, HolderGetter<Block> blocks) {
        // Rejects empty input, or anything above MAX_TEMPLATE_SOURCE_BYTES, before decompressing.
        require(compressed.length > 0 && compressed.length <= MAX_TEMPLATE_SOURCE_BYTES,
                "Unbounded compressed template bytes");
        try {
            // The accounter stops decompression once the NBT exceeds MAX_TEMPLATE_NBT_BYTES.
            CompoundTag nbt = Port211.readCompressed(
                    new ByteArrayInputStream(compressed),
                    new NbtAccounter(MAX_TEMPLATE_NBT_BYTES));
            // The template is validated both before and after upgrading, so the raw and the
            // upgraded form must both keep the supported shape. A multi-palette or jigsaw-bearing
            // template returns null at either point.
            if (!validateTemplate(nbt)) {
                return null;
            }
            CompoundTag upgraded = DataFixTypes.STRUCTURE.m_264218_(
                    DataFixers.m_14512_(), nbt,
                    NbtUtils.m_264487_(nbt, 500));
            if (!validateTemplate(upgraded)) {
                return null;
            }
            // Loaded into a new template rather than the manager's cache, so the result does not
            // depend on cached state.
            StructureTemplate template = new StructureTemplate();
            template.m_246595_(blocks, upgraded);
            return template;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Malformed bounded source template", exception);
        }
    }

    /**
     * Returns false for well-formed shapes that are not handled: a palettes list or any
     * minecraft:jigsaw palette entry. Throws IllegalArgumentException for malformed or
     * out-of-range data, so callers can tell the two cases apart. Size bounds are checked first,
     * so the cell-index arithmetic below stays within int.
     */
    static boolean validateTemplate(CompoundTag nbt) {
        Objects.requireNonNull(nbt, "template NBT");
        require(nbt.m_263179_() <= MAX_TEMPLATE_NBT_BYTES,
                "Unbounded in-memory template NBT");
        ListTag sizeList = requiredList(nbt, "size");
        require(sizeList.size() == 3, "Template size must have three coordinates");
        // A missing or non-integer coordinate makes orElseThrow throw rather than default.
        int x = WgNbt.getInt(sizeList, 0).orElseThrow();
        int y = WgNbt.getInt(sizeList, 1).orElseThrow();
        int z = WgNbt.getInt(sizeList, 2).orElseThrow();
        requireBoundedSize(new Vec3i(x, y, z));
        // A template with several palettes is not handled.
        if (nbt.m_128441_("palettes")) {
            return false;
        }
        ListTag palette = requiredList(nbt, "palette");
        require(!palette.isEmpty() && palette.size() <= MAX_TEMPLATE_CELLS,
                "Invalid template palette");
        // Every palette entry must be a compound with a Name; any minecraft:jigsaw entry makes the
        // template unsupported.
        for (Tag value : palette) {
            require(value instanceof CompoundTag, "Invalid template palette entry");
            if (Port211.getString((CompoundTag) value, "Name").orElseThrow()
                    .equals("minecraft:jigsaw")) {
                return false;
            }
        }

        ListTag entities = requiredList(nbt, "entities");
        require(entities.size() <= MAX_TEMPLATE_ENTITIES, "Too many template entities");
        for (Tag value : entities) {
            require(value instanceof CompoundTag, "Invalid template entity");
            CompoundTag entity = (CompoundTag) value;
            ListTag position = requiredList(entity, "pos");
            require(position.size() == 3, "Invalid template entity position");
            double posX = WgNbt.getDouble(position, 0).orElseThrow();
            double posY = WgNbt.getDouble(position, 1).orElseThrow();
            double posZ = WgNbt.getDouble(position, 2).orElseThrow();
            // Entity positions are real numbers in the half-open box [0, size). With size x = 4,
            // posX 3.99 passes and 4.0 fails. NaN and infinities are refused first.
            require(Double.isFinite(posX) && Double.isFinite(posY) && Double.isFinite(posZ)
                            && posX >= 0.0D && posX < x && posY >= 0.0D && posY < y
                            && posZ >= 0.0D && posZ < z,
                    "Template entity is outside its exact dimensions");
            ListTag blockPos = requiredList(entity, "blockPos");
            require(blockPos.size() == 3, "Invalid template entity anchor");
            int blockX = WgNbt.getInt(blockPos, 0).orElseThrow();
            int blockY = WgNbt.getInt(blockPos, 1).orElseThrow();
            int blockZ = WgNbt.getInt(blockPos, 2).orElseThrow();
            // The integer anchor must also lie inside the box, checked the same way as a block
            // cell.
            require(blockX >= 0 && blockX < x && blockY >= 0 && blockY < y
                            && blockZ >= 0 && blockZ < z,
                    "Template entity anchor is outside its exact dimensions");
            require(Port211.getCompound(entity, "nbt").isPresent(),
                    "Missing template entity NBT");
        }

        // At least one and at most MAX_TEMPLATE_CELLS cells.
        ListTag blocks = requiredList(nbt, "blocks");
        require(!blocks.isEmpty() && blocks.size() <= MAX_TEMPLATE_CELLS,
                "Invalid template cell count");
        Set<Integer> occupied = new HashSet<>();
        for (Tag value : blocks) {
            require(value instanceof CompoundTag, "Invalid template cell");
            CompoundTag cell = (CompoundTag) value;
            ListTag position = requiredList(cell, "pos");
            require(position.size() == 3, "Invalid template cell position");
            int posX = WgNbt.getInt(position, 0).orElseThrow();
            int posY = WgNbt.getInt(position, 1).orElseThrow();
            int posZ = WgNbt.getInt(position, 2).orElseThrow();
            require(posX >= 0 && posX < x && posY >= 0 && posY < y
                            && posZ >= 0 && posZ < z,
                    "Template cell is outside its exact dimensions");
            // Maps the cell to a unique index in x-fastest order: for size 4x3x5, cell (1,2,3)
            // gives (2*5+3)*4+1 = 53. The bounded volume keeps this within int, and a failed add
            // means two cells share a position.
            require(occupied.add((posY * z + posZ) * x + posX),
                    "Duplicate template cell");
            // The state index must point inside the palette checked above.
            int palettePosition = Port211.getInt(cell, "state").orElseThrow();
            require(palettePosition >= 0 && palettePosition < palette.size(),
                    "Invalid template palette index");
        }
        return true;
    }

    /**
     * Each dimension must be 1..MAX_RADIUS and the volume at most MAX_TEMPLATE_CELLS. The product
     * is taken in long because 4096^3 overflows int. Example: 64x32x64 = 131072 passes, while
     * 64x33x64 = 135168 fails.
     */
    private static void requireBoundedSize(Vec3i size) {
        require(size.m_123341_() > 0 && size.m_123342_() > 0 && size.m_123343_() > 0
                        && size.m_123341_() <= MAX_RADIUS && size.m_123342_() <= MAX_RADIUS
                        && size.m_123343_() <= MAX_RADIUS
                        && (long) size.m_123341_() * size.m_123342_() * size.m_123343_()
                        <= MAX_TEMPLATE_CELLS,
                "Template dimensions exceed the bounded single-piece geometry capability");
    }

    /**
     * Tests the four corners formed by the box's two x-values and two z-values against a circle of
     * the given radius centred on the origin. Squared distances use long, and corners are enough
     * because the circle is convex. With radius 10, corners at ±7 give 49+49 = 98 ≤ 100 and fit,
     * while a corner at (9,9) gives 162 > 100 and fails.
     */
    static boolean fitsCircle(BoundingBox bounds, int radius) {
        require(radius >= 0 && radius <= MAX_RADIUS, "Invalid reservation circle");
        for (int x : new int[] {bounds.m_162395_(), bounds.m_162399_()}) {
            for (int z : new int[] {bounds.m_162398_(), bounds.m_162401_()}) {
                long dx = x;
                long dz = z;
                if (Math.abs(dx) > radius || Math.abs(dz) > radius
                        || dx * dx + dz * dz > (long) radius * radius) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Computes the rotated box from the size alone, pivoting at the origin. For size (5,3,7): NONE
     * gives x 0..4, z 0..6; CLOCKWISE_90 gives x -6..0, z 0..4; CLOCKWISE_180 gives x -4..0, z
     * -6..0; COUNTERCLOCKWISE_90 gives x 0..6, z -4..0. Height is never affected by rotation.
     */
    static BoundingBox expectedBounds(Vec3i size, Rotation rotation, int inflation) {
        requireBoundedSize(size);
        require(inflation == 0 || inflation == 12,
                "Unknown native structure inflation");
        int maxX = size.m_123341_() - 1;
        int maxY = size.m_123342_() - 1;
        int maxZ = size.m_123343_() - 1;
        BoundingBox base = switch (rotation) {
            case NONE -> new BoundingBox(0, 0, 0, maxX, maxY, maxZ);
            case CLOCKWISE_90 -> new BoundingBox(-maxZ, 0, 0, 0, maxY, maxX);
            case CLOCKWISE_180 -> new BoundingBox(-maxX, 0, -maxZ, 0, maxY, 0);
            case COUNTERCLOCKWISE_90 -> new BoundingBox(0, 0, -maxX, maxZ, maxY, 0);
        };
        // The base box goes through m_191961_ with the inflation, which the check above limits to
        // 0 or 12.
        return base.m_191961_(inflation);
    }

    /**
     * Drops the vertical extent, keeping only the two x-values and two z-values that fitsCircle
     * also reads.
     */
    static PotentialStructureStartGuardCore.BlockEnvelope horizontalEnvelope(BoundingBox box) {
        Objects.requireNonNull(box, "native structure bounds");
        return new PotentialStructureStartGuardCore.BlockEnvelope(
                box.m_162395_(), box.m_162398_(), box.m_162399_(), box.m_162401_());
    }

    /**
     * A missing list throws IllegalArgumentException, the same malformed-input path that
     * validateTemplate uses.
     */
    private static ListTag requiredList(CompoundTag tag, String key) {
        return Port211.getList(tag, key)
                .orElseThrow(() -> new IllegalArgumentException("Missing list: " + key));
    }

    /**
     * Inserts folder before the path and appends suffix while keeping the namespace: example:tower
     * with worldgen/structure/ and .json becomes example:worldgen/structure/tower.json.
     */
    private static ResourceLocation path(String id, String folder, String suffix) {
        ResourceLocation parsed = ResourceLocation.parse(id);
        return ResourceLocation.fromNamespaceAndPath(parsed.m_135827_(),
                folder + parsed.m_135815_() + suffix);
    }

    /**
     * Returns null when no resource exists or its pack is not in SOURCE_PACKS. Throws when the
     * file is empty, larger than maxBytes, or unreadable. On success, records the pack and SHA-256
     * under resource/<path>/ and returns the bytes for later comparison.
     */
    private static Source source(ResourceManager resources, ResourceLocation path,
            int maxBytes, Map<String, String> evidence) {
        Optional<Resource> resource = resources.m_213713_(path);
        if (resource.isEmpty()) {
            return null;
        }
        Resource proven = resource.orElseThrow();
        String pack = Port211.sourcePackId(proven, path);
        // The pack is recorded even when rejected, so the evidence and summary show which pack
        // served the file.
        evidence.put("resource/" + path + "/pack", pack);
        if (!SOURCE_PACKS.contains(pack)) {
            return null;
        }
        try (InputStream input = proven.m_215507_()) {
            // Reading one byte past the limit tells a file of exactly maxBytes apart from a larger
            // one without reading the whole file.
            byte[] bytes = input.readNBytes(maxBytes + 1);
            require(bytes.length > 0 && bytes.length <= maxBytes,
                    "Unbounded geometry resource: " + path);
            String sha256 = sha256(bytes);
            evidence.put("resource/" + path + "/sha256", sha256);
            return new Source(path, pack, sha256, bytes);
        } catch (IOException error) {
            throw new IllegalStateException("Could not read geometry resource " + path, error);
        }
    }

    /**
     * Rereads with the original length as the limit, into a throwaway map so that the evidence is
     * not overwritten. Equal pack and digest mean unchanged, while a missing or different file
     * returns false.
     */
    private static boolean unchanged(ResourceManager resources, Source expected) {
        Source actual = source(resources, expected.path(),
                expected.bytes().length, new TreeMap<>());
        return actual != null && actual.packId().equals(expected.packId())
                && actual.sha256().equals(expected.sha256());
    }

    /**
     * Sorts object keys recursively, keeps array order, and refuses output over MAX_JSON_BYTES in
     * UTF-8, so identical content always gives identical evidence text.
     */
    static String canonicalJson(JsonElement element) {
        String canonical = sortedJson(element, 0).toString();
        require(canonical.getBytes(StandardCharsets.UTF_8).length <= MAX_JSON_BYTES,
                "Unbounded geometry JSON");
        return canonical;
    }

    private static JsonElement sortedJson(JsonElement element, int depth) {
        // Nesting deeper than 64 levels throws instead of recursing further.
        require(depth <= 64, "Geometry JSON too deep");
        if (element.isJsonObject()) {
            JsonObject sorted = new JsonObject();
            element.getAsJsonObject().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> sorted.add(entry.getKey(),
                            sortedJson(entry.getValue(), depth + 1)));
            return sorted;
        }
        if (element.isJsonArray()) {
            JsonArray sorted = new JsonArray();
            element.getAsJsonArray().forEach(value -> sorted.add(sortedJson(value, depth + 1)));
            return sorted;
        }
        // Primitives and JSON null are copied as they are.
        return element.deepCopy();
    }

    /**
     * Returns the hex SHA-256 of a structured walk of the tag rather than its text, after checking
     * the tag's in-memory size.
     */
    static String canonicalNbtRoot(CompoundTag nbt) {
        require(nbt.m_263179_() <= MAX_TEMPLATE_NBT_BYTES, "Unbounded canonical NBT");
        MessageDigest digest = digest();
        appendNbt(digest, nbt, 0);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Each tag first contributes its type id byte. Compounds hash their keys in sorted order, each
     * followed by its value, and end with a 0 byte. Lists hash their length as text, then each
     * element in order, and any other tag hashes its text form. Sorting removes any dependence on
     * key insertion order, and the length and terminator keep nesting unambiguous.
     */
    private static void appendNbt(MessageDigest digest, Tag tag, int depth) {
        require(depth <= 64, "Geometry NBT too deep");
        digest.update(tag.m_7060_());
        if (tag instanceof CompoundTag compound) {
            for (String key : new TreeSet<>(compound.m_128431_())) {
                hashText(digest, key);
                appendNbt(digest, compound.m_128423_(key), depth + 1);
            }
            digest.update((byte) 0);
            return;
        }
        if (tag instanceof ListTag list) {
            hashText(digest, Integer.toString(list.size()));
            for (Tag value : list) {
                appendNbt(digest, value, depth + 1);
            }
            return;
        }
        hashText(digest, tag.toString());
    }

    /**
     * Hashes a fixed version label, then every key and value in sorted key order, each
     * length-prefixed by hashText. Any change to any evidence entry therefore changes the root.
     */
    static String evidenceRoot(Map<String, String> evidence) {
        MessageDigest digest = digest();
        hashText(digest, "DTC-SINGLE-PIECE-RESERVATION-GEOMETRY-V2");
        new TreeMap<>(evidence).forEach((key, value) -> {
            hashText(digest, key);
            hashText(digest, value);
        });
        return HexFormat.of().formatHex(digest.digest());
    }

    private static boolean bindNativeCode(Map<String, String> evidence) {
        // Hashes each native class; a missing class stops binding and marks
        // the native code as missing.
        TreeMap<String, String> digests = new TreeMap<>();
        // Sorted iteration fixes the order, so the first missing class reported is always the same
        // one.
        for (String name : new TreeSet<>(NATIVE_CLASSES.keySet())) {
            try {
                // Loaded without initialization through the loader that supplied Structure.
                Class<?> clazz = Class.forName(name, false,
                        Structure.class.getClassLoader());
                String digest = classDigest(clazz);
                evidence.put("code/" + name, digest);
                digests.put(name, digest);
            } catch (ClassNotFoundException error) {
                evidence.put("code/" + name, "ABSENT");
                evidence.put("native/status", "MISSING");
                return false;
            }
        }
        // The status records the variant even when it is unsupported, while the return value
        // accepts only a full row match.
        evidence.put("native/status", nativeDiagnosticVariant(digests));
        return supportedNativeDigests(digests);
    }

    /**
     * Labels a digest map. MISSING if the key set differs or any value is ABSENT. SUPPORTED_MERGED
     * or SUPPORTED_DEDICATED if every class matches row 0 or row 1. UNKNOWN if any digest is in
     * neither row. Otherwise MIXED: every class is known but the rows are mixed, as when all
     * classes match row 0 except one that matches row 1.
     */
    static String nativeDiagnosticVariant(Map<String, String> digests) {
        if (!digests.keySet().equals(NATIVE_CLASSES.keySet())
                || digests.containsValue("ABSENT")) {
            return "MISSING";
        }
        for (int row = 0; row < 2; row++) {
            boolean complete = true;
            for (var expected : NATIVE_CLASSES.entrySet()) {
                complete &= expected.getValue().get(row)
                        .equals(digests.get(expected.getKey()));
            }
            if (complete) {
                return row == 0 ? "SUPPORTED_MERGED" : "SUPPORTED_DEDICATED";
            }
        }
        for (var expected : NATIVE_CLASSES.entrySet()) {
            if (!expected.getValue().contains(digests.get(expected.getKey()))) {
                return "UNKNOWN";
            }
        }
        return "MIXED";
    }

    /**
     * Builds one printable line: native status and counts, then one item per requested ID with its
     * status and last stage, then each resource read with its pack and digest. Class digests are
     * listed only when the native status is not SUPPORTED_*. Defaults such as CAPTURE_FAILED and
     * NATIVE_CODE appear when capture stopped before those keys were written.
     */
    static String coldDiagnosticSummary(Map<String, Integer> requestedRadii,
            Set<String> proven, Map<String, String> evidence) {
        StringBuilder diagnostic = new StringBuilder();
        diagnostic.append("native=").append(diagnosticField(
                evidence.getOrDefault("native/status", "CAPTURE_FAILED")))
                .append(" requested=").append(requestedRadii.size())
                .append(" proven=").append(proven.size());
        for (var request : new TreeMap<>(requestedRadii).entrySet()) {
            String id = request.getKey();
            String status = proven.contains(id) ? "PROVEN"
                    : evidence.getOrDefault(id + "/status", "UNPROVEN_OR_FAILED");
            appendDiagnostic(diagnostic, " structure=" + diagnosticField(id)
                    + ":radius=" + request.getValue() + ":" + status + ":stage="
                    + diagnosticField(evidence.getOrDefault(
                            id + "/stage", "NATIVE_CODE")));
        }
        for (var item : new TreeMap<>(evidence).entrySet()) {
            String key = item.getKey();
            if (key.startsWith("resource/") && key.endsWith("/pack")) {
                // For key resource/example:a.json/pack, the path is example:a.json and the digest
                // key is resource/example:a.json/sha256. NOT_READ appears when the pack was
                // refused before reading.
                String path = key.substring("resource/".length(),
                        key.length() - "/pack".length());
                appendDiagnostic(diagnostic, " source=" + diagnosticField(path)
                        + "@" + diagnosticField(item.getValue()) + ":sha256="
                        + diagnosticField(evidence.getOrDefault(
                                key.substring(0, key.length() - 4) + "sha256",
                                "NOT_READ")));
            } else if (key.startsWith("code/")
                    && !evidence.getOrDefault("native/status", "")
                            .startsWith("SUPPORTED_")) {
                appendDiagnostic(diagnostic, " code=" + diagnosticField(
                        key.substring("code/".length())) + ":"
                        + diagnosticField(item.getValue()));
            }
        }
        return diagnostic.toString();
    }

    /**
     * Keeps at most 192 characters and replaces anything outside printable ASCII 0x20..0x7e with
     * '?'. A cut value gets '...', so a 200-character value becomes 192 characters plus '...'.
     */
    private static String diagnosticField(String value) {
        int limit = Math.min(value.length(), 192);
        StringBuilder safe = new StringBuilder(limit + 3);
        for (int index = 0; index < limit; index++) {
            char current = value.charAt(index);
            safe.append(current >= 0x20 && current < 0x7f ? current : '?');
        }
        return safe.append(value.length() > limit ? "..." : "").toString();
    }

    /**
     * Appends whole pieces only while the total stays within MAX_DIAGNOSTIC_CHARS minus 16,
     * leaving room for the 12-character marker. The marker is never added twice in a row.
     */
    private static void appendDiagnostic(StringBuilder target, String value) {
        if (target.length() + value.length() <= MAX_DIAGNOSTIC_CHARS - 16) {
            target.append(value);
            return;
        }
        if (!target.toString().endsWith(" [TRUNCATED]")) {
            target.append(" [TRUNCATED]");
        }
    }

    /**
     * True only when the keys equal those of NATIVE_CLASSES and every class matches the same row;
     * the MIXED case returns false.
     */
    static boolean supportedNativeDigests(Map<String, String> digests) {
        if (!digests.keySet().equals(NATIVE_CLASSES.keySet())) {
            return false;
        }
        for (int row = 0; row < 2; row++) {
            boolean complete = true;
            for (var expected : NATIVE_CLASSES.entrySet()) {
                complete &= expected.getValue().get(row)
                        .equals(digests.get(expected.getKey()));
            }
            if (complete) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hashes the class file that the class's loader exposes as a resource under its binary name. A
     * missing, empty or oversized file throws.
     */
    private static String classDigest(Class<?> clazz) {
        String resource = "/" + clazz.getName().replace('.', '/') + ".class";
        try (InputStream input = clazz.getResourceAsStream(resource)) {
            require(input != null, "Missing geometry class bytes: " + clazz.getName());
            byte[] bytes = input.readNBytes(MAX_CLASS_BYTES + 1);
            require(bytes.length > 0 && bytes.length <= MAX_CLASS_BYTES,
                    "Unbounded geometry class bytes");
            return sha256(bytes);
        } catch (IOException error) {
            throw new IllegalStateException("Could not bind geometry class bytes", error);
        }
    }

    /**
     * Feeds a 4-byte big-endian length and then the UTF-8 bytes, so adjacent strings cannot run
     * together: "ab","c" and "a","bc" hash differently. "abc" is fed as 00 00 00 03 followed by
     * its three bytes.
     */
    private static void hashText(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(new byte[]{
                (byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16),
                (byte) (bytes.length >>> 8), (byte) bytes.length
        });
        digest.update(bytes);
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is treated as impossible.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Lowercase hex of SHA-256, the 64-character form that Snapshot checks.
     */
    private static String sha256(byte[] bytes) {
        return HexFormat.of().formatHex(digest().digest(bytes));
    }

    /**
     * Every check failure in this class throws IllegalArgumentException through here.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Result of one completed captureOne: the envelope united over all rotations, and whether
     * reservation safety held throughout.
     */
    private record CapturedGeometry(
            PotentialStructureStartGuardCore.BlockEnvelope envelope,
            boolean reservationSafe) {
    }

    /**
     * Ordered from weakest to strongest. UNSUPPORTED rejects the structure, PHYSICAL_ENVELOPE_ONLY
     * keeps the envelope but clears reservation safety, and RESERVATION_SAFE leaves the flag as it
     * is.
     */
    enum ProcessorCapability {
        UNSUPPORTED,
        PHYSICAL_ENVELOPE_ONLY,
        RESERVATION_SAFE
    }

    /**
     * Immutable capture result: the evidence root, the IDs that passed every check, and envelopes
     * for every ID that reached COMPLETE.
     */
    public static final class Snapshot {
        private final String rootSha256;
        private final Set<String> provenStructureIds;
        private final Map<String, PotentialStructureStartGuardCore.BlockEnvelope>
            certifiedPhysicalEnvelopes;

        /**
         * Copies the inputs into sorted unmodifiable collections and rechecks the invariants
         * capture relies on, so a Snapshot never holds a proven ID without an envelope.
         */
        private Snapshot(String rootSha256, Set<String> proven,
            Map<String, PotentialStructureStartGuardCore.BlockEnvelope>
                envelopes) {
            // Must be exactly 64 lowercase hex digits, the form evidenceRoot produces.
            require(rootSha256 != null && rootSha256.matches("[0-9a-f]{64}"),
                    "Invalid geometry root");
            this.rootSha256 = rootSha256;
            this.provenStructureIds = Collections.unmodifiableSet(
                    new TreeSet<>(proven));
            this.certifiedPhysicalEnvelopes = Collections.unmodifiableMap(
                new TreeMap<>(envelopes));
            require(provenStructureIds.size() <= MAX_STRUCTURES,
                    "Too many proven structures");
            require(certifiedPhysicalEnvelopes.size() <= MAX_STRUCTURES,
                "Too many certified structure envelopes");
            require(certifiedPhysicalEnvelopes.keySet().stream()
                .allMatch(id -> id != null && ResourceLocation
                    .parse(id).toString().equals(id)),
                "Noncanonical certified structure ID");
            require(certifiedPhysicalEnvelopes.values().stream()
                .allMatch(Objects::nonNull),
                "Missing certified structure envelope");
            require(certifiedPhysicalEnvelopes.keySet().containsAll(
                provenStructureIds),
                "Reservation-safe structure lacks a certified physical envelope");
        }

        public String rootSha256() {
            return rootSha256;
        }

        public Set<String> provenStructureIds() {
            return provenStructureIds;
        }

        /**
         * Returns the same set as provenStructureIds.
         */
        public Set<String> reservationSafeStructureIds() {
            return provenStructureIds;
        }

        public Map<String, PotentialStructureStartGuardCore.BlockEnvelope>
            certifiedPhysicalEnvelopes() {
            return certifiedPhysicalEnvelopes;
        }
    }

    /**
     * One resource read: its location, serving pack, digest, and the bytes that were hashed, kept
     * so that later parsing uses exactly those bytes.
     */
    private record Source(ResourceLocation path, String packId, String sha256, byte[] bytes) {
        /**
         * Decodes the stored bytes as UTF-8 for JSON parsing.
         */
        String utf8() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
