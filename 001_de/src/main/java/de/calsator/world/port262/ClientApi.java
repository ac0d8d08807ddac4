/*
 * Reads the client's current screen straight from its field; the class is a static holder whose
 * private constructor prevents instances.
 */
package de.calsator.world.port262;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Client accessors whose form changed in the newer API. */
public final class ClientApi {
    private ClientApi() {
    }

    /** The screen the client shows now, or null in game. */
    public static Screen screen(Minecraft minecraft) {
        return minecraft.f_91080_;
    }
}
