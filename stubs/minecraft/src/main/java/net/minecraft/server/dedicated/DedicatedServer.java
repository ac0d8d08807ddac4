// Stand-in for net.minecraft.server.dedicated.DedicatedServer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import java.util.Map;

import com.mojang.datafixers.DataFixer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.PlayerDataStorage;

/** A server run on its own, with a dedicated player list. */
public class DedicatedServer extends MinecraftServer {
    private final PlayerDataStorage playerDataStorage;

    public DedicatedServer(Path serverDirectory, Path worldFolder, WorldStem worldStem, PackRepository packRepository,
            Map<ResourceKey<Level>, LevelStem> dimensions, long seed, DataFixer fixerUpper,
            StructureTemplateManager structureTemplateManager, PlayerDataStorage playerDataStorage) {
        super(serverDirectory, worldFolder, worldStem, packRepository, dimensions, seed, fixerUpper, structureTemplateManager);
        this.playerDataStorage = playerDataStorage;
    }

    @Override
    public boolean m_7038_() {
        // This stub only installs the dedicated player list before the parent's start-up, while
        // Minecraft's initServer also reads the server properties and binds the network port.
        m_129823_(new DedicatedPlayerList(this, playerDataStorage));
        return super.m_7038_();
    }

    @Override
    public boolean m_6982_() {
        return true;
    }
}
