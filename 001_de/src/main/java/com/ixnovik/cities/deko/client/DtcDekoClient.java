/*
 * Hooks the DTC Deko client into the mod event bus. It gives PaperNoteBlock NoteScreen::open as
 * its opener and adds a client-setup listener that registers the b7_cities item-property
 * predicates.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.block.PaperNoteBlock;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only wiring for DTC Deko. */
@OnlyIn(Dist.CLIENT)
public final class DtcDekoClient {

    private DtcDekoClient() {}

    public static void init(final IEventBus modBus) {
        PaperNoteBlock.clientOpener = NoteScreen::open;
        // Item-property predicates declared in the mod's b7port JSON.
        modBus.addListener((final FMLClientSetupEvent event) ->
            B7PortItemProperties.register(event, "b7_cities"));
    }
}
