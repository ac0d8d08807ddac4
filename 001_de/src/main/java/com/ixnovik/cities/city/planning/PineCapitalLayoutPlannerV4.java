package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;

/**
 * Lays out the V4 capitals on their planned terrain. The capital anchors it derives from the
 * regional plan stand in for the legacy capital plan wherever a V4 world needs one.
 */
public final class PineCapitalLayoutPlannerV4 {
    /**
     * One anchor per capital of the regional plan, in role order: the capital's centre on its
     * planned ground, with the id its biome role implies.
     */
    public static List<CapitalAnchor> capitalAnchors(MandatoryCapitalRegionsV4 regionalPlan) {
        Objects.requireNonNull(regionalPlan, "regional plan");
        if (!CapitalAnchor.OVERWORLD.m_135782_().toString().equals(regionalPlan.dimensionId())) {
            throw new IllegalArgumentException("V4 capitals are planned only for the Overworld");
        }
        return regionalPlan.anchors().stream()
                .map(anchor -> new CapitalAnchor(
                        DtcBiomeRole.valueOf(anchor.biomeRole().name()),
                        new BlockPos(anchor.centerX(), anchor.groundY(), anchor.centerZ())))
                .toList();
    }
}
