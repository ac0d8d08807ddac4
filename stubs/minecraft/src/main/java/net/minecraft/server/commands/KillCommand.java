// Stand-in for net.minecraft.server.commands.KillCommand (outside code that cannot be had here): /kill.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** {@code kill [<target>]}: the entity (default: the one running the command) is killed; level 2. */
public class KillCommand {
    private KillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("kill").requires(source -> source.m_6761_(2))
                .executes(context -> kill(context.getSource(), context.getSource().m_81374_()))
                .then(Commands.m_82129_("targets", EntityArgument.m_91449_())
                        .executes(context -> kill(context.getSource(), EntityArgument.m_91452_(context, "targets")))));
    }

    private static int kill(CommandSourceStack source, Entity target) {
        target.m_6074_();
        source.m_288197_(() -> Component.m_237113_("Killed " + target.m_7755_().getString()), true);
        return 1;
    }
}
