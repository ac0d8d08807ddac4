// Stand-in for net.minecraft.server.commands.OpCommand (outside code that cannot be had here): /op.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/** {@code op <player>}: the online player becomes an operator (kept in ops.json); level 3. */
public class OpCommand {
    private static final SimpleCommandExceptionType ALREADY_OP =
            new SimpleCommandExceptionType(new LiteralMessage("Nothing changed. The player already is an operator"));

    private OpCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // This stub accepts only an online player entity, while Minecraft's takes game profiles,
        // so players who are offline can be made operators, and returns how many changed.
        dispatcher.register(Commands.m_82127_("op").requires(source -> source.m_6761_(3))
                .then(Commands.m_82129_("targets", EntityArgument.m_91466_())
                        .executes(context -> op(context.getSource(), EntityArgument.m_91474_(context, "targets")))));
    }

    private static int op(CommandSourceStack source, ServerPlayer player) throws CommandSyntaxException {
        PlayerList players = source.m_81377_().m_6846_();
        if (players.m_11303_(player.m_36316_())) {
            throw ALREADY_OP.create();
        }
        players.m_5749_(player.m_36316_());
        source.m_288197_(() -> Component.m_237113_("Made " + player.m_36316_().getName() + " a server operator"), true);
        return 1;
    }
}
