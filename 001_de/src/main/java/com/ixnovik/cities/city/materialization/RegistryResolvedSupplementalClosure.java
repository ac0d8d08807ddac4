/*
 * Turns a palette variant's cell offsets into absolute footprint cells and checks that a group of
 * footprints can stand together. deriveFootprint maps each offset through the shared structure
 * transform and adds it to the anchor's origin. It builds the written cells first, so the
 * reservation and the air cells can be derived from them. requireCompatibleFootprintOverlaps
 * indexes every cell some footprint needs empty, then tests each written and support cell against
 * that index.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract.PlacementFootprint;
import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract.SupportRequirement;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.MinecraftMirror;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.MinecraftRotation;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * The closed cell footprint of a supplemental placement: a palette variant's written, reserved,
 * cleared and supporting cells, turned by Minecraft's own structure transform and moved to the
 * anchor, and the rule by which several such footprints may share cells.
 */
public final class RegistryResolvedSupplementalClosure {
    private RegistryResolvedSupplementalClosure() {
    }

    /**
     * The footprint of one variant placed at the anchor. Written cells are SET cells; the
     * reservation holds them and the reserved cells; AIR is the clearance outside the reservation;
     * support cells carry the variant's support type. A variant that may not turn rejects every
     * mirror and rotation but NONE.
     */
    public static PlacementFootprint deriveFootprint(
            BlockPos anchor,
            TerraceMaterialPalette.Variant variant,
            MinecraftMirror mirror,
            MinecraftRotation rotation) {
        Objects.requireNonNull(anchor, "placement anchor");
        Objects.requireNonNull(variant, "palette variant");
        Objects.requireNonNull(mirror, "placement mirror");
        Objects.requireNonNull(rotation, "placement rotation");
        // Only HORIZONTAL variants may turn; for any other policy, mirror NONE with rotation NONE
        // is the only accepted pair.
        if (variant.rotationPolicy() != TerraceMaterialPalette.RotationPolicy.HORIZONTAL
                && (mirror != MinecraftMirror.NONE || rotation != MinecraftRotation.NONE)) {
            throw new IllegalArgumentException("Palette variant " + variant.id() + " is placed as authored only");
        }
        BlockPos origin = anchor.m_7949_();
        // Insertion-ordered sets drop offsets that land on the same cell after the transform,
        // while keeping the variant's listing order.
        Set<BlockPos> set = new LinkedHashSet<>();
        for (TerraceMaterialPalette.StateCell cell : variant.blockStateWriteCells()) {
            set.add(place(origin, cell.offset(), mirror, rotation));
        }
        Set<BlockPos> reservation = new LinkedHashSet<>(set);
        for (BlockPos offset : variant.reservedOccupiedCells()) {
            reservation.add(place(origin, offset, mirror, rotation));
        }
        Set<BlockPos> air = new LinkedHashSet<>();
        for (BlockPos offset : variant.clearanceVolume().cells()) {
            BlockPos position = place(origin, offset, mirror, rotation);
            // A clearance cell that the variant itself writes or reserves is kept out of the air
            // set, so a footprint never asks to empty its own block.
            if (!reservation.contains(position)) {
                air.add(position);
            }
        }
        Set<SupportRequirement> support = new LinkedHashSet<>();
        // Support cells are not filtered against the written or reserved cells; each keeps the
        // variant's single support type.
        for (BlockPos offset : variant.supportFootprint().cells()) {
            support.add(new SupportRequirement(place(origin, offset, mirror, rotation),
                    variant.supportFootprint().supportType()));
        }
        return new PlacementFootprint(origin, set, reservation, air, support);
    }

    /**
     * Rejects footprints that disagree across categories: a SET or support cell of one footprint
     * may not lie where another footprint needs emptiness (its AIR cells and the reservation cells
     * it does not write). Cells shared within one category are left to the caller.
     */
    public static void requireCompatibleFootprintOverlaps(List<PlacementFootprint> footprints) {
        Objects.requireNonNull(footprints, "placement footprints");
        // Every cell that must stay empty lists the footprints that need it so, by identity; a
        // footprint never conflicts with itself.
        Map<BlockPos, List<PlacementFootprint>> empty = new HashMap<>();
        for (PlacementFootprint footprint : footprints) {
            Objects.requireNonNull(footprint, "placement footprint");
            for (BlockPos position : footprint.airCells()) {
                empty.computeIfAbsent(position, key -> new ArrayList<>()).add(footprint);
            }
            // Reserved cells that the footprint does not also write count as empty. Every written
            // cell is in the reservation too, so this test keeps written cells out.
            for (BlockPos position : footprint.reservationCells()) {
                if (!footprint.setCells().contains(position)) {
                    empty.computeIfAbsent(position, key -> new ArrayList<>()).add(footprint);
                }
            }
        }
        // Example: footprint A writes cell (0, 64, 0) and footprint B lists that cell as air. The
        // first loop records B for the cell, and the check of A's written cells throws. If only A
        // listed the cell, nothing would be thrown.
        for (PlacementFootprint footprint : footprints) {
            for (BlockPos position : footprint.setCells()) {
                requireNotEmptied(empty, footprint, position, "SET");
            }
            for (SupportRequirement support : footprint.supportCells()) {
                requireNotEmptied(empty, footprint, support.position(), "Support");
            }
        }
    }

    private static void requireNotEmptied(Map<BlockPos, List<PlacementFootprint>> empty, PlacementFootprint owner,
                                          BlockPos position, String kind) {
        for (PlacementFootprint needsEmpty : empty.getOrDefault(position, List.of())) {
            // Identity, not equality: two equal footprints that are distinct objects in the list
            // still conflict with each other, while the same object listed twice does not.
            if (needsEmpty != owner) {
                throw new IllegalArgumentException(kind + " cell " + position
                        + " lies in another footprint's AIR or reserved empty cells");
            }
        }
    }

    private static BlockPos place(BlockPos origin, BlockPos offset, MinecraftMirror mirror, MinecraftRotation rotation) {
        // Math.addExact throws ArithmeticException when the anchor plus the turned offset leaves
        // the int range, rather than wrapping around.
        BlockPos turned = SupplementalBlockStateContract.transformRelative(offset, mirror, rotation);
        return new BlockPos(Math.addExact(origin.m_123341_(), turned.m_123341_()),
                Math.addExact(origin.m_123342_(), turned.m_123342_()),
                Math.addExact(origin.m_123343_(), turned.m_123343_()));
    }
}
