package com.ixnovik.cities.city.catalog;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.catalog.StructurePartDescriptor;

import de.calsator.world.port211.Port211;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NumericTag;

/**
 * Reads the city-planning view of catalog buildings: building-local positions and bounds, and the
 * bounds of each template part from its part offset and the template's authored size.
 */
public final class CityBuildingMetadataAdapter {
    /** Decoded template NBT is bounded like the template writer's. */
    private static final long MAX_TEMPLATE_NBT_BYTES = 128L * 1024L * 1024L;

    private CityBuildingMetadataAdapter() {
    }

    /** A position in building-local catalog coordinates. */
    public record LocalPosition(int x, int y, int z) {
        public LocalPosition offset(int dx, int dy, int dz) {
            return new LocalPosition(Math.addExact(x, dx), Math.addExact(y, dy), Math.addExact(z, dz));
        }
    }

    /** Inclusive building-local bounds. */
    public record LocalBounds(LocalPosition minimum, LocalPosition maximum) {
        public LocalBounds {
            Objects.requireNonNull(minimum, "minimum");
            Objects.requireNonNull(maximum, "maximum");
            if (minimum.x() > maximum.x() || minimum.y() > maximum.y() || minimum.z() > maximum.z()) {
                throw new IllegalArgumentException("Local bounds minimum exceeds maximum");
            }
        }

        public int sizeX() {
            return maximum.x() - minimum.x() + 1;
        }

        public int sizeY() {
            return maximum.y() - minimum.y() + 1;
        }

        public int sizeZ() {
            return maximum.z() - minimum.z() + 1;
        }

        public boolean contains(LocalPosition position) {
            return position.x() >= minimum.x() && position.x() <= maximum.x()
                    && position.y() >= minimum.y() && position.y() <= maximum.y()
                    && position.z() >= minimum.z() && position.z() <= maximum.z();
        }

        public LocalBounds union(LocalBounds other) {
            return new LocalBounds(
                    new LocalPosition(Math.min(minimum.x(), other.minimum.x()), Math.min(minimum.y(), other.minimum.y()),
                            Math.min(minimum.z(), other.minimum.z())),
                    new LocalPosition(Math.max(maximum.x(), other.maximum.x()), Math.max(maximum.y(), other.maximum.y()),
                            Math.max(maximum.z(), other.maximum.z())));
        }
    }

    /** The local bounds of each part of a building, in part order. */
    public static List<LocalBounds> partBounds(CatalogSnapshot snapshot, BuildingDefinition building) {
        Objects.requireNonNull(snapshot, "catalog snapshot");
        Objects.requireNonNull(building, "building");
        List<LocalBounds> bounds = new ArrayList<>(building.structureParts().size());
        for (StructurePartDescriptor part : building.structureParts()) {
            int[] size = templateSize(snapshot.requireTemplate(part.templateId()));
            LocalPosition minimum = new LocalPosition(part.offsetX(), part.offsetY(), part.offsetZ());
            bounds.add(new LocalBounds(minimum, minimum.offset(size[0] - 1, size[1] - 1, size[2] - 1)));
        }
        return List.copyOf(bounds);
    }

    /** The envelope of all parts of a building. */
    public static LocalBounds envelope(List<LocalBounds> parts) {
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("A building needs at least one part");
        }
        LocalBounds envelope = parts.get(0);
        for (LocalBounds part : parts) {
            envelope = envelope.union(part);
        }
        return envelope;
    }

    /** The authored "size" [x, y, z] of a template; every axis must be at least 1. */
    static int[] templateSize(BuildingNbtTemplate template) {
        CompoundTag structure;
        try {
            structure = Port211.readCompressed(new ByteArrayInputStream(template.compressedPayload()),
                    new NbtAccounter(MAX_TEMPLATE_NBT_BYTES));
        } catch (IOException exception) {
            throw new IllegalArgumentException("Catalog template is not readable: " + template.id(), exception);
        }
        if (!(structure.m_128423_("size") instanceof ListTag size) || size.size() != 3) {
            throw new IllegalArgumentException("Catalog template has no three-axis size: " + template.id());
        }
        int[] axes = new int[3];
        for (int i = 0; i < 3; i++) {
            if (!(size.get(i) instanceof NumericTag number) || number.m_7047_() < 1) {
                throw new IllegalArgumentException("Catalog template size must be positive: " + template.id());
            }
            axes[i] = number.m_7047_();
        }
        return axes;
    }
}
