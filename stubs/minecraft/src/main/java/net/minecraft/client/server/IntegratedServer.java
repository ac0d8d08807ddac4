// Stand-in for net.minecraft.client.server.IntegratedServer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.server;

import com.mojang.datafixers.DataFixer;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** The server a single-player client runs inside itself, with the integrated player list. */
public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    public IntegratedServer(Minecraft minecraft, Path worldFolder, WorldStem worldStem, PackRepository packRepository,
            Map<ResourceKey<Level>, LevelStem> dimensions, long seed, DataFixer fixerUpper,
            StructureTemplateManager structureTemplateManager) {
        super(minecraft.gameDirectory.toPath(), worldFolder, worldStem, packRepository, dimensions, seed, fixerUpper,
                structureTemplateManager);
        this.minecraft = minecraft;
    }

    @Override
    public boolean m_7038_() {
        // Sets the player list only when the server starts, whereas the game's IntegratedServer
        // sets it in its constructor, so there a player list exists before start-up.
        m_129823_(new IntegratedPlayerList(this));
        return super.m_7038_();
    }

    @Override
    public boolean m_6982_() {
        return false;
    }
}
