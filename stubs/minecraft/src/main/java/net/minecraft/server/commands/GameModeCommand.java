// Stand-in for net.minecraft.server.commands.GameModeCommand (outside code that cannot be had here): /gamemode.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** {@code gamemode <mode> [<player>]}: the player's (default: the one running it) game mode; level 2. */
public class GameModeCommand {
    private GameModeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.m_82127_("gamemode")
                .requires(source -> source.m_6761_(2));
        for (GameType mode : GameType.values()) {
            // This stub takes one player only, while Minecraft's takes a selector of many players,
            // replies with translated messages and tells a target other than the source of its
            // change.
            command.then(Commands.m_82127_(mode.getName())
                    .executes(context -> set(context.getSource(), context.getSource().m_81375_(), mode))
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                            .executes(context -> set(context.getSource(), EntityArgument.m_91474_(context, "target"),
                                    mode))));
        }
        dispatcher.register(command);
    }

    private static int set(CommandSourceStack source, ServerPlayer player, GameType mode) {
        if (!player.m_143403_(mode)) {
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Set " + player.m_36316_().getName() + "'s game mode to "
                + mode.getName()), true);
        return 1;
    }
}
