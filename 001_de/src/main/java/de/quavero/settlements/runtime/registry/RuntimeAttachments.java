/*
 * Registers two attachment types under b7_settlements. Each starts from an empty value and is
 * written with its data type's codec. register must be called with the mod event bus; it first
 * initialises Attachments under b7_cities and then hooks this register onto the bus.
 */
package de.quavero.settlements.runtime.registry;

import de.calsator.world.port201.AttachmentRegister;
import de.calsator.world.port201.AttachmentType;
import de.calsator.world.port201.Attachments;
import de.quavero.settlements.runtime.loot.PhaseFiveLootChunkData;
import de.quavero.settlements.runtime.mission.BuriedSoilChunkData;

import net.minecraftforge.eventbus.api.IEventBus;

public final class RuntimeAttachments {
    public static final AttachmentRegister ATTACHMENTS = AttachmentRegister.create("b7_settlements");
    /**
     * The supplier delays building the type until it is invoked. The predicate passed with the
     * codec is true only when the marker list is non-empty, and BURIED_SOIL applies the same test
     * to its origins.
     */
    public static final AttachmentType<PhaseFiveLootChunkData> PHASE_FIVE_LOOT = ATTACHMENTS.register("phase_five_loot",
            () -> AttachmentType.<PhaseFiveLootChunkData>builder(PhaseFiveLootChunkData::empty)
                    .serialize(PhaseFiveLootChunkData.CODEC.codec(), data -> !data.markers().isEmpty())
                    .build());
    public static final AttachmentType<BuriedSoilChunkData> BURIED_SOIL = ATTACHMENTS.register("buried_soil",
            () -> AttachmentType.<BuriedSoilChunkData>builder(BuriedSoilChunkData::empty)
                    .serialize(BuriedSoilChunkData.CODEC.codec(), data -> !data.origins().isEmpty())
                    .build());

    private RuntimeAttachments() {
    }

    public static void register(IEventBus modEventBus) {
        Attachments.init("b7_cities", modEventBus, null);
        ATTACHMENTS.register(modEventBus);
    }
}
