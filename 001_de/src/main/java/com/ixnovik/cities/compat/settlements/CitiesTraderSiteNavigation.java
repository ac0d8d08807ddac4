/*
 * Keeps, per running server, the saved trader sites of each capital and answers which one is
 * nearest to a player. `bind` derives targets straight from the saved trader positions. `bindV4`
 * instead recomputes each position from the pinned catalog's anchor metadata and the V4 placement
 * frame, after checking that the frame agrees with the persisted building. `Bindings` holds the
 * per-server lists under its own lock and refuses a rebind whose list differs, so a bound world's
 * sites cannot move. `clear` drops the trader integration and the stored targets for that server.
 * `nearest` only answers in the overworld, measuring horizontal distance.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class CitiesTraderSiteNavigation {
    public static final String OVERWORLD = "minecraft:overworld";
    /**
     * Keyed by server identity through an `IdentityHashMap`, so each server instance has its own
     * list regardless of `equals`.
     */
    private static final Bindings<MinecraftServer> SESSIONS = new Bindings<>();

    private CitiesTraderSiteNavigation() {
    }

    public static void bind(MinecraftServer server, CapitalSettlementLayout layout) {
        SESSIONS.bind(server, targets(layout));
    }

    /**
     * Stores the targets first, then binds the settlements trader integration with the same layout
     * and snapshot. `bindV4` skips the integration step.
     */
    public static void bind(MinecraftServer server, CapitalSettlementLayout layout, CatalogSnapshot snapshot) {
        bind(server, layout);
        SettlementsTraderIntegration.bind(server, layout, snapshot);
    }

    public static void bindV4(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot snapshot,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices) {
        SESSIONS.bind(server, targetsV4(layout, snapshot, buildingSlices));
    }

    /**
     * The integration is cleared before the navigation list; after `clear`, `nearest` returns
     * empty for that server.
     */
    public static void clear(MinecraftServer server) {
        SettlementsTraderIntegration.clear(server);
        SESSIONS.clear(server);
    }

    /**
     * Passes the player's level's server, dimension id string, and X and Z. Y plays no part in
     * choosing a site.
     */
    public static Optional<Target> nearest(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        return SESSIONS.nearest(
                player.m_9236_().m_7654_(),
                player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20185_(),
                player.m_20189_());
    }

    /**
     * One target per capital, in the layout's own order, each stamped with the layout's catalog
     * root.
     */
    public static List<Target> targets(CapitalSettlementLayout layout) {
        Objects.requireNonNull(layout, "bound capital layout");
        return layout.capitals().stream()
                .map(capital -> {
                    PrimaryTraderSite site = capital.primaryTrader();
                    return new Target(
                            site.id(),
                            site.capitalId(),
                            layout.catalogRootSha256(),
                            site.traderPosition());
                })
                .toList();
    }

    /**
     * The layout must have been produced from this exact snapshot, and at least one building slice
     * must be given.
     */
    static List<Target> targetsV4(
            CapitalSettlementLayout layout,
            CatalogSnapshot snapshot,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices) {
        Objects.requireNonNull(layout, "bound capital layout");
        Objects.requireNonNull(snapshot, "pinned catalog snapshot");
        Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices =
                Map.copyOf(Objects.requireNonNull(buildingSlices, "V4 building slices"));
        if (slices.isEmpty()) {
            throw new IllegalArgumentException("V4 navigation requires building slices");
        }
        if (!layout.catalogRootSha256().equals(snapshot.signature())) {
            throw new IllegalArgumentException(
                    "V4 navigation requires the world's exact catalog pin");
        }
        // Sorting by biome role ordinal fixes the list order independently of layout order. That
        // matters because `Bindings.bind` compares lists with `equals`, and a mere reordering
        // would be rejected as moved sites.
        return layout.capitals().stream()
                .sorted(Comparator.comparingInt(capital -> capital.biomeRole().ordinal()))
                .map(capital -> targetV4(layout, snapshot, slices, capital))
                .toList();
    }

    private static Target targetV4(
            CapitalSettlementLayout layout,
            CatalogSnapshot snapshot,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices,
            CapitalCity capital) {
        PrimaryTraderSite site = capital.primaryTrader();
        DtcV4CatalogTemplatePlan.BuildingSlice slice =
                buildingSlices.get(site.placementId());
        // A trader whose placement has no V4 slice keeps its saved position unchanged.
        if (slice == null) {
            return new Target(
                    site.id(), site.capitalId(), layout.catalogRootSha256(), site.traderPosition());
        }
        CityBuildingPlacement placement = capital.buildings().stream()
                .filter(candidate -> candidate.placementId().equals(site.placementId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Saved trader placement is absent from its capital"));
        // The building id must occur exactly once in the snapshot; the `reduce` throws as soon as
        // a second match appears.
        BuildingDefinition definition = snapshot.buildings().stream()
                .filter(candidate -> candidate.id().toString().equals(site.buildingId()))
                .reduce((left, right) -> {
                    throw new IllegalArgumentException(
                            "Duplicate trader building definition");
                })
                .orElseThrow(() -> new IllegalArgumentException(
                        "Saved trader building is absent from the pinned catalog"));
        JsonObject metadata = JsonParser.parseString(definition.sourceJson()).getAsJsonObject();
        // The anchor is found by `anchor_id` inside `trader_anchors`, also requiring exactly one
        // match. It must then name the same building as the saved site.
        JsonObject anchor = metadata.getAsJsonArray("trader_anchors").asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(candidate -> candidate.get("anchor_id").getAsString()
                        .equals(site.traderAnchorId()))
                .reduce((left, right) -> {
                    throw new IllegalArgumentException("Duplicate trader anchor");
                })
                .orElseThrow(() -> new IllegalArgumentException(
                        "Saved trader anchor is absent from the pinned catalog"));
        if (!anchor.get("building_id").getAsString().equals(site.buildingId())) {
            throw new IllegalArgumentException("Trader anchor references another building");
        }
        DtcV4CatalogTemplatePlan.PlacementFrame frame = slice.frame();
        // `multiplyExact` throws on `int` overflow instead of wrapping. Example: a top-left at
        // absolute chunk 5 gives `minimumX` 80.
        int minimumX = Math.multiplyExact(
                capital.absoluteChunkX(placement.topLeft()), 16);
        int minimumZ = Math.multiplyExact(
                capital.absoluteChunkZ(placement.topLeft()), 16);
        JsonObject frontage = metadata.getAsJsonObject("road_frontage");
        boolean allowedRotation = metadata.getAsJsonArray("allowed_rotations").asList().stream()
                .anyMatch(value -> value.getAsString().equals(frame.rotation().name()));
        // Rejects a frame that disagrees with the persisted building. The catalog root and
        // building id must match. The road surface must sit at the city's ground Y, both directly
        // and as the frame maps the catalog's local `road_surface_y`. The envelope must be chunks
        // times 16, so 3 chunks gives 48. The origin must lie less than 16 blocks from the chunk
        // minimum: with `minimumX` 80, the origin may be 65 to 95. Finally, the rotation must be
        // one the metadata allows.
        if (!slice.catalogRoot().equals(snapshot.signature())
                || !slice.buildingId().equals(definition.id())
                || slice.worldRoadSurfaceY() != capital.cityGroundY()
                || frame.worldYForLocal(frontage.get("road_surface_y").getAsInt())
                        != slice.worldRoadSurfaceY()
                || frame.sourceEnvelopeWidth()
                        != Math.multiplyExact(placement.widthChunks(), 16)
                || frame.sourceEnvelopeDepth()
                        != Math.multiplyExact(placement.depthChunks(), 16)
                || Math.abs((long) frame.originX() - minimumX) >= 16L
                || Math.abs((long) frame.originZ() - minimumZ) >= 16L
                || !allowedRotation) {
            throw new IllegalArgumentException("V4 navigation frame differs from its persisted trader building");
        }
        JsonObject position = anchor.getAsJsonObject("position");
        // The anchor's local x, y, z are mapped through the validated frame to give the world
        // position of the trader.
        DtcV4CatalogTemplatePlan.WorldPoint world = frame.transformWorldPoint(
                new CityBuildingMetadataAdapter.LocalPosition(
                        position.get("x").getAsInt(),
                        position.get("y").getAsInt(),
                        position.get("z").getAsInt()));
        return new Target(
                site.id(),
                site.capitalId(),
                layout.catalogRootSha256(),
                new CityBlockPoint(world.x(), world.y(), world.z()));
    }

    public record Target(
            String siteId,
            String capitalId,
            String catalogRootSha256,
            CityBlockPoint position
    ) {
        /**
         * Validates the ids by prefix and requires the catalog root to be 64 lowercase hex
         * characters, so every `Target` carries a well-formed pin.
         */
        public Target {
            if (siteId == null || !siteId.startsWith("b7_cities:trader/")) {
                throw new IllegalArgumentException("Expected a Cities trader-site identity");
            }
            if (capitalId == null || !capitalId.startsWith("b7_cities:")) {
                throw new IllegalArgumentException("Expected a Cities capital identity");
            }
            if (catalogRootSha256 == null || !catalogRootSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Expected the pinned catalog root");
            }
            position = Objects.requireNonNull(position, "saved trader position");
        }

        /**
         * A name-based UUID derived from the site id, so the same site yields the same identity on
         * every run and every server.
         */
        public UUID navigationIdentity() {
            return UUID.nameUUIDFromBytes(
                    ("b7_cities:navigation-site/" + siteId).getBytes(StandardCharsets.UTF_8));
        }

        public String displayName() {
            return "Händlerstandort";
        }
    }

    static final class Bindings<S> {
        private final Map<S, List<Target>> values = new IdentityHashMap<>();

        /**
         * `List.copyOf` also rejects a null list or null entries. Binding the same session again
         * with an equal list is accepted and changes nothing; any different list throws.
         */
        synchronized void bind(S session, List<Target> targets) {
            Objects.requireNonNull(session, "server session");
            List<Target> copy = List.copyOf(targets);
            // The list must be non-empty, and its site ids must be distinct.
            if (copy.isEmpty() || copy.stream().map(Target::siteId).distinct().count() != copy.size()) {
                throw new IllegalArgumentException("Navigation requires unique saved trader sites");
            }
            List<Target> previous = values.get(session);
            if (previous != null && !previous.equals(copy)) {
                throw new IllegalStateException("A bound world's navigation sites must not move");
            }
            values.put(session, copy);
        }

        synchronized void clear(S session) {
            values.remove(session);
        }

        /**
         * Returns empty outside the overworld, for NaN or infinite coordinates, or when the
         * session has nothing bound.
         */
        synchronized Optional<Target> nearest(S session, String dimension, double x, double z) {
            if (!OVERWORLD.equals(dimension) || !Double.isFinite(x) || !Double.isFinite(z)) {
                return Optional.empty();
            }
            return values.getOrDefault(session, List.of()).stream()
                    .min(Comparator.comparingDouble((Target target) -> distanceSquared(target, x, z))
                            .thenComparing(Target::siteId));
        }

        /**
         * Measures from the block centre on the horizontal plane. Example: a target at x 10, z 20
         * and a player at 10.5, 20.5 gives distance 0.
         */
        private static double distanceSquared(Target target, double x, double z) {
            double dx = target.position().x() + 0.5 - x;
            double dz = target.position().z() + 0.5 - z;
            return dx * dx + dz * dz;
        }
    }
}
