/*
 * Stores gateway contracts and publication indexes as JSON files, and converts them to and from
 * their JSON form. read gives a file's JSON object and refuses links, non-regular files and
 * anything over MAX_FILE_BYTES. writeOnce calls read first, so rewriting identical content does
 * nothing and writing different content fails; otherwise it writes through a synced temporary file
 * that is renamed into place. The contract and index converters write a root_sha256 beside the
 * content. On reading they rebuild the record and recompute that root, so a file whose fields
 * changed after writing is refused.
 */
package com.ixnovik.cities.city.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Bounded, no-follow JSON files written once by an atomic rename, shared by the gateway stores,
 * and the JSON form of gateway contracts and indexes.
 */
final class GatewayJsonFiles {
    /** Upper bound of one stored file. */
    static final int MAX_FILE_BYTES = 4 * 1024 * 1024;

    private GatewayJsonFiles() {
    }

    /** The JSON in the file, or empty when there is no file; an unsafe or oversized file fails. */
    static Optional<JsonObject> read(Path file) throws IOException {
        BasicFileAttributes attributes;
        try {
            // Attributes are read without following links, so a symbolic link at the path is seen
            // as a link and refused below. It is never read through to its target.
            attributes = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            // Only a missing file maps to empty; any other failure to stat the path propagates as
            // an IOException.
            return Optional.empty();
        }
        if (!attributes.isRegularFile() || attributes.isSymbolicLink()) {
            throw new IOException("Gateway file is not a regular file: " + file);
        }
        byte[] bytes;
        try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Reading at most one byte past the bound tells an oversized file apart without
            // loading all of it. A file of exactly MAX_FILE_BYTES passes; a larger one yields
            // MAX_FILE_BYTES + 1 bytes and fails.
            bytes = input.readNBytes(MAX_FILE_BYTES + 1);
        }
        if (bytes.length > MAX_FILE_BYTES) {
            throw new IOException("Gateway file exceeds its size bound: " + file);
        }
        try {
            // Invalid JSON and valid JSON that is not an object (an array or a bare number) both
            // throw a runtime exception here. It is rewrapped so callers see one IOException type
            // for every bad file.
            return Optional.of(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (RuntimeException malformed) {
            throw new IOException("Gateway file is not a JSON object: " + file, malformed);
        }
    }

    /**
     * Writes the JSON once: an existing file must already hold the same JSON, otherwise the
     * write fails. The file appears complete or not at all.
     */
    static void writeOnce(Path file, JsonObject json) throws IOException {
        // Reading first makes the write idempotent: a repeated call with equal JSON returns
        // without touching the disk. A symlink, oversized or malformed file at the path fails
        // through read.
        Optional<JsonObject> existing = read(file);
        if (existing.isPresent()) {
            // Equality is Gson's structural JsonObject equality, not a comparison of the stored
            // text.
            if (!existing.orElseThrow().equals(json)) {
                throw new IOException("A different gateway file already exists: " + file);
            }
            return;
        }
        // The file must have a parent directory. The temporary file is made in that same directory
        // so the final move stays on one file system, which ATOMIC_MOVE needs.
        Path directory = file.getParent();
        Files.createDirectories(directory);
        // createTempFile already creates the file, which is why the stream below opens it with
        // WRITE and TRUNCATE_EXISTING and no CREATE option.
        Path temporary = Files.createTempFile(directory, ".pending-", ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS)) {
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                // Forcing content and metadata to storage before the rename keeps a crash from
                // leaving the final name on a file whose bytes were never written.
                channel.force(true);
            }
            // ATOMIC_MOVE makes the final name appear with the whole content or not at all. If the
            // platform cannot move atomically, the move throws and the temporary file is deleted
            // in the finally block.
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
            // Clearing the path marks success, so the finally block does not delete the file that
            // now lives under its final name.
            temporary = null;
        } finally {
            if (temporary != null) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * World identity as four named members; world(JsonObject) reads the same names back.
     */
    static JsonObject world(CityRoadGatewayContractV1.WorldIdentity world) {
        JsonObject json = new JsonObject();
        json.addProperty("world_seed", world.worldSeed());
        json.addProperty("dimension", world.dimensionId());
        json.addProperty("minimum_y", world.minimumY());
        json.addProperty("maximum_y_exclusive", world.maximumYExclusive());
        return json;
    }

    static CityRoadGatewayContractV1.WorldIdentity world(JsonObject json) {
        // A missing member makes get return null, so the read fails with a runtime exception, not
        // an IOException.
        return new CityRoadGatewayContractV1.WorldIdentity(json.get("world_seed").getAsLong(),
                json.get("dimension").getAsString(), json.get("minimum_y").getAsInt(),
                json.get("maximum_y_exclusive").getAsInt());
    }

    /**
     * Writes the schema, world and city plan, then every gateway with its two planes in list
     * order, and last the contract's canonical root. contract(JsonObject) checks that root against
     * the rebuilt record.
     */
    static JsonObject contract(CityRoadGatewayContractV1 contract) {
        JsonObject json = new JsonObject();
        json.addProperty("schema", CityRoadGatewayContractV1.SCHEMA);
        json.add("world", world(contract.world()));
        JsonObject plan = new JsonObject();
        plan.addProperty("city_id", contract.cityPlan().cityId());
        plan.addProperty("city_kind", contract.cityPlan().cityKind());
        plan.addProperty("source_plan_root_sha256", contract.cityPlan().sourcePlanRootSha256());
        plan.addProperty("ground_y", contract.cityPlan().groundY());
        json.add("city_plan", plan);
        JsonArray gateways = new JsonArray();
        for (CityRoadGatewayContractV1.RoadGateway gateway : contract.gateways()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("gateway_id", gateway.gatewayId());
            entry.addProperty("direction", gateway.direction());
            // The JSON name last_city_owned_plane holds takeover().lastCitiesOwnedPlane(); both
            // converters must keep these member names in step.
            entry.add("last_city_owned_plane", plane(gateway.takeover().lastCitiesOwnedPlane()));
            entry.add("first_road_owned_plane", plane(gateway.takeover().firstRoadOwnedPlane()));
            gateways.add(entry);
        }
        json.add("gateways", gateways);
        json.addProperty("root_sha256", contract.canonicalRootSha256());
        return json;
    }

    static CityRoadGatewayContractV1 contract(JsonObject json) {
        // The schema is checked before any other member is read, so a file of another kind fails
        // with this message rather than on a missing member.
        if (!CityRoadGatewayContractV1.SCHEMA.equals(json.get("schema").getAsString())) {
            throw new IllegalArgumentException("Not a gateway contract");
        }
        JsonObject plan = json.getAsJsonObject("city_plan");
        List<CityRoadGatewayContractV1.RoadGateway> gateways = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("gateways")) {
            JsonObject entry = element.getAsJsonObject();
            gateways.add(new CityRoadGatewayContractV1.RoadGateway(entry.get("gateway_id").getAsString(),
                    entry.get("direction").getAsString(),
                    new CityRoadGatewayContractV1.Takeover(
                            plane(entry.getAsJsonArray("last_city_owned_plane")),
                            plane(entry.getAsJsonArray("first_road_owned_plane")))));
        }
        CityRoadGatewayContractV1 contract = new CityRoadGatewayContractV1(world(json.getAsJsonObject("world")),
                new CityRoadGatewayContractV1.CityPlan(plan.get("city_id").getAsString(),
                        plan.get("city_kind").getAsString(), plan.get("source_plan_root_sha256").getAsString(),
                        plan.get("ground_y").getAsInt()),
                gateways);
        // The root is recomputed from the parsed values and compared with the stored one. Changing
        // any field in the file without updating root_sha256 makes the read fail.
        if (!contract.canonicalRootSha256().equals(json.get("root_sha256").getAsString())) {
            throw new IllegalArgumentException("Gateway contract root does not match its content");
        }
        return contract;
    }

    /**
     * Each cell becomes an object of offset, body x, y, z and block state, in the plane's cell
     * order; the parsing overload below reads these names back.
     */
    private static JsonArray plane(CityRoadGatewayContractV1.CrossSectionPlane plane) {
        JsonArray cells = new JsonArray();
        for (CityRoadGatewayContractV1.CrossSectionCell cell : plane.cells()) {
            JsonObject json = new JsonObject();
            json.addProperty("offset", cell.lateralOffset());
            json.addProperty("x", cell.surface().body().x());
            json.addProperty("y", cell.surface().body().y());
            json.addProperty("z", cell.surface().body().z());
            json.addProperty("state", cell.surface().blockState());
            cells.add(json);
        }
        return cells;
    }

    private static CityRoadGatewayContractV1.CrossSectionPlane plane(JsonArray cells) {
        List<CityRoadGatewayContractV1.CrossSectionCell> parsed = new ArrayList<>();
        for (JsonElement element : cells) {
            JsonObject json = element.getAsJsonObject();
            parsed.add(new CityRoadGatewayContractV1.CrossSectionCell(json.get("offset").getAsInt(),
                    new CityRoadGatewayContractV1.Surface(new CityRoadGatewayContractV1.BlockPoint(
                            json.get("x").getAsInt(), json.get("y").getAsInt(), json.get("z").getAsInt()),
                            json.get("state").getAsString())));
        }
        return new CityRoadGatewayContractV1.CrossSectionPlane(parsed);
    }

    /**
     * Same layout as a contract: schema, world, the pinned catalog and capital plan, each city
     * with its contract root in order, then the index's own root.
     */
    static JsonObject index(GatewayPublicationIndexV1 index) {
        JsonObject json = new JsonObject();
        json.addProperty("schema", GatewayPublicationIndexV1.SCHEMA);
        GatewayPublicationIndexV1.Generation generation = index.generation();
        json.add("world", world(generation.world()));
        JsonObject catalog = new JsonObject();
        catalog.addProperty("catalog_id", generation.catalog().catalogId());
        catalog.addProperty("revision", generation.catalog().revision());
        catalog.addProperty("root_sha256", generation.catalog().rootSha256());
        json.add("catalog", catalog);
        JsonObject capitalPlan = new JsonObject();
        capitalPlan.addProperty("schema", generation.capitalPlan().schema());
        capitalPlan.addProperty("revision", generation.capitalPlan().revision());
        capitalPlan.addProperty("root_sha256", generation.capitalPlan().rootSha256());
        json.add("capital_plan", capitalPlan);
        JsonArray cities = new JsonArray();
        for (GatewayPublicationIndexV1.CityEntry entry : index.cities()) {
            JsonObject city = new JsonObject();
            city.addProperty("city_id", entry.cityId());
            city.addProperty("contract_root_sha256", entry.contractRootSha256());
            cities.add(city);
        }
        json.add("cities", cities);
        json.addProperty("root_sha256", index.canonicalRootSha256());
        return json;
    }

    static GatewayPublicationIndexV1 index(JsonObject json) {
        if (!GatewayPublicationIndexV1.SCHEMA.equals(json.get("schema").getAsString())) {
            throw new IllegalArgumentException("Not a gateway publication index");
        }
        JsonObject catalog = json.getAsJsonObject("catalog");
        JsonObject capitalPlan = json.getAsJsonObject("capital_plan");
        // The generation's planned ids are taken from the cities array itself, so the
        // constructor's check that entries match planned cities always passes here. The root
        // comparison below is what rejects a file whose generation or entries were altered.
        List<String> ids = new ArrayList<>();
        List<GatewayPublicationIndexV1.CityEntry> entries = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("cities")) {
            JsonObject city = element.getAsJsonObject();
            ids.add(city.get("city_id").getAsString());
            entries.add(new GatewayPublicationIndexV1.CityEntry(city.get("city_id").getAsString(),
                    city.get("contract_root_sha256").getAsString()));
        }
        GatewayPublicationIndexV1 index = new GatewayPublicationIndexV1(new GatewayPublicationIndexV1.Generation(
                world(json.getAsJsonObject("world")),
                new GatewayPublicationIndexV1.Catalog(catalog.get("catalog_id").getAsString(),
                        catalog.get("revision").getAsInt(), catalog.get("root_sha256").getAsString()),
                new GatewayPublicationIndexV1.CapitalPlan(capitalPlan.get("schema").getAsString(),
                        capitalPlan.get("revision").getAsInt(), capitalPlan.get("root_sha256").getAsString()),
                ids), entries);
        if (!index.canonicalRootSha256().equals(json.get("root_sha256").getAsString())) {
            throw new IllegalArgumentException("Gateway index root does not match its content");
        }
        return index;
    }
}
