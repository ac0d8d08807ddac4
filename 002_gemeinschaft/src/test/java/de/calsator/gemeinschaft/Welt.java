package de.calsator.gemeinschaft;

import com.ixnovik.survival.xp.WorldCreationSettings;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A server on the host for each test, started and stopped as the README's start does; the tests drive it as the game does. */
abstract class Welt {
    @TempDir
    Path dir;
    HostServer server;
    final ByteArrayOutputStream konsole = new ByteArrayOutputStream();
    final PrintStream out = new PrintStream(konsole, true, StandardCharsets.UTF_8);

    @BeforeEach
    void starten() throws Exception {
        System.setProperty("fml.gameDir", dir.toString());
        server = Host.start(dir, dir.resolve("world"), out);
        // newcomer zones are kept across servers of this JVM; each test starts without them
        Schutz.neulingeAufraeumen(Long.MAX_VALUE);
    }

    @AfterEach
    void stoppen() {
        Host.console(server, "stop", out);
    }

    /** The rule values chosen when the world was made (b7_survival's world-creation settings). */
    void regeln(Object... paare) {
        Map<String, Integer> werte = new HashMap<>();
        for (int i = 0; i < paare.length; i += 2) {
            werte.put((String) paare[i], (Integer) paare[i + 1]);
        }
        WorldCreationSettings.create(server.game(), werte);
    }

    void als(String name, String befehl) {
        Host.console(server, "as " + name + " " + befehl, out);
    }

    ServerLevel welt() {
        return server.game().m_129783_();
    }

    /** As Forge's item placement: the block is set, EntityPlaceEvent is posted, a cancelled placement is taken back. */
    boolean setzen(ServerPlayer spieler, BlockPos pos) {
        BlockSnapshot vorher = BlockSnapshot.create(Level.f_46428_, welt(), pos);
        welt().m_46597_(pos, Gemeinschaft.ANSPRUCH.get().m_49966_());
        BlockEvent.EntityPlaceEvent event =
                new BlockEvent.EntityPlaceEvent(vorher, Blocks.f_50016_.m_49966_(), spieler);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            vorher.restore();
            return false;
        }
        return true;
    }

    /** A hostile mob about to spawn for the reason; false when a listener keeps it out. */
    boolean monsterDarf(MobSpawnType art, double x, double z) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(EntityType.f_20501_.m_20615_(welt()),
                welt(), x, 80, z, null, art, null, null);
        MinecraftForge.EVENT_BUS.post(event);
        return !event.isSpawnCancelled();
    }

    /** The translation keys of what the player was shown, in order. */
    static List<String> meldungen(ServerPlayer spieler) {
        List<String> keys = new ArrayList<>();
        for (Component c : spieler.shownMessages()) {
            keys.add(c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : c.getString());
        }
        return keys;
    }

    static String letzte(ServerPlayer spieler) {
        List<String> keys = meldungen(spieler);
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }
}
