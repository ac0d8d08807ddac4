/*
 * Checks the rules the biome code depends on without a running host: the registries are
 * bootstrapped once and the default grass state is kept for reuse. River-ground data is tested
 * through its builder (chunk membership, one top cell per column, and a builder that closes after
 * a failed write) and through its network codec. The biome room plan is checked for full role
 * coverage and for a hash that depends on the seed, and the road corridor contract for its target
 * ground heights.
 */
package de.quavero.dtc.biomes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials.Family;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.worldgen.DtcLandBiome;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract.Kind;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract.Piece;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.EnumSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the biomes' jobs rest on: river-ground provenance, the biome rooms and the corridor earthworks. */
class DtcRulesTest {
    /**
     * Set once in blocks() and shared by all tests, so bootStrap has to run before any test reads
     * it.
     */
    private static BlockState grass;

    @BeforeAll
    static void blocks() {
        BuiltInRegistries.bootStrap();
        grass = Blocks.f_50440_.m_49966_();
    }

    @Test
    void riverGroundKeepsOneTopCellPerColumnOfItsOwnChunk() {
        // Chunk -1,2 covers world x -16 to -1 and z 32 to 47, so block -1,70,35 lies inside it.
        DtcRiverGroundData.Builder builder = new DtcRiverGroundData.Builder(-1, 2);
        // world x -1 is local x 15 of chunk -1
        builder.record(new BlockPos(-1, 70, 35), grass, Family.PINE_FOREST);
        // Recording the same cell twice is accepted, and the data keeps it once, as the size of 1
        // shows.
        builder.record(new BlockPos(-1, 70, 35), grass, Family.PINE_FOREST);
        DtcRiverGroundData data = builder.freeze();
        assertEquals(1, data.entries().size());
        // resolve matches both the position and the recorded state; either one differing gives
        // null.
        assertEquals(Family.PINE_FOREST, data.resolve(new BlockPos(-1, 70, 35), grass));
        // a changed block or another chunk's position is not DTC ground
        assertNull(data.resolve(new BlockPos(-1, 70, 35), Blocks.f_50069_.m_49966_()));
        // World x 15 belongs to chunk 0, not chunk -1, so this data holds nothing there.
        assertNull(data.resolve(new BlockPos(15, 70, 35), grass));

        DtcRiverGroundData.Builder other = new DtcRiverGroundData.Builder(-1, 2);
        // World x 0 lies outside chunk -1, so record throws IllegalArgumentException; after that
        // even a valid cell throws IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> other.record(0, 70, 35, grass, Family.PINE_FOREST));
        // a failed write closes the builder
        assertThrows(IllegalStateException.class, () -> other.record(-1, 70, 35, grass, Family.PINE_FOREST));

        DtcRiverGroundData.Builder column = new DtcRiverGroundData.Builder(0, 0);
        column.record(3, 70, 5, grass, Family.PINE_FOREST);
        // A second, lower cell in column 3,5 is refused; only an exact repeat of the recorded cell
        // is allowed.
        assertThrows(IllegalStateException.class, () -> column.record(3, 69, 5, grass, Family.PINE_FOREST));
        // sand is no pine-forest ground
        assertThrows(IllegalArgumentException.class,
                () -> new DtcRiverGroundData.Entry(0, 64, 0, Family.PINE_FOREST, Blocks.f_49992_.m_49966_()));
    }

    @Test
    void riverGroundNetworkFormRoundTripsAndRefusesOtherProtocols() {
        // Chunk 4,-7 starts at world x 64 (4·16) and z -112 (-7·16), so the cells recorded below
        // sit at local columns 3,5 and 9,1.
        DtcRiverGroundData.Builder builder = new DtcRiverGroundData.Builder(4, -7);
        builder.record(64 + 3, 71, -112 + 5, grass, Family.PINE_FOREST);
        // A second family, with a different block, column and height, shows that mixed entries
        // survive the round trip.
        builder.record(64 + 9, 40, -112 + 1, Blocks.f_49992_.m_49966_(), Family.DESERT);
        DtcRiverGroundData data = builder.freeze();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        DtcRiverGroundData.STREAM_CODEC.encode(buffer, data);
        // Reads from the buffer it just wrote, starting at index 0.
        DtcRiverGroundData read = DtcRiverGroundData.STREAM_CODEC.decode(buffer);
        // matchesChunk shows that the chunk coordinates travel with the entries.
        assertTrue(read.matchesChunk(4, -7));
        assertEquals(data.entries(), read.entries());

        RegistryFriendlyByteBuf other = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        DtcRiverGroundData.STREAM_CODEC.encode(other, data);
        // Overwrites the first encoded byte with 2; decode then has to refuse the data with
        // DecoderException.
        other.setByte(0, 2);
        assertThrows(DecoderException.class, () -> DtcRiverGroundData.STREAM_CODEC.decode(other));
    }

    @Test
    void everySeedGetsFiveDistinctBiomeRoomsOfItsOwn() {
        DtcV4BiomeRoomPlan plan = DtcV4BiomeRoomPlan.fromSeed(42L);
        Set<DtcLandBiome> roles = EnumSet.noneOf(DtcLandBiome.class);
        plan.rooms().forEach(room -> roles.add(room.role()));
        // Equality with EnumSet.allOf means every DtcLandBiome value is the role of at least one
        // room.
        assertEquals(EnumSet.allOf(DtcLandBiome.class), roles);
        // The same seed gives the same root hash and the next seed a different one, so the plan
        // depends on the seed alone.
        assertEquals(plan.canonicalRootSha256(), DtcV4BiomeRoomPlan.fromSeed(42L).canonicalRootSha256());
        assertNotEquals(plan.canonicalRootSha256(), DtcV4BiomeRoomPlan.fromSeed(43L).canonicalRootSha256());
    }

    @Test
    void corridorEarthworksCutSteeperThanTheyFill() {
        List<Piece> road = List.of(new Piece(0.0, 0.5, 70, 100.0, 0.5, 70, Kind.EARTHWORK, 3.0, 20));
        // inside the paved band the ground sits one block below the road
        assertEquals(OptionalInt.of(69), DtcV4RoadCorridorContract.targetGroundY(road, 50, 0, 60));
        // 5 blocks outside the band: cut 1.0 per block (at most +5), fill 0.6 per block (at most -3)
        assertEquals(OptionalInt.of(75), DtcV4RoadCorridorContract.targetGroundY(road, 50, 8, 80));
        assertEquals(OptionalInt.of(67), DtcV4RoadCorridorContract.targetGroundY(road, 50, 8, 60));
        // beyond the blend, and under bridges, the natural ground stays
        assertEquals(OptionalInt.empty(), DtcV4RoadCorridorContract.targetGroundY(road, 50, 30, 60));
        List<Piece> bridge = List.of(new Piece(0.0, 0.5, 70, 100.0, 0.5, 70, Kind.BRIDGE, 3.0, 20));
        // The same line as a BRIDGE piece leaves the ground even inside the band, so the result is
        // empty.
        assertEquals(OptionalInt.empty(), DtcV4RoadCorridorContract.targetGroundY(bridge, 50, 0, 60));
    }
}
