/*
 * Turns a vehicle profile document and a spawn palette into vehicle templates, one per palette
 * entry, in palette order. The profiles are validated first to get a catalog, and the palette is
 * then validated against that catalog. Each entry's group must have exactly two components: the
 * one whose registry id equals the group's primary id becomes the front, and the other becomes the
 * rear. The result is an unmodifiable list.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.quavero.settlements.common.vehicle.VehicleProfileDocument;
import de.quavero.settlements.common.vehicle.VehicleProfileValidator;
import de.quavero.settlements.common.vehicle.VehicleSpawnPaletteDocument;
import de.quavero.settlements.common.vehicle.VehicleSpawnPaletteValidator;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.List;

public final class VehicleTemplateAdapter {
    private VehicleTemplateAdapter() {
    }

    public static List<VehicleTemplate> adapt(
            VehicleProfileDocument profiles,
            VehicleSpawnPaletteDocument palette) {
        VehicleProfileValidator.Catalog catalog = VehicleProfileValidator.validate(profiles);
        VehicleSpawnPaletteValidator.validate(palette, catalog);
        List<VehicleTemplate> templates = new ArrayList<>(palette.entries().size());
        for (VehicleSpawnPaletteDocument.Entry entry : palette.entries()) {
            VehicleProfileDocument.VehicleGroup group = catalog.groupsById().get(entry.groupId());
            if (group.components().size() != 2) {
                throw new IllegalArgumentException(
                        "Phase-4 vehicle is not a pair: " + entry.groupId());
            }
            // If both components carry the primary id, the rear search below finds nothing and
            // orElseThrow throws NoSuchElementException.
            VehicleProfileDocument.Component primary = group.components().stream()
                    .filter(component -> component.registryId().equals(group.primaryRegistryId()))
                    .findFirst().orElseThrow();
            VehicleProfileDocument.Component rear = group.components().stream()
                    .filter(component -> !component.registryId().equals(group.primaryRegistryId()))
                    .findFirst().orElseThrow();
            // The primary is the template's anchor, so it must sit at offset zero and must not be
            // rotated.
            if (primary.forwardOffset() != 0 || primary.rightOffset() != 0
                    || primary.oppositeFacing()) {
                throw new IllegalArgumentException("invalid vehicle primary " + group.groupId());
            }
            // The rear forward offset is negated here, so profile forwardOffset 2 becomes
            // rearForwardOffset -2; negateExact throws for Integer.MIN_VALUE. Zone and context
            // strings must equal the enum constant names exactly, or valueOf throws
            // IllegalArgumentException. "facing" and INDEPENDENT_COMPONENTS are the only values
            // the template constructor accepts.
            templates.add(new VehicleTemplate(
                    entry.id(),
                    group.groupId(),
                    primary.registryId(),
                    rear.registryId(),
                    Math.negateExact(rear.forwardOffset()),
                    rear.rightOffset(),
                    rear.oppositeFacing(),
                    "facing",
                    entry.weight(),
                    entry.maxPerChunk(),
                    entry.maxPlacementRetries(),
                    entry.clearanceBlocks(),
                    entry.zones().stream().map(MacroZone::valueOf).toList(),
                    entry.allowedContexts().stream().map(VehicleTemplate.Context::valueOf).toList(),
                    entry.parked(),
                    VehicleTemplate.PlacementMode.INDEPENDENT_COMPONENTS));
        }
        return List.copyOf(templates);
    }
}
