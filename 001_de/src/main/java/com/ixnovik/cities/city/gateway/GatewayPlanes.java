/*
 * Builds the two cross-section planes of a gateway from planned surface blocks. plane walks the
 * lateral offsets at one station and asks a caller-supplied lookup for the surface of each column.
 * surfaceWrite is such a lookup over one chunk's surface-plan writes. canonical gives the
 * block-state text those surfaces carry, so equal states always compare equal as strings.
 */
package com.ixnovik.cities.city.gateway;

import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Builds the cross-section planes of a gateway: one cell per lateral offset across the gateway
 * axis at one station, each at its planned surface block and with the state planned there.
 */
public final class GatewayPlanes {
    private GatewayPlanes() {
    }

    /**
     * The plane at {@code station} along the axis of a gateway facing {@code direction} and centred
     * on {@code center} across it, from -halfWidth to +halfWidth.
     */
    static CityRoadGatewayContractV1.CrossSectionPlane plane(
            String direction, int station, int center, int halfWidth,
            BiFunction<Integer, Integer, Optional<CityRoadGatewayContractV1.Surface>> surfaceAt) {
        // Only EAST and WEST put the station on x and the lateral offset on z; every other
        // direction puts the station on z. For example NORTH, station 40, center 10, halfWidth 2
        // gives cells at x 8 to 12, z 40, with offsets -2 to 2.
        boolean alongX = direction.equals("EAST") || direction.equals("WEST");
        List<CityRoadGatewayContractV1.CrossSectionCell> cells = new ArrayList<>(2 * halfWidth + 1);
        for (int offset = -halfWidth; offset <= halfWidth; offset++) {
            int x = alongX ? station : center + offset;
            int z = alongX ? center + offset : station;
            // A column with no planned surface fails the whole plane, so a returned plane always
            // has exactly 2 × halfWidth + 1 cells, ordered by offset.
            CityRoadGatewayContractV1.Surface surface = surfaceAt.apply(x, z).orElseThrow(() ->
                    new IllegalArgumentException("Gateway plane has no planned surface at " + x + "," + z));
            cells.add(new CityRoadGatewayContractV1.CrossSectionCell(offset, surface));
        }
        return new CityRoadGatewayContractV1.CrossSectionPlane(cells);
    }

    /** The planned surface-layer write of a surface plan at one column, if it has one. */
    static Optional<CityRoadGatewayContractV1.Surface> surfaceWrite(
            List<V4PineCitySurfacePlan.SurfaceWrite> chunkWrites, int x, int z) {
        for (V4PineCitySurfacePlan.SurfaceWrite write : chunkWrites) {
            // Only surface-layer writes count, and the first matching write in list order wins;
            // the y of the result comes from that write.
            if (write.layer() == V4PineCitySurfacePlan.Layer.SURFACE
                    && write.position().x() == x && write.position().z() == z) {
                return Optional.of(new CityRoadGatewayContractV1.Surface(
                        new CityRoadGatewayContractV1.BlockPoint(x, write.position().y(), z),
                        canonical(write.state())));
            }
        }
        return Optional.empty();
    }

    /** A block state as id[a=1,b=2], properties sorted by name, so the text is stable. */
    public static String canonical(BlockState state) {
        ResourceLocation block = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // An unregistered block fails here instead of yielding a text without an id.
        if (block == null) {
            throw new IllegalArgumentException("Gateway surface block is not registered");
        }
        StringBuilder builder = new StringBuilder(block.toString());
        List<Property.Value<?>> values = Port211.values(state).stream()
                .sorted(Comparator.comparing(value -> value.f_61712_().m_61708_()))
                .toList();
        for (int i = 0; i < values.size(); i++) {
            Property.Value<?> value = values.get(i);
            builder.append(i == 0 ? '[' : ',').append(value.f_61712_().m_61708_()).append('=')
                    .append(Port211.valueName(value));
        }
        if (!values.isEmpty()) {
            builder.append(']');
        }
        return builder.toString();
    }
}
