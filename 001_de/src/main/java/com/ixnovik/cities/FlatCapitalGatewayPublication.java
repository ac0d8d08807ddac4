/*
 * Builds the road gateway contracts of the flat capitals and binds them to the server's gateway
 * READY epoch. publish and reopenExisting both go through bind, which checks that the catalog pin
 * and the structure policy roots agree with the layout. bind then derives one contract per capital
 * through contract and returns an unconnected Result that names every capital that failed. Only
 * when every capital connects does it assemble a GatewayPublicationIndexV1 and pass it to
 * GatewayPublicationRuntimeReady, which either writes and binds it or binds a copy already on
 * disk. contract walks the sixteen columns across the exit street using edgeCell and step, and
 * capitalPlanRoot hashes the layout into the index's capital plan.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.runtime.MinecraftCapitalTerrainSampler;
import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.city.gateway.AtomicGatewayPublicationIndexV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/**
 * Binds the road gateways of the five flat (legacy-layout) capitals to an on-disk publication
 * index. Each capital has one gateway where its road exit leaves the city: the last row of the
 * exit street the city owns and the first row outside it the road owns, on the city ground. A
 * gateway is only published when the road side is clear of potential structure starts, dry, and
 * the natural terrain there lies within the capital's border blend. Flat gateways bind no road
 * materialization. Publishing writes a fresh index; reopening only binds one that already exists.
 */
public final class FlatCapitalGatewayPublication {
    /**
     * Written into every contract's city plan, so the contracts and the index hash carry this
     * kind.
     */
    static final String CITY_KIND = "FLAT_CAPITAL";
    /**
     * Both the first line of the text hashed by capitalPlanRoot and the schema recorded in the
     * index's capital plan, so changing it changes every index root.
     */
    static final String CAPITAL_PLAN_SCHEMA = "dtc-cities-flat-capital-settlement-layout-v1";
    static final String DIMENSION = "minecraft:overworld";

    private FlatCapitalGatewayPublication() {
    }

    /**
     * Writes the index even when the world already has one, and throws through requireUnbound if
     * this server already holds a READY epoch.
     */
    public static Result publish(MinecraftServer server, WorldCatalogPin pin, CapitalSettlementLayout layout,
            CitySurfaceRuntime.Binding surfaceBinding, PotentialStructureConflictProbe.Scan structureClearance,
            MinecraftCapitalTerrainSampler terrain, PotentialStructureConflictProbe structureProbe) {
        return bind(server, pin, layout, surfaceBinding, structureClearance, terrain, structureProbe, true);
    }

    /** Never writes an index. A world with no matching index on disk comes back unconnected. */
    public static Result reopenExisting(MinecraftServer server, WorldCatalogPin pin, CapitalSettlementLayout layout,
            CitySurfaceRuntime.Binding surfaceBinding, PotentialStructureConflictProbe.Scan structureClearance,
            MinecraftCapitalTerrainSampler terrain, PotentialStructureConflictProbe structureProbe) {
        return bind(server, pin, layout, surfaceBinding, structureClearance, terrain, structureProbe, false);
    }

    /**
     * Shared by both entry points; the publish flag only chooses between writing a new index and
     * requiring a matching one on disk.
     */
    private static Result bind(MinecraftServer server, WorldCatalogPin pin, CapitalSettlementLayout layout,
            CitySurfaceRuntime.Binding surfaceBinding, PotentialStructureConflictProbe.Scan structureClearance,
            MinecraftCapitalTerrainSampler terrain, PotentialStructureConflictProbe structureProbe, boolean publish) {
        Objects.requireNonNull(server, "live server");
        Objects.requireNonNull(pin, "pinned catalog");
        Objects.requireNonNull(layout, "flat capital layout");
        Objects.requireNonNull(surfaceBinding, "finalized Cities surface binding");
        Objects.requireNonNull(structureClearance, "capital structure clearance");
        Objects.requireNonNull(terrain, "terrain sampler");
        Objects.requireNonNull(structureProbe, "structure probe");
        // The index records this pin, so a pin from another catalog revision would publish
        // gateways under a catalog the layout was not planned with.
        if (!pin.rootSha256().equals(layout.catalogRootSha256())) {
            throw new IllegalArgumentException("Flat gateways require the layout's exact catalog pin");
        }
        // Checked before any scan, because contract may call structureProbe.scan for chunks
        // outside the given clearance.
        structureProbe.requireLive();
        // The probe and the clearance scan must both use the layout's policy, since contract mixes
        // their answers chunk by chunk.
        if (!structureProbe.structurePolicyRootSha256().equals(layout.structurePolicyRootSha256())
                || !structureClearance.structurePolicyRootSha256().equals(layout.structurePolicyRootSha256())) {
            throw new IllegalArgumentException("Flat gateways require the layout's structure policy");
        }
        long started = System.nanoTime();
        // The two height values come from the server's m_129783_() level and become part of every
        // contract's world identity.
        CityRoadGatewayContractV1.WorldIdentity world = new CityRoadGatewayContractV1.WorldIdentity(
                layout.worldSeed(), DIMENSION, server.m_129783_().m_141937_(), server.m_129783_().m_151558_());
        // Contracts and city ids follow biome-role ordinal order, and that order is stored in the
        // index generation's city list.
        List<CapitalCity> capitals = layout.capitals().stream()
                .sorted(Comparator.comparingInt(capital -> capital.biomeRole().ordinal()))
                .toList();
        Map<String, String> unconnected = new LinkedHashMap<>();
        List<CityRoadGatewayContractV1> contracts = new ArrayList<>();
        // Every capital is tried even after one fails, so the Result lists all unconnected
        // capitals at once rather than only the first.
        for (CapitalCity capital : capitals) {
            try {
                contracts.add(contract(world, capital, surfaceBinding, structureClearance, terrain, structureProbe));
            } catch (IllegalArgumentException rejected) {
                unconnected.put(capital.id(), rejected.getMessage());
            }
        }
        // Any single failure leaves the whole publication unconnected; no partial index is ever
        // written or bound.
        if (!unconnected.isEmpty()) {
            return Result.unconnected(unconnected);
        }
        // The city ids are taken from the contracts that were built, so they match the contracts
        // one for one, which requireComplete later checks.
        List<String> cityIds = contracts.stream().map(contract -> contract.cityPlan().cityId()).toList();
        GatewayPublicationIndexV1.Generation generation = new GatewayPublicationIndexV1.Generation(world,
                new GatewayPublicationIndexV1.Catalog(pin.catalogId(), pin.revision(), pin.rootSha256()),
                new GatewayPublicationIndexV1.CapitalPlan(CAPITAL_PLAN_SCHEMA, layout.plannerRevision(),
                        capitalPlanRoot(layout)),
                cityIds);
        GatewayPublicationIndexV1 index = GatewayPublicationIndexV1.fromCompleteContracts(generation, cityIds,
                contracts);
        // The data folder from Port211 is used both for the index store and as the folder the
        // READY capability is tied to.
        Path worldDataDirectory = Port211.dataPath(server);
        AtomicGatewayPublicationIndexV1Store store = new AtomicGatewayPublicationIndexV1Store(worldDataDirectory);
        if (publish) {
            GatewayPublicationRuntimeReady.INSTANCE.publishCompleteAndBind(server, worldDataDirectory, index,
                    contracts, store);
        } else {
            // The existence check on the generation's index path lets a world that never published
            // report a plain reason instead of going through the store's open.
            if (!Files.exists(store.indexPathFor(generation), LinkOption.NOFOLLOW_LINKS)) {
                return Result.unconnected(Map.of("publication-index",
                        "existing world has no prior exact complete five-capital gateway index"));
            }
            // An empty answer means the store could not open an index with this generation and
            // canonical root, for example when the layout now derives a different root.
            if (GatewayPublicationRuntimeReady.INSTANCE.bindExistingComplete(server, worldDataDirectory, index,
                    contracts, store).isEmpty()) {
                return Result.unconnected(Map.of("publication-index",
                        "previously published exact flat five-capital gateway index is absent"));
            }
        }
        // Elapsed time is nanoTime difference divided by 1_000_000, so 3_400_000 ns logs as ms=3.
        LogUtils.getLogger().info("DTC_FLAT_GATEWAY_PUBLICATION mode={} cities={} index_root_sha256={} ms={}",
                publish ? "publish" : "reopen", cityIds.size(), index.canonicalRootSha256(),
                (System.nanoTime() - started) / 1_000_000L);
        return Result.published(index.canonicalRootSha256());
    }

    /** The gateway contract of one capital; IllegalArgumentException names why it cannot connect. */
    static CityRoadGatewayContractV1 contract(CityRoadGatewayContractV1.WorldIdentity world, CapitalCity capital,
            CitySurfaceRuntime.Binding surfaceBinding, PotentialStructureConflictProbe.Scan structureClearance,
            MinecraftCapitalTerrainSampler terrain, PotentialStructureConflictProbe structureProbe) {
        // Both the road exit and the border contract are required; their absence becomes the
        // capital's unconnected reason through the caller's catch.
        CapitalCity.RoadExit exit = capital.roadExit()
                .orElseThrow(() -> new IllegalArgumentException("capital has no road exit"));
        FlatCapitalBorderContract border = capital.borderContract()
                .orElseThrow(() -> new IllegalArgumentException("capital has no flat border contract"));
        // The border contract must belong to exactly this capital before its blend width and root
        // are used.
        border.requireExactCity(capital);
        PrimaryTraderSite.Direction out = exit.outwardDirection();
        CityChunk street = exit.streetChunk();
        // Moves one chunk outward from the exit street, for example from street chunk (2,5) facing
        // EAST to (3,5).
        CityChunk beyond = street.offset(step(out)[0], step(out)[1]);
        // If the outward chunk is still inside the city shape, the exit is interior and there is
        // no border row for a gateway.
        if (capital.shape().contains(beyond)) {
            throw new IllegalArgumentException("road exit " + street + " does not lie on the city border");
        }
        // Absolute chunk coordinates turn the street's city-relative chunk into world block
        // columns inside edgeCell.
        int chunkX = capital.absoluteChunkX(street);
        int chunkZ = capital.absoluteChunkZ(street);
        int groundY = capital.cityGroundY();
        List<CityRoadGatewayContractV1.CrossSectionCell> cityCells = new ArrayList<>();
        List<CityRoadGatewayContractV1.CrossSectionCell> roadCells = new ArrayList<>();
        // One cell per block column across the street, always sixteen for a chunk-wide street.
        for (int lateral = 0; lateral < 16; lateral++) {
            int[] city = edgeCell(chunkX, chunkZ, out, lateral);
            // The road cell is one block outward from the city cell, so it can fall in a
            // neighbouring chunk. For example, with chunk (3,-2) facing NORTH and lateral 5, the
            // city cell is (53,-32) and the road cell is (53,-33).
            int roadX = city[0] + step(out)[0];
            int roadZ = city[1] + step(out)[1];
            // floorDiv keeps negative coordinates in the right chunk: -33 gives chunk -3, while
            // plain division would give -2.
            int roadChunkX = Math.floorDiv(roadX, 16);
            int roadChunkZ = Math.floorDiv(roadZ, 16);
            // Reuses the capital's clearance scan when it covered this chunk; otherwise it runs a
            // one-chunk probe scan on the spot.
            boolean blocked = structureClearance.requestedChunks().contains(roadChunkX, roadChunkZ)
                    ? structureClearance.blocks(roadChunkX, roadChunkZ)
                    : structureProbe.scan(new PotentialStructureConflictProbe.Rectangle(roadChunkX, roadChunkZ,
                            roadChunkX, roadChunkZ)).blocks(roadChunkX, roadChunkZ);
            if (blocked) {
                throw new IllegalArgumentException("a potential structure start reaches the gateway at chunk "
                        + roadChunkX + "," + roadChunkZ);
            }
            // The fluid and blend checks read natural terrain at the road cell only; the city cell
            // is on the planned ground.
            CapitalTerrainSample natural = terrain.sample(roadX, roadZ);
            if (natural.fluidPresent()) {
                throw new IllegalArgumentException("gateway road cell " + roadX + "," + roadZ + " lies in fluid");
            }
            // The road surface must lie within the border's blend width of the city ground. For
            // example, ground 70 and natural height 76 with a blend of 4 gives 6 > 4, which is
            // rejected.
            if (Math.abs(natural.surfaceY() - groundY) > border.maxBlendWidthBlocks()) {
                throw new IllegalArgumentException("natural terrain at gateway " + roadX + "," + roadZ
                        + " lies outside the border blend (" + natural.surfaceY() + " vs " + groundY + ")");
            }
            // Every city cell must have a planned surface block state; a gap in the exit street
            // rejects the capital.
            String cityState = surfaceBinding.surfaceBlockState(city[0], city[1])
                    .orElseThrow(() -> new IllegalArgumentException("exit street has no planned surface at "
                            + city[0] + "," + city[1]));
            // The road takes over the street's surface on the city ground.
            String roadState = surfaceBinding.surfaceBlockState(roadX, roadZ).orElse(cityState);
            // Offsets run from -8 to 7, so both cross sections line up cell for cell by offset.
            int offset = lateral - 8;
            cityCells.add(new CityRoadGatewayContractV1.CrossSectionCell(offset, new CityRoadGatewayContractV1.Surface(
                    new CityRoadGatewayContractV1.BlockPoint(city[0], groundY, city[1]), cityState)));
            roadCells.add(new CityRoadGatewayContractV1.CrossSectionCell(offset, new CityRoadGatewayContractV1.Surface(
                    new CityRoadGatewayContractV1.BlockPoint(roadX, groundY, roadZ), roadState)));
        }
        // Each capital publishes exactly one gateway, named by its id plus "/road_exit" and facing
        // the exit's outward direction.
        CityRoadGatewayContractV1.RoadGateway gateway = new CityRoadGatewayContractV1.RoadGateway(
                capital.id() + "/road_exit", out.name(), new CityRoadGatewayContractV1.Takeover(
                        new CityRoadGatewayContractV1.CrossSectionPlane(cityCells),
                        new CityRoadGatewayContractV1.CrossSectionPlane(roadCells)));
        // The border contract's root and the ground height pin the city plan the gateway belongs
        // to.
        return new CityRoadGatewayContractV1(world, new CityRoadGatewayContractV1.CityPlan(capital.id(), CITY_KIND,
                border.rootSha256(), groundY), List.of(gateway));
    }

    /** The block column of the exit street's outermost row, lateral index 0..15 across the street. */
    private static int[] edgeCell(int chunkX, int chunkZ, PrimaryTraderSite.Direction out, int lateral) {
        // Block coordinates of the street chunk's corner; the outward side selects the row or
        // column at index 0 or 15.
        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        return switch (out) {
            case NORTH -> new int[]{minX + lateral, minZ};
            case SOUTH -> new int[]{minX + lateral, minZ + 15};
            case EAST -> new int[]{minX + 15, minZ + lateral};
            case WEST -> new int[]{minX, minZ + lateral};
        };
    }

    /**
     * Unit block and chunk step outward: NORTH is negative Z and WEST is negative X.
     */
    private static int[] step(PrimaryTraderSite.Direction direction) {
        return switch (direction) {
            case NORTH -> new int[]{0, -1};
            case SOUTH -> new int[]{0, 1};
            case EAST -> new int[]{1, 0};
            case WEST -> new int[]{-1, 0};
        };
    }

    /** SHA-256 over the layout's roots and every capital's border contract, in capital order. */
    static String capitalPlanRoot(CapitalSettlementLayout layout) {
        // Newline-separated text, so each root and revision sits on its own line and two different
        // layouts cannot run their values together.
        StringBuilder text = new StringBuilder(CAPITAL_PLAN_SCHEMA).append('\n')
                .append(layout.plannerRevision()).append('\n').append(layout.worldSeed()).append('\n')
                .append(layout.catalogRootSha256()).append('\n').append(layout.capitalAnchorRootSha256()).append('\n')
                .append(layout.cityPolicyRootSha256()).append('\n').append(layout.nativeAssetRootSha256()).append('\n')
                .append(layout.structurePolicyRootSha256()).append('\n');
        // Capitals are hashed in id order, unlike bind's biome-role order, and a capital without a
        // border contract contributes "-".
        layout.capitals().stream().sorted(Comparator.comparing(CapitalCity::id)).forEach(capital -> text
                .append(capital.id()).append(' ').append(capital.cityGroundY()).append(' ')
                .append(capital.borderContract().map(FlatCapitalBorderContract::rootSha256).orElse("-")).append('\n'));
        // The digest is lowercase hex of SHA-256 over the UTF-8 text; SHA-256 is a required JDK
        // algorithm, so the catch only wraps the checked exception.
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException("SHA-256 unavailable", missing);
        }
    }

    /**
     * Exactly one of the two fields carries information: either a published index root with no
     * unconnected cities, or no root with at least one reason.
     */
    public record Result(Optional<String> indexRootSha256, Map<String, String> unconnectedCities) {
        /**
         * The compact constructor also guards direct construction, not just the two factories.
         */
        public Result {
            Objects.requireNonNull(indexRootSha256, "index root");
            // The map is copied into an immutable Map, which rejects null keys and values;
            // Map.copyOf does not keep the LinkedHashMap's insertion order.
            unconnectedCities = Map.copyOf(new LinkedHashMap<>(
                    Objects.requireNonNull(unconnectedCities, "unconnected cities")));
            // Throws when both are present, such as a root with reasons (true == true), or when
            // both are absent, such as no root and no reasons (false == false).
            if (indexRootSha256.isPresent() == !unconnectedCities.isEmpty()) {
                throw new IllegalArgumentException("Flat gateway result must be either complete or unconnected");
            }
        }

        /**
         * A published result always has an empty reason map.
         */
        static Result published(String root) {
            return new Result(Optional.of(root), Map.of());
        }

        /**
         * Callers must pass at least one reason; an empty map fails the constructor check.
         */
        static Result unconnected(Map<String, String> reasons) {
            return new Result(Optional.empty(), reasons);
        }
    }
}
