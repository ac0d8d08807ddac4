// Stand-in for net.minecraft.world.level.storage.PlayerDataStorage (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Player data files (playerdata/UUID.dat) of a world. */
public class PlayerDataStorage {
    private final File playerDir;
    private final java.util.Map<UUID, CompoundTag> memory = new java.util.LinkedHashMap<>();

    public PlayerDataStorage(File playerDir) {
        this.playerDir = playerDir;
        playerDir.mkdirs();
    }

    /** Player data kept in memory only (no world folder). */
    public PlayerDataStorage() {
        this.playerDir = null;
    }

    public File getPlayerDir() { return playerDir; }
    public File m_78432_() { return playerDir; }

    /** The saved data of that player, or null. */
    public CompoundTag load(UUID player) {
        if (playerDir == null) return memory.get(player);
        File f = new File(playerDir, player + ".dat");
        if (!f.isFile()) return null;
        try {
            return NbtIo.m_128937_(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save(UUID player, CompoundTag tag) {
        if (playerDir == null) {
            memory.put(player, tag);
            return;
        }
        // Writes the file in place and throws on failure; the game's save writes a temporary file,
        // keeps the old one as .dat_old, and only logs a warning when saving fails.
        try {
            NbtIo.m_128944_(tag, new File(playerDir, player + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String[] getSeenPlayers() {
        if (playerDir == null) return memory.keySet().stream().map(UUID::toString).toArray(String[]::new);
        String[] names = playerDir.list((d, n) -> n.endsWith(".dat"));
        if (names == null) return new String[0];
        for (int i = 0; i < names.length; i++) names[i] = names[i].substring(0, names[i].length() - 4);
        return names;
    }
    public String[] m_78433_() { return getSeenPlayers(); }

    /** save: writes the player's current data to its file. */
    public void m_78433_(net.minecraft.world.entity.player.Player player) {
        save(player.m_20148_(), player.m_20240_(new CompoundTag()));
    }
}
