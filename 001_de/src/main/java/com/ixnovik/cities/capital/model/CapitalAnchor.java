/*
 * Holds one capital's placement as a validated value. Its ID must be the one derived from its
 * biome role, its dimension must be the overworld, and its position must lie within fixed
 * horizontal and vertical bounds. The two-argument constructor delegates to the compact one, so
 * every instance passes these checks. The position is copied on the way in and on every read.
 */
package com.ixnovik.cities.capital.model;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record CapitalAnchor(ResourceLocation id, DtcBiomeRole role, ResourceKey<Level> dimension, BlockPos position) {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    private static final String NAMESPACE = "b7_cities";
    private static final String PATH_PREFIX = "capital/";
    private static final int MAX_HORIZONTAL_COORDINATE = 29_999_984;
    private static final int MIN_OVERWORLD_Y = -64;
    private static final int MAX_OVERWORLD_Y = 319;

    public CapitalAnchor {
        role = Objects.requireNonNull(role, "role");
        id = Objects.requireNonNull(id, "id");
        dimension = Objects.requireNonNull(dimension, "dimension");
        // Copying means a mutable BlockPos changed later by the caller cannot alter the anchor or
        // its equals and hashCode.
        position = immutableCopy(Objects.requireNonNull(position, "position"));
        // Any ID other than idFor(role) is rejected, even one in the b7_cities namespace.
        ResourceLocation expectedId = idFor(role);
        if (!expectedId.equals(id)) {
            throw new IllegalArgumentException(
                    "Capital ID must be derived from its biome role; expected=" + expectedId + ", actual=" + id);
        }
        if (!OVERWORLD.equals(dimension)) {
            throw new IllegalArgumentException("Capitals may only be anchored in the overworld");
        }
        // Widening to long before Math.abs matters. For Integer.MIN_VALUE the int result stays
        // negative and would pass, while the long result 2,147,483,648 is rejected.
        if (Math.abs((long) position.m_123341_()) > MAX_HORIZONTAL_COORDINATE
                || Math.abs((long) position.m_123343_()) > MAX_HORIZONTAL_COORDINATE) {
            throw new IllegalArgumentException("Capital position lies outside the supported horizontal world bounds");
        }
        // The range is inclusive: -64 and 319 are accepted, and 320 is rejected.
        if (position.m_123342_() < MIN_OVERWORLD_Y || position.m_123342_() > MAX_OVERWORLD_Y) {
            throw new IllegalArgumentException("Capital surface Y lies outside conservative overworld bounds");
        }
    }

    public CapitalAnchor(DtcBiomeRole role, BlockPos position) {
        this(idFor(role), role, OVERWORLD, position);
    }

    public static ResourceLocation idFor(DtcBiomeRole role) {
        Objects.requireNonNull(role, "role");
        // The ID is b7_cities:capital/ followed by the m_135815_ value of the role's identifier.
        return ResourceLocation.fromNamespaceAndPath(NAMESPACE, PATH_PREFIX + role.identifier().m_135815_());
    }

    @Override
    public BlockPos position() {
        // Each read returns a fresh copy, so callers cannot change the stored position.
        return immutableCopy(position);
    }

    private static BlockPos immutableCopy(BlockPos position) {
        return new BlockPos(position.m_123341_(), position.m_123342_(), position.m_123343_());
    }
}
