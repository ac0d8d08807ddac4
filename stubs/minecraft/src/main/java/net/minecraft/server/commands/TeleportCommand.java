// Stand-in for net.minecraft.server.commands.TeleportCommand (outside code that cannot be had here): /tp and /teleport to a position.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** {@code tp <target> <x> <y> <z>}: the entity moves there (a player's chunks around it load); level 2. */
public class TeleportCommand {
    private TeleportCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"teleport", "tp"}) {
            // This stub has only one target entity and absolute coordinates, while Minecraft's
            // also takes many targets, another entity as destination, relative coordinates and a
            // rotation.
            dispatcher.register(Commands.m_82127_(name).requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("target", EntityArgument.m_91449_()).then(position(TeleportCommand::teleport))));
        }
    }

    /** x, y and z, each a number, then the command's body. */
    static RequiredArgumentBuilder<CommandSourceStack, Double> position(
            com.mojang.brigadier.Command<CommandSourceStack> body) {
        return Commands.m_82129_("x", DoubleArgumentType.doubleArg()).then(Commands.m_82129_("y",
                DoubleArgumentType.doubleArg()).then(Commands.m_82129_("z", DoubleArgumentType.doubleArg()).executes(body)));
    }

    private static int teleport(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Entity target = EntityArgument.m_91452_(context, "target");
        double x = DoubleArgumentType.getDouble(context, "x");
        double y = DoubleArgumentType.getDouble(context, "y");
        double z = DoubleArgumentType.getDouble(context, "z");
        // This stub makes no check that the position lies within the level's spawnable bounds,
        // which Minecraft's makes before moving the entity.
        target.m_6021_(x, y, z);
        context.getSource().m_288197_(() -> Component.m_237113_("Teleported " + target.m_7755_().getString() + " to "
                + x + ", " + y + ", " + z), true);
        return 1;
    }
}
