/*
 * Client-side setup. It registers renderers and the sit key on the mod bus, tries to hook the
 * language-art pack, and routes key, mouse and tick events to SitKeyHandler on the Forge bus. It
 * also installs the function through which rides read the local player's movement input.
 */
package com.ixnovik.cities.leisure.client;

import com.ixnovik.cities.leisure.LeisureBlockEntities;
import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.client.render.GrillRenderer;
import com.ixnovik.cities.leisure.client.render.RideEntityRenderer;
import com.ixnovik.cities.leisure.ride.RiderInput;
import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.world.port211.Input;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

public final class DtcLeisureClient {
    /**
     * Translation key of the controls category that holds the sit key.
     */
    public static final String CATEGORY = "key.category.b7_cities.leisure";

    /**
     * Default binding E; handled by {@link SitKeyHandler}.
     */
    public static final KeyMapping SIT_KEY = new KeyMapping(
            "key.b7_cities.sit",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_E,
            CATEGORY
    );

    private DtcLeisureClient() {
    }

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(DtcLeisureClient::registerRenderers);
        modEventBus.addListener(DtcLeisureClient::registerKeys);
        // a missing language-art provider must never stop the rest of the setup
        try {
            DtcLanguageArt.init(modEventBus);
        } catch (LinkageError e) {
            LoggerFactory.getLogger("b7_cities/language_art")
                .warn("English pictures disabled: {}", e.toString());
        }
        // the sit key works on keyboard and mouse bindings
        MinecraftForge.EVENT_BUS.addListener(SitKeyHandler::onKey);
        MinecraftForge.EVENT_BUS.addListener(SitKeyHandler::onMouse);
        // HIGHEST priority lets the start-of-tick swallowing of queued clicks run before other
        // tick listeners.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SitKeyHandler::onClientTick);
        // rides of the local player read its live movement keys
        RiderInput.clientInput = entity -> {
            // Looked up on every call instead of captured, so the comparison always uses the
            // current player.
            var player = Minecraft.m_91087_().f_91074_;
            return player != null && entity == player
                ? new Input(
                player.f_108618_.f_108568_,
                player.f_108618_.f_108569_,
                player.f_108618_.f_108570_,
                player.f_108618_.f_108571_,
                player.f_108618_.f_108572_,
                player.f_108618_.f_108573_,
                Minecraft.m_91087_().f_91066_.f_92091_.m_90857_()
            )
                : null;
        };
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // seats and slide rides are invisible carriers
        event.registerEntityRenderer(LeisureEntities.SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SLIDE_RIDE.get(), NoopRenderer::new);
        // The four moving rides share one renderer class.
        event.registerEntityRenderer(LeisureEntities.SWING.get(), RideEntityRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SEESAW.get(), RideEntityRenderer::new);
        event.registerEntityRenderer(LeisureEntities.CAROUSEL.get(), RideEntityRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SPRING_RIDER.get(), RideEntityRenderer::new);
        // The grill's block entity renderer is keyed to the grill's own type, which
        // GrillBlockEntity reports.
        event.registerBlockEntityRenderer(LeisureBlockEntities.GRILL.get(), GrillRenderer::new);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        // Registering through this event is what makes the mapping appear in the controls screen
        // and receive key state.
        event.register(SIT_KEY);
    }
}
