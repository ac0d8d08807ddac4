// Stand-in for the b7_survival mod's main class (outside code that cannot be had here): a world's creation settings kept with the world.
package com.ixnovik.survival;

import com.ixnovik.survival.xp.WorldCreationSettings;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;

/**
 * b7_survival: a world's creation settings are read from its folder at every start; a new world (its spawn being
 * decided) writes them there from the create-world screen's choice.
 */
@Mod("b7_survival")
public final class B7Survival {
    public B7Survival() {
        MinecraftForge.EVENT_BUS.addListener(B7Survival::starting);
        // first, as a listener that places the spawn itself cancels the event
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, B7Survival::made);
    }

    private static void starting(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        try {
            WorldCreationSettings.read(server, server.m_129843_(LevelResource.f_78182_));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void made(LevelEvent.CreateSpawnPosition event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        MinecraftServer server = level.m_7654_();
        try {
            WorldCreationSettings.made(server, server.m_129843_(LevelResource.f_78182_));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
