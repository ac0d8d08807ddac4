package com.ixnovik.cities.leisure.client;

import com.ixnovik.cities.leisure.LeisureActions;
import com.ixnovik.cities.leisure.network.SitRequestPayload;
import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.world.port201.PacketDistributor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;

public final class SitKeyHandler {
    /** GLFW_PRESS as the Forge input events report it (GLFW_RELEASE is 0). */
    private static final int GLFW_PRESS = 1;

    /**
     * Start-of-tick passes that still drain queued clicks after a sit request. trigger sets it to
     * 3.
     */
    private static int swallowTicks;

    private SitKeyHandler() {
    }

    /** The sit key pressed on the keyboard. */
    static void onKey(InputEvent.Key event) {
        // Only the press action counts. Releases and key repeats are ignored.
        if (event.getAction() == GLFW_PRESS && DtcLeisureClient.SIT_KEY.m_90832_(event.getKey(), event.getScanCode())) {
            trigger();
        }
    }

    /** The binding may also sit on a mouse button. */
    static void onMouse(InputEvent.MouseButton.Pre event) {
        InputConstants.Key key = DtcLeisureClient.SIT_KEY.getKey();
        // The type check keeps a keyboard binding whose key code equals a mouse button number from
        // firing on that button.
        if (event.getAction() == GLFW_PRESS && key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == event.getButton()) {
            trigger();
        }
    }

    private static void trigger() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (minecraft.f_91080_ != null || player == null || minecraft.f_91073_ == null) {
            return;
        }
        // only while sneaking, by key or by crouch state
        boolean sneaking = player.m_6144_();
        if (!sneaking && !minecraft.f_91066_.f_92090_.m_90857_()) {
            return;
        }
        if (player.m_20159_() || player.m_5833_() || !(minecraft.f_91077_ instanceof BlockHitResult hit)
            || hit.m_6662_() != HitResult.Type.BLOCK) {
            return; // already riding, spectating, or no block aimed at
        }
        BlockPos pos = hit.m_82425_();
        // only blocks the leisure actions can use
        if (!LeisureActions.usable(minecraft.f_91073_.m_8055_(pos))) {
            return;
        }

        Vec3 at = hit.m_82450_();
        // The hit point travels as floats, so some precision is lost. The block position stays
        // exact.
        PacketDistributor.sendToServer(new SitRequestPayload(pos, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_));
        // Clicks are drained now and at the start of the next three ticks, so a press queued late
        // still goes nowhere.
        swallowTicks = 3;
        swallow(minecraft);
    }

    /**
     * Keeps swallowing queued clicks for a few ticks after a sit request.
     */
    static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        if (swallowTicks > 0) {
            swallowTicks--;
            swallow(Minecraft.m_91087_());
        }
    }

    /**
     * Each loop repeats the call until it returns false, emptying every queued press of that
     * mapping. SIT_KEY's own presses are dropped too.
     */
    private static void swallow(Minecraft minecraft) {
        // drop the queued clicks so the press triggers nothing else
        while (minecraft.f_91066_.f_92092_.m_90859_()) {
        }
        while (DtcLeisureClient.SIT_KEY.m_90859_()) {
        }
    }
}
