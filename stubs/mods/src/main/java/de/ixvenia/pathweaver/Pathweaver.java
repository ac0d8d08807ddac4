// Stand-in for the pathweaver mod's main class (outside code that cannot be had here): its kill XP on a monster's death.
package de.ixvenia.pathweaver;

import de.ixvenia.pathweaver.progression.kill.CharacterKillXpService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.common.Mod;

/** pathweaver: a monster's confirmed death (a death nobody cancelled) by a player's hand awards that player kill XP. */
@Mod("pathweaver")
public final class Pathweaver {
    public Pathweaver() {
        MinecraftForge.EVENT_BUS.addListener(Pathweaver::died);
    }

    private static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof Enemy && event.getSource().m_7639_() instanceof ServerPlayer) {
            CharacterKillXpService.awardConfirmedDeath(event.getEntity(), event.getSource());
        }
    }
}
