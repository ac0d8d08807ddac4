/*
 * Builds, encodes and verifies a content-addressed index of runtime assets, JSON side documents
 * and payload blobs. Every compile path ends in the four-collection compile, which null-checks the
 * entries, sorts them with the shared comparators, rejects duplicates and encodes once.
 * readVerified runs the same checks on parsed bytes, then re-encodes them to prove the input was
 * already canonical. The record constructors validate each entry on both paths. Readiness is
 * judged afterwards: blobs must cover every referenced part, and compatibility must be bound.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.util.AssetIds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Deterministic, symbolic index over accepted runtime assets.
 *
 * <p>The encoding is canonical: assets, documents and blobs are sorted and
 * unique, and the catalog is identified by the SHA-256 of its encoded bytes.</p>
 */
public final class CompiledWorldgenCatalog {
    /**
     * Written right after the magic bytes; parse rejects any other value.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Stored length-prefixed in the header and must match exactly on read.
     */
    public static final String COMPILER_REVISION = "worldgen-source-index-v1";
    /**
     * Written with no length prefix; parse compares the first MAGIC.length bytes against it.
     */
    private static final byte[] MAGIC = "DTC-WORLDGEN-SOURCE-INDEX\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * HexFormat.of() emits lowercase digits, which is the only form requireHash accepts.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Groups assets by enum constant name, not ordinal, then by id, so every BUILDING precedes
     * every ROAD alphabetically.
     */
    private static final Comparator<CatalogAsset> ASSET_ORDER =
        Comparator.comparing((CatalogAsset asset) -> asset.type().name()).thenComparing(CatalogAsset::id);
    /**
     * Orders documents by kind, then by id within a kind.
     */
    private static final Comparator<CatalogDocument> DOCUMENT_ORDER =
        Comparator.comparing(CatalogDocument::kind).thenComparing(CatalogDocument::id);
    /**
     * Blob digests are lowercase hex of equal length, so this string order equals numeric digest
     * order.
     */
    private static final Comparator<CatalogBlob> BLOB_ORDER =
        Comparator.comparing(CatalogBlob::sha256);

    /**
     * Immutable copies, already sorted and checked for duplicates by the factory or the parser.
     */
    private final List<CatalogAsset> assets;
    private final List<CatalogDocument> documents;
    private final List<CatalogBlob> blobs;
    private final CatalogCompatibility compatibility;
    /**
     * The full canonical encoding, header included; catalogHash is its digest.
     */
    private final byte[] encoded;
    /**
     * Covers only the asset, document and blob section. Two catalogs with identical sources but
     * different compatibility share this hash while their catalogHash differs.
     */
    private final String sourceCatalogHash;
    private final String catalogHash;

    /**
     * Does not re-validate anything; callers pass sorted, duplicate-free lists and the bytes that
     * encode produced from exactly those lists.
     */
    private CompiledWorldgenCatalog(
        List<CatalogAsset> assets,
        List<CatalogDocument> documents,
        List<CatalogBlob> blobs,
        CatalogCompatibility compatibility,
        byte[] encoded
    ) {
        this.assets = List.copyOf(assets);
        this.documents = List.copyOf(documents);
        this.blobs = List.copyOf(blobs);
        this.compatibility = compatibility;
        this.encoded = encoded.clone();
        // Re-encodes the source section on its own; these bytes are identical to the tail of
        // encoded after the header.
        this.sourceCatalogHash = sha256(encodeSources(assets, documents, blobs));
        this.catalogHash = sha256(encoded);
    }

    /** Captures an analysis-only index. Missing payload intentionally blocks worldgen binding. */
    public static CompiledWorldgenCatalog compile(RuntimeAssetCatalog.Snapshot snapshot) {
        // With an empty blob list, any asset that has structure parts leaves payloadComplete
        // false. Analysis-only compatibility fails worldgenBound as well.
        return compile(snapshot, List.of(), CatalogCompatibility.analysisOnly());
    }

    public static CompiledWorldgenCatalog compile(
        RuntimeAssetCatalog.Snapshot snapshot,
        Collection<CatalogBlob> blobs,
        CatalogCompatibility compatibility
    ) {
        Objects.requireNonNull(snapshot, "runtime asset snapshot");
        // Refuses snapshots that are not ready for materialization before any encoding work is
        // done.
        if (!snapshot.materializationReady()) {
            throw new IllegalArgumentException(
                "blocked runtime assets cannot become a compiled worldgen catalog"
            );
        }
        List<CatalogAsset> assets = new ArrayList<>(
            snapshot.buildingDefinitions().size() + snapshot.roadDefinitions().size()
        );
        // Building and road definitions go into one list. requireUniqueAssets keys on id alone, so
        // an id used by both a building and a road makes compile throw.
        snapshot.buildingDefinitions().values()
            .forEach(definition -> assets.add(asset(definition)));
        snapshot.roadDefinitions().values().forEach(definition -> assets.add(asset(definition)));
        // The extra slot is for the single settlement_config document added below.
        List<CatalogDocument> documents = new ArrayList<>(snapshot.roadProfiles().size() + 1);
        // Each road profile becomes a road_profile document keyed by its map key, holding DtcJson
        // bytes.
        snapshot.roadProfiles().forEach((id, profile) ->
            documents.add(new CatalogDocument("road_profile", id, DtcJson.toJsonBytes(profile)))
        );
        // Exactly one settlement configuration document, always under the fixed id "runtime".
        documents.add(new CatalogDocument(
            "settlement_config",
            "runtime",
            DtcJson.toJsonBytes(snapshot.worldgenConfiguration())
        ));
        return compile(assets, documents, blobs, compatibility);
    }

    public static CompiledWorldgenCatalog compile(
        Collection<CatalogAsset> assets,
        Collection<CatalogDocument> documents
    ) {
        // Defaults to no blobs and analysis-only compatibility.
        return compile(assets, documents, List.of(), CatalogCompatibility.analysisOnly());
    }

    public static CompiledWorldgenCatalog compile(
        Collection<CatalogAsset> assets,
        Collection<CatalogDocument> documents,
        Collection<CatalogBlob> blobs
    ) {
        // Defaults to analysis-only compatibility.
        return compile(assets, documents, blobs, CatalogCompatibility.analysisOnly());
    }

    public static CompiledWorldgenCatalog compile(
        Collection<CatalogAsset> assets,
        Collection<CatalogDocument> documents,
        Collection<CatalogBlob> blobs,
        CatalogCompatibility compatibility
    ) {
        Objects.requireNonNull(assets, "catalog assets");
        Objects.requireNonNull(documents, "catalog documents");
        Objects.requireNonNull(blobs, "catalog blobs");
        Objects.requireNonNull(compatibility, "catalog compatibility");
        // A null element fails with NullPointerException. Sorting makes the output independent of
        // iteration order, so passing roads before buildings yields the same bytes.
        List<CatalogAsset> sortedAssets = assets.stream()
            .map(asset -> Objects.requireNonNull(asset, "catalog asset"))
            .sorted(ASSET_ORDER)
            .toList();
        List<CatalogDocument> sortedDocuments = documents.stream()
            .map(document -> Objects.requireNonNull(document, "catalog document"))
            .sorted(DOCUMENT_ORDER)
            .toList();
        List<CatalogBlob> sortedBlobs = blobs.stream()
            .map(blob -> Objects.requireNonNull(blob, "catalog blob"))
            .sorted(BLOB_ORDER)
            .toList();
        // Runs on the sorted lists; requireUniqueBlobs depends on duplicates being adjacent.
        requireUniqueAssets(sortedAssets);
        requireUniqueDocuments(sortedDocuments);
        requireUniqueBlobs(sortedBlobs);
        byte[] encoded = encode(sortedAssets, sortedDocuments, sortedBlobs, compatibility);
        return new CompiledWorldgenCatalog(
            sortedAssets,
            sortedDocuments,
            sortedBlobs,
            compatibility,
            encoded
        );
    }

    /** Reads an exact canonical byte sequence; reordered or padded encodings are rejected. */
    public static CompiledWorldgenCatalog readVerified(byte[] data, String expectedHash) {
        Objects.requireNonNull(data, "compiled catalog bytes");
        requireHash(expectedHash, "compiled catalog hash");
        // The digest is checked before parsing, so bytes that do not match are rejected without
        // any decoding.
        if (!sha256(data).equals(expectedHash)) {
            throw new IllegalArgumentException("compiled catalog hash mismatch");
        }
        Parsed parsed = parse(data);
        byte[] canonical = encode(
            parsed.assets(),
            parsed.documents(),
            parsed.blobs(),
            parsed.compatibility()
        );
        // Parse re-sorts every list, and CatalogAsset canonicalizes ids and sorts parts. Input
        // stored out of order, or with a non-canonical id, therefore re-encodes to different bytes
        // and is rejected here.
        if (!Arrays.equals(data, canonical)) {
            throw new IllegalArgumentException("compiled catalog bytes are not canonical");
        }
        // At this point canonical equals data, so catalogHash equals expectedHash.
        return new CompiledWorldgenCatalog(
            parsed.assets(),
            parsed.documents(),
            parsed.blobs(),
            parsed.compatibility(),
            canonical
        );
    }

    public List<CatalogAsset> assets() { return assets; }
    public List<CatalogDocument> documents() { return documents; }
    public List<CatalogBlob> blobs() { return blobs; }
    public CatalogCompatibility compatibility() { return compatibility; }
    /**
     * Returns a copy so callers cannot change the bytes behind catalogHash.
     */
    public byte[] encoded() { return encoded.clone(); }
    public String catalogHash() { return catalogHash; }
    public String sourceCatalogHash() { return sourceCatalogHash; }

    public boolean payloadComplete() {
        // Blob digests form a set, and every structure part of every asset must find its sha256 in
        // it. With no parts, the result is true, and unreferenced blobs are allowed. Example:
        // parts with hashes A and B against blobs {A} gives false.
        Set<String> hashes = blobs.stream()
            .map(CatalogBlob::sha256)
            .collect(Collectors.toUnmodifiableSet());
        return assets.stream()
            .flatMap(asset -> asset.parts().stream())
            .allMatch(part -> hashes.contains(part.sha256()));
    }

    public boolean worldgenReady() {
        // Analysis-only catalogs always fail here, whatever payload they carry.
        return payloadComplete() && compatibility.worldgenBound();
    }

    /** Throwing variant of {@link #worldgenReady()}. */
    public void requireWorldgenReady() {
        if (!worldgenReady()) {
            throw new IllegalStateException("compiled catalog is not bound and payload-complete");
        }
    }

    public int buildingCount() {
        // Counts are derived from the asset list on each call; nothing is cached.
        return Math.toIntExact(assets.stream().filter(asset -> asset.type() == AssetType.BUILDING).count());
    }

    public int roadCount() {
        return Math.toIntExact(assets.stream().filter(asset -> asset.type() == AssetType.ROAD).count());
    }

    /**
     * The CatalogAsset constructor decodes these definition bytes again and compares them with the
     * other fields, so a definition whose encoding does not round-trip fails at this point.
     */
    private static CatalogAsset asset(AssetDefinition definition) {
        return new CatalogAsset(
            definition.assetType(),
            definition.assetId(),
            definition.schemaVersion(),
            definition.contentHash(),
            DtcJson.encodeAssetDefinitionBytes(definition),
            definition.structureParts().stream().map(CompiledWorldgenCatalog::part).toList()
        );
    }

    /**
     * CatalogAsset uses the same mapping to compare its parts against the decoded definition.
     */
    private static PartRef part(StructurePart part) {
        return new PartRef(part.index(), part.bundlePath(), part.sha256());
    }

    /**
     * Header layout: magic, format int, compiler revision, the two version strings, the data
     * version int, the two fingerprints, then the source section. parse must read these in the
     * same order.
     */
    private static byte[] encode(
        List<CatalogAsset> assets,
        List<CatalogDocument> documents,
        List<CatalogBlob> blobs,
        CatalogCompatibility compatibility
    ) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Closing the data stream flushes it before toByteArray is called below.
            try (DataOutputStream out = new DataOutputStream(buffer)) {
                out.write(MAGIC);
                out.writeInt(FORMAT_VERSION);
                writeBytes(out, COMPILER_REVISION.getBytes(StandardCharsets.UTF_8));
                writeString(out, compatibility.minecraftVersion());
                writeString(out, compatibility.neoForgeVersion());
                out.writeInt(compatibility.dataVersion());
                writeString(out, compatibility.registryFingerprint());
                writeString(out, compatibility.providerFingerprint());
                out.write(encodeSources(assets, documents, blobs));
            }
            return buffer.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("in-memory catalog encoding failed", exception);
        }
    }

    /**
     * Three count-prefixed sections in a fixed order: assets with their nested parts, then
     * documents, then blobs.
     */
    private static byte[] encodeSources(
        List<CatalogAsset> assets,
        List<CatalogDocument> documents,
        List<CatalogBlob> blobs
    ) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(buffer)) {
                // DataOutputStream writes every int as four big-endian bytes, and writeBytes
                // prefixes each field with such a length.
                out.writeInt(assets.size());
                for (CatalogAsset asset : assets) {
                    writeString(out, asset.type().name());
                    writeString(out, asset.id());
                    out.writeInt(asset.schemaVersion());
                    writeString(out, asset.contentHash());
                    writeBytes(out, asset.canonicalDefinition());
                    out.writeInt(asset.parts().size());
                    for (PartRef part : asset.parts()) {
                        out.writeInt(part.index());
                        writeString(out, part.bundlePath());
                        writeString(out, part.sha256());
                    }
                }
                out.writeInt(documents.size());
                for (CatalogDocument document : documents) {
                    writeString(out, document.kind());
                    writeString(out, document.id());
                    writeBytes(out, document.canonicalBytes());
                }
                out.writeInt(blobs.size());
                for (CatalogBlob blob : blobs) {
                    writeString(out, blob.sha256());
                    writeBytes(out, blob.bytes());
                }
            }
            return buffer.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("in-memory catalog encoding failed", exception);
        }
    }

    /**
     * Each read mirrors a write in encode and encodeSources field by field; a change to either
     * side must be made on both.
     */
    private static Parsed parse(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // readNBytes returns fewer bytes on short input, so data shorter than the magic fails
            // as invalid magic.
            if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)) {
                throw new IllegalArgumentException("invalid compiled catalog magic");
            }
            if (in.readInt() != FORMAT_VERSION) {
                throw new IllegalArgumentException("unsupported compiled catalog format");
            }
            String compiler = new String(readBytes(in), StandardCharsets.UTF_8);
            if (!COMPILER_REVISION.equals(compiler)) {
                throw new IllegalArgumentException("unsupported compiled catalog compiler revision");
            }
            // Java evaluates arguments left to right, which matches the order in which the fields
            // were written.
            CatalogCompatibility compatibility = new CatalogCompatibility(
                readString(in),
                readString(in),
                in.readInt(),
                readString(in),
                readString(in)
            );
            int assetCount = readCount(in, "asset count");
            List<CatalogAsset> assets = new ArrayList<>(assetCount);
            for (int i = 0; i < assetCount; i++) {
                AssetType type;
                try {
                    // An unknown enum name from valueOf is rethrown with a catalog-specific
                    // message.
                    type = AssetType.valueOf(readString(in));
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException("invalid compiled asset type", exception);
                }
                String id = readString(in);
                int schemaVersion = in.readInt();
                String contentHash = readString(in);
                byte[] definition = readBytes(in);
                int partCount = readCount(in, "part count");
                List<PartRef> parts = new ArrayList<>(partCount);
                for (int j = 0; j < partCount; j++) {
                    // Arguments are read as index, path, hash, in the order the part fields were
                    // written.
                    parts.add(new PartRef(in.readInt(), readString(in), readString(in)));
                }
                // The constructor decodes and checks the definition, so a malformed asset fails
                // during parsing.
                assets.add(new CatalogAsset(type, id, schemaVersion, contentHash, definition, parts));
            }
            int documentCount = readCount(in, "document count");
            List<CatalogDocument> documents = new ArrayList<>(documentCount);
            for (int i = 0; i < documentCount; i++) {
                documents.add(new CatalogDocument(readString(in), readString(in), readBytes(in)));
            }
            int blobCount = readCount(in, "blob count");
            List<CatalogBlob> blobs = new ArrayList<>(blobCount);
            for (int i = 0; i < blobCount; i++) {
                // CatalogBlob recomputes the digest, so a stored hash that does not fit its bytes
                // is rejected here.
                blobs.add(new CatalogBlob(readString(in), readBytes(in)));
            }
            // After the last blob, the stream must be exhausted; any extra byte is an error.
            if (in.read() != -1) {
                throw new IllegalArgumentException("compiled catalog has trailing bytes");
            }
            // Sorting here lets the duplicate checks and the re-encoding in readVerified work on
            // canonical order. Any unsorted input is then caught by the byte comparison there.
            assets = assets.stream().sorted(ASSET_ORDER).toList();
            documents = documents.stream().sorted(DOCUMENT_ORDER).toList();
            blobs = blobs.stream().sorted(BLOB_ORDER).toList();
            requireUniqueAssets(assets);
            requireUniqueDocuments(documents);
            requireUniqueBlobs(blobs);
            return new Parsed(assets, documents, blobs, compatibility);
        } catch (EOFException exception) {
            throw new IllegalArgumentException("truncated compiled catalog", exception);
        } catch (IOException exception) {
            throw new IllegalArgumentException("cannot read compiled catalog", exception);
        }
    }

    /**
     * Every asset, part, document or blob takes at least four bytes, so a count above the
     * remaining byte count can never be valid. Rejecting it early stops a forged count from sizing
     * a huge list.
     */
    private static int readCount(DataInputStream in, String label) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > in.available()) {
            throw new IllegalArgumentException("invalid compiled catalog " + label);
        }
        return count;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // For a ByteArrayInputStream, available() is the exact number of unread bytes, so a
        // declared length past the end fails here.
        if (length < 0 || length > in.available()) {
            throw new IllegalArgumentException("invalid compiled catalog byte length");
        }
        byte[] result = in.readNBytes(length);
        if (result.length != length) {
            throw new EOFException("truncated compiled catalog field");
        }
        return result;
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * The prefix counts UTF-8 bytes, not characters; for example, "ä" is written with length 2.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        writeBytes(out, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The id set alone rejects the same id under two types, such as BUILDING x and ROAD x. The
     * comparison also rejects input that is not strictly ordered.
     */
    private static void requireUniqueAssets(List<CatalogAsset> assets) {
        Set<String> ids = new HashSet<>();
        CatalogAsset previous = null;
        for (CatalogAsset asset : assets) {
            if (!ids.add(asset.id())) {
                throw new IllegalArgumentException("duplicate compiled asset " + asset.id());
            }
            if (previous != null && ASSET_ORDER.compare(previous, asset) >= 0) {
                throw new IllegalArgumentException("compiled assets are not strictly ordered");
            }
            previous = asset;
        }
    }

    private static void requireUniqueDocuments(List<CatalogDocument> documents) {
        Set<String> keys = new HashSet<>();
        CatalogDocument previous = null;
        for (CatalogDocument document : documents) {
            // The NUL separator keeps the (kind, id) pair unambiguous in the key string.
            String key = document.kind() + '\0' + document.id();
            if (!keys.add(key)) {
                throw new IllegalArgumentException("duplicate compiled catalog document " + key);
            }
            if (previous != null && DOCUMENT_ORDER.compare(previous, document) >= 0) {
                throw new IllegalArgumentException("compiled catalog documents are not strictly ordered");
            }
            previous = document;
        }
    }

    /**
     * Only neighbouring digests are compared, so the list must already be sorted by BLOB_ORDER.
     */
    private static void requireUniqueBlobs(List<CatalogBlob> blobs) {
        String previous = null;
        for (CatalogBlob blob : blobs) {
            if (blob.sha256().equals(previous)) {
                throw new IllegalArgumentException("duplicate compiled catalog blob " + previous);
            }
            previous = blob.sha256();
        }
    }

    /**
     * Returns 64 lowercase hex characters, the exact format requireHash accepts.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static void requireHash(String value, String label) {
        // Exactly 64 lowercase hex digits; uppercase or shorter values fail.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid " + label);
        }
    }

    /**
     * @param id canonical asset id; catalog order is {@code (type.name(), id)}.
     * @param canonicalDefinition canonical {@link DtcJson} bytes for the exact
     * asset definition represented by {@code contentHash}.
     */
    public record CatalogAsset(
        AssetType type,
        String id,
        int schemaVersion,
        String contentHash,
        byte[] canonicalDefinition,
        List<PartRef> parts
    ) {
        /**
         * The constructor performs all validation, so every CatalogAsset, whether compiled or
         * parsed, agrees with its own canonical definition.
         */
        public CatalogAsset(
            AssetType type,
            String id,
            int schemaVersion,
            String contentHash,
            byte[] canonicalDefinition,
            List<PartRef> parts
        ) {
            AssetType requiredType = Objects.requireNonNull(type, "asset type");
            // The stored id is the canonical form from AssetIds, which can differ from the text
            // passed in.
            String canonicalId = AssetIds.parse(id).canonical();
            if (schemaVersion < 1) throw new IllegalArgumentException("invalid asset schema version");
            requireHash(contentHash, "asset content hash");
            byte[] definitionBytes = Objects.requireNonNull(
                canonicalDefinition,
                "canonical definition"
            ).clone();
            // Parts are sorted by index so input order does not matter; a null parts list fails in
            // stream().
            List<PartRef> sortedParts = parts.stream()
                .map(part -> Objects.requireNonNull(part, "part"))
                .sorted(Comparator.comparingInt(PartRef::index))
                .toList();
            Set<Integer> indices = new HashSet<>();
            Set<String> bundlePaths = new HashSet<>();
            for (PartRef part : sortedParts) {
                // Rejects a repeated index and also a repeated bundle path under different
                // indices.
                if (!indices.add(part.index()) || !bundlePaths.add(part.bundlePath())) {
                    throw new IllegalArgumentException("duplicate compiled structure part");
                }
            }
            // After sorting, the indices must be exactly 0..n-1; for example, indices 0, 1, 3 fail
            // at i = 2.
            for (int i = 0; i < sortedParts.size(); i++) {
                if (sortedParts.get(i).index() != i) {
                    throw new IllegalArgumentException(
                        "compiled structure part indices must be dense from zero"
                    );
                }
            }
            AssetDefinition definition;
            try {
                // Any runtime failure while decoding is reported as an invalid definition.
                definition = DtcJson.decodeAssetDefinition(definitionBytes);
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException(
                    "invalid canonical asset definition",
                    exception
                );
            }
            // Every field must match the decoded definition, and re-encoding must reproduce the
            // exact bytes. Bytes that decode but re-encode differently are therefore rejected.
            if (
                definition.assetType() != requiredType
                || !definition.assetId().equals(canonicalId)
                || definition.schemaVersion() != schemaVersion
                || !definition.contentHash().equals(contentHash)
                || !DtcJson.encodeAssetDefinition(definition)
                    .equals(new String(definitionBytes, StandardCharsets.UTF_8))
            ) {
                throw new IllegalArgumentException(
                    "compiled asset fields differ from its canonical definition"
                );
            }
            List<PartRef> definitionParts = definition.structureParts().stream()
                .map(CompiledWorldgenCatalog::part)
                .toList();
            // Record equality compares index, path and hash, in index order on both sides.
            if (!definitionParts.equals(sortedParts)) {
                throw new IllegalArgumentException(
                    "compiled asset parts differ from its canonical definition"
                );
            }
            this.type = requiredType;
            this.id = canonicalId;
            this.schemaVersion = schemaVersion;
            this.contentHash = contentHash;
            this.canonicalDefinition = definitionBytes;
            this.parts = sortedParts;
        }

        /** Defensive access; the internal array cannot be mutated through accessors. */
        public byte[] canonicalDefinition() {
            return canonicalDefinition.clone();
        }
    }

    /** Indexed structure part: its path inside the accepted bundle and its SHA-256. */
    public record PartRef(int index, String bundlePath, String sha256) {
        /**
         * Validates each part on its own; uniqueness and density are checked by CatalogAsset.
         */
        public PartRef {
            if (index < 0) throw new IllegalArgumentException("negative structure part index");
            if (bundlePath == null || bundlePath.isBlank()) {
                throw new IllegalArgumentException("empty structure part path");
            }
            requireHash(sha256, "structure part hash");
        }
    }

    /**
     * @param kind non-empty stable family such as {@code road_profile} or
     * {@code settlement_config}; order is {@code (kind, id)}.
     */
    public record CatalogDocument(String kind, String id, byte[] canonicalBytes) {
        public CatalogDocument(String kind, String id, byte[] canonicalBytes) {
            // The kind must start with a lowercase letter and continue with lowercase letters,
            // digits, '_', '.' or '-'; road_profile passes, Road fails.
            if (kind == null || !kind.matches("[a-z][a-z0-9_.-]*")) {
                throw new IllegalArgumentException("invalid catalog document kind");
            }
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("empty catalog document id");
            }
            this.kind = kind;
            this.id = id;
            // The array is copied on the way in and, through the accessor, on the way out.
            this.canonicalBytes = Objects.requireNonNull(
                canonicalBytes,
                "canonical document bytes"
            ).clone();
        }

        public byte[] canonicalBytes() {
            return canonicalBytes.clone();
        }
    }

    public record CatalogBlob(String sha256, byte[] bytes) {
        public CatalogBlob(String sha256, byte[] bytes) {
            requireHash(sha256, "catalog blob hash");
            byte[] copy = Objects.requireNonNull(bytes, "catalog blob bytes").clone();
            // The digest is recomputed from the copied bytes, so a constructed blob always holds
            // content matching its hash.
            if (!CompiledWorldgenCatalog.sha256(copy).equals(sha256)) {
                throw new IllegalArgumentException("catalog blob hash mismatch");
            }
            this.sha256 = sha256;
            this.bytes = copy;
        }

        public byte[] bytes() {
            return bytes.clone();
        }
    }

    /**
     * Runtime identity required before the catalog may be bound to worldgen.
     * {@code UNBOUND} sentinels mark an analysis-only catalog, which
     * {@link CompiledWorldgenCatalog#worldgenReady()} rejects.
     */
    public record CatalogCompatibility(
        String minecraftVersion,
        String neoForgeVersion,
        int dataVersion,
        String registryFingerprint,
        String providerFingerprint
    ) {
        /**
         * Sentinel value accepted in place of real versions and fingerprints.
         */
        private static final String UNBOUND = "unbound";

        public CatalogCompatibility(
            String minecraftVersion,
            String neoForgeVersion,
            int dataVersion,
            String registryFingerprint,
            String providerFingerprint
        ) {
            // Versions are only required to be non-blank, so the sentinel passes here.
            minecraftVersion = requireToken(minecraftVersion, "Minecraft version");
            neoForgeVersion = requireToken(neoForgeVersion, "NeoForge version");
            if (dataVersion < 0) throw new IllegalArgumentException("negative data version");
            // Fingerprints must be either the sentinel or a 64-digit lowercase hex hash.
            registryFingerprint = requireFingerprintOrUnbound(
                registryFingerprint,
                "registry fingerprint"
            );
            providerFingerprint = requireFingerprintOrUnbound(
                providerFingerprint,
                "provider fingerprint"
            );
            this.minecraftVersion = minecraftVersion;
            this.neoForgeVersion = neoForgeVersion;
            this.dataVersion = dataVersion;
            this.registryFingerprint = registryFingerprint;
            this.providerFingerprint = providerFingerprint;
        }

        /** A valid analysis artifact that is deliberately never a worldgen source. */
        public static CatalogCompatibility analysisOnly() {
            // Uses data version 0 together with the sentinel in every string field.
            return new CatalogCompatibility(
                UNBOUND,
                UNBOUND,
                0,
                UNBOUND,
                UNBOUND
            );
        }

        public boolean worldgenBound() {
            // Only the four string fields are checked; dataVersion is not consulted, and any
            // single sentinel makes the result false.
            return !UNBOUND.equals(minecraftVersion)
                && !UNBOUND.equals(neoForgeVersion)
                && !UNBOUND.equals(registryFingerprint)
                && !UNBOUND.equals(providerFingerprint);
        }

        private static String requireToken(String value, String label) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("empty " + label);
            }
            return value;
        }

        private static String requireFingerprintOrUnbound(String value, String label) {
            if (UNBOUND.equals(value)) {
                return value;
            }
            requireHash(value, label);
            return value;
        }
    }

    private record Parsed(
        List<CatalogAsset> assets,
        List<CatalogDocument> documents,
        List<CatalogBlob> blobs,
        CatalogCompatibility compatibility
    ) {}
}
